package ch.mibefen.app.ui.progress

/** Why the progress summary could not be loaded. */
sealed interface ProgressError {
  /** No session is stored any more; the screen shows its own "session expired" text. */
  data object SessionExpired : ProgressError

  /** Any other failure, with the message to show. */
  data class Message(val text: String) : ProgressError
}

/** The message to show for this error, or null when the screen words it itself. */
fun ProgressError.displayText(): String? = (this as? ProgressError.Message)?.text
