package ch.mibefen.app.data

import kotlinx.serialization.Serializable

/**
 * A missing plans key decodes as an empty list rather than an error.
 */
@Serializable
data class PlansResponse(val plans: List<PlanSummaryDto> = emptyList())
