package ch.mibefen.app.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so an error body without them decodes as not ok.
 */
@Serializable
data class ProgressionSaveResult(
    val ok: Boolean = false,
    val itemsChanged: Int = 0,
)
