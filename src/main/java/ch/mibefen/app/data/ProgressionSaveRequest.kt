package ch.mibefen.app.data

import kotlinx.serialization.Serializable

/**
 * Property names become the JSON keys of the POST body.
 */
@Serializable
data class ProgressionSaveRequest(val planId: String, val mainMethod: String)
