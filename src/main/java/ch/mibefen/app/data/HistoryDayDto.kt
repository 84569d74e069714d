package ch.mibefen.app.data

import kotlinx.serialization.Serializable

/**
 * One recorded past day: calories and protein against their targets, with the adherence status
 * of each (see [MacroDto]). Every field except date has a default.
 */
@Serializable
data class HistoryDayDto(
    val date: String,
    val calories: MacroDto = MacroDto(),
    val protein: MacroDto = MacroDto(),
)
