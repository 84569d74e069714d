/*
 * Turns a press on the weight chart into a point index and stores it in the MutableIntState passed
 * in.
 */
package ch.mibefen.app.ui.progress

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

/** Press gesture handler inside InteractiveWeightChart. */
class WeightChartPressHandler(
  private val pointerScope: PointerInputScope,
  private val values: List<Double>,
  private val selected: MutableIntState,
) {
  suspend fun onPress(scope: PressGestureScope, offset: Offset) {
    // The press x, the pointer area's width as Float and the value count go to indexFor.
    selected.intValue = indexFor(offset.x, pointerScope.size.width.toFloat(), values.size)
  }
}
