package ch.mibefen.app.data

import kotlinx.serialization.Serializable

/**
 * The action defaults to discard-next-block, so only previewPlanId must be supplied.
 */
@Serializable
data class DiscardNextBlockRequest(val action: String = "discard-next-block", val previewPlanId: String)
