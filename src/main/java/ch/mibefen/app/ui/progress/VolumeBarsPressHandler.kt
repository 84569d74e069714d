package ch.mibefen.app.ui.progress

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import ch.mibefen.app.data.VolumePointDto

/** Press gesture handler inside VolumeBars. */
class VolumeBarsPressHandler(
  private val pointerScope: PointerInputScope,
  private val points: List<VolumePointDto>,
  private val selected: MutableIntState,
) {
  /**
   * Splits the width into equal slots, one per point: with width 300 and 6 points, x 130 gives
   * index 2.
   */
  suspend fun onPress(scope: PressGestureScope, offset: Offset) {
    // coerceIn keeps a press on the right edge inside the list; without points there is nothing to
    // select, so the press is ignored.
    if (points.isEmpty()) return
    selected.intValue =
      (offset.x / pointerScope.size.width * points.size).toInt().coerceIn(0, points.lastIndex)
  }
}
