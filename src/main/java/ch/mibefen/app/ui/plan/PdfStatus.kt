package ch.mibefen.app.ui.plan

/**
 * Internal to the plan package, so only the plan screens (the weekly PDF button) use these states.
 */
internal enum class PdfStatus { Idle, Downloading, NoViewer, NotCurrentWeek, Failed }
