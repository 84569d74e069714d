package ch.mibefen.app.data

import kotlinx.serialization.Serializable

/**
 * The action defaults to prepare-next-block and the mode to continue, so only planId must be
 * supplied.
 */
@Serializable
data class PrepareNextBlockRequest(val action: String = "prepare-next-block", val planId: String, val mode: String = "continue")
