/*
 * Wraps the coach list; a missing coaches field decodes as an empty list.
 */
package ch.mibefen.app.data

import kotlinx.serialization.Serializable

@Serializable
data class OnboardingCoachesResponse(val coaches: List<OnboardingCoachDto> = emptyList())
