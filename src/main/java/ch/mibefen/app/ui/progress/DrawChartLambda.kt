package ch.mibefen.app.ui.progress

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.graphics.drawscope.DrawScope

/** Draw callback for a chart canvas. */
class DrawChartLambda(
  private val values: List<Double>,
  private val colorA: Long,
  private val colorB: Long,
  private val colorC: Long,
  private val colorD: Long,
  private val colorE: Long,
  private val minValue: Double,
  private val maxValue: Double,
  private val colorF: Long,
  private val selected: MutableIntState,
) : (DrawScope) -> Unit {
  /**
   * Forwards every captured argument unchanged, in constructor order, so the canvas redraws from
   * the same values and selection state each time it is invoked.
   */
  override fun invoke(scope: DrawScope): Unit =
    drawChart(values, colorA, colorB, colorC, colorD, colorE, minValue, maxValue, colorF, selected, scope)
}
