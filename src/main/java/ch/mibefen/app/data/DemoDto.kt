/*
 * Serializable demo; missing fields decode to kind "none", an empty url and "landscape"
 * orientation.
 */
package ch.mibefen.app.data

import kotlinx.serialization.Serializable

@Serializable
data class DemoDto(
    val kind: String = "none",
    val url: String = "",
    val orientation: String = "landscape",
)
