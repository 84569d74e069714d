package ch.mibefen.app.ui.today

/** A running rest countdown; [totalSeconds] is the full length the progress is drawn against. */
data class RestTimerState(
    val totalSeconds: Int,
    val remainingSeconds: Int,
)
