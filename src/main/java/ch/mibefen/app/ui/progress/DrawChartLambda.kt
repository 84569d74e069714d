/*
 * Wraps a chart's values, colours, value bounds and selection state in a (DrawScope) -> Unit
 * object, so the canvas can take it as its draw callback; each invoke hands all of them, with the
 * scope, to drawChart.
 */
package ch.mibefen.app.ui.progress

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

/** Draw callback for a chart canvas. */
class DrawChartLambda(
  private val values: List<Double>,
  private val lineColor: Color,
  private val fillColor: Color,
  private val axisColor: Color,
  private val pointColor: Color,
  private val bgColor: Color,
  private val minValue: Double,
  private val maxValue: Double,
  private val guideColor: Color,
  private val selected: MutableIntState,
) : (DrawScope) -> Unit {
  /**
   * The MutableIntState itself is passed, not its intValue, so drawChart gets the state object
   * rather than an index fixed when this object was built.
   */
  override fun invoke(scope: DrawScope): Unit =
    drawChart(values, lineColor, fillColor, axisColor, pointColor, bgColor, minValue, maxValue, guideColor, selected, scope)
}
