package ch.mibefen.app.ui.plan

/**
 * Private to this file, so only this file uses these states.
 */
private enum class PdfStatus { Idle, Downloading, NoViewer, NotCurrentWeek, Failed }
