package ch.mibefen.app.data

import kotlinx.serialization.Serializable

/**
 * The action defaults to submit-feedback, so only planId and the answers must be supplied;
 * workloadSustainable stays null until a workload answer is chosen.
 */
@Serializable
data class SubmitReviewRequest(
    val action: String = "submit-feedback",
    val planId: String,
    val enjoyment: String = "",
    val workloadSustainable: String? = null,
    val pain: String = "",
    val goalDirection: String = "",
)
