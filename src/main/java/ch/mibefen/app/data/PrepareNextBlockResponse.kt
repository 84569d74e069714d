/*
 * Holds a success flag, optional error text, plan identifiers and a continuation, decoded by
 * kotlinx.serialization.
 */
package ch.mibefen.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so missing keys decode as false or null.
 */
@Serializable
data class PrepareNextBlockResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val previewPlanId: String? = null,
    val priorPlanId: String? = null,
    val continuation: ContinuationDto? = null,
)
