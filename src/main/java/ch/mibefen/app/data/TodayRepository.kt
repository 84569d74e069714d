package ch.mibefen.app.data

/** Today's training feed from the BFF. */
class TodayRepository {
    /** The day snapshot; a null [day] lets the server pick today. */
    suspend fun today(locale: String = "en", day: String? = null): TodayDto = BffClient.today(locale, day)
}
