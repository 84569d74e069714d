/*
 * Serializable request body that identifies a preview plan by its id.
 */
package ch.mibefen.app.data

import kotlinx.serialization.Serializable

/**
 * Callers normally pass only previewPlanId, since action defaults to "confirm-next-block".
 */
@Serializable
data class ConfirmNextBlockRequest(val action: String = "confirm-next-block", val previewPlanId: String)
