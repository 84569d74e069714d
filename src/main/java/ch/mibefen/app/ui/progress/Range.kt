package ch.mibefen.app.ui.progress

import ch.mibefen.app.R

/** Selectable time window. [days] is the window length. */
enum class Range(val days: Long, val labelRes: Int) {
  D7(7, R.string.range_7d),
  D30(30, R.string.range_30d),
  /**
   * Window lengths are fixed day counts, so three months counts as ninety days.
   */
  M3(90, R.string.range_3m),
  Y1(365, R.string.range_1y),
}
