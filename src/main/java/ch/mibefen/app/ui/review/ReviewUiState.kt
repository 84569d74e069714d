package ch.mibefen.app.ui.review

import ch.mibefen.app.data.ContinuationDto
import ch.mibefen.app.data.ReviewDto

/**
 * Review flow state, including the continuation-proposal preview and confirm
 * step opened by "Prepare my next block".
 */
data class ReviewUiState(
    val loading: Boolean = true,
    val loadFailed: Boolean = false,
    val review: ReviewDto? = null,
    // Reflection answers: enjoyment and goal direction (text), workload, pain (text).
    val enjoyment: String = "",
    // Workload answer, null until chosen.
    val workload: String? = null,
    val pain: String = "",
    val goalDirection: String = "",
    val saving: Boolean = false,
    val saved: Boolean = false,
    // "Prepare my next block" flow.
    val preparingNext: Boolean = false,
    val continuation: ContinuationDto? = null,
    val previewPlanId: String? = null,
    val confirming: Boolean = false,
    val actionFailed: Boolean = false,
)
