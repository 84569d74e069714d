package ch.mibefen.app.data

import kotlinx.serialization.Serializable

/**
 * Only planId is required; a plan without a title decodes with a null planTitle.
 */
@Serializable
data class PlanSummaryDto(
    val planId: String,
    val planTitle: String? = null,
    val goalName: String = "",
)
