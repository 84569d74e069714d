// Stand-in for the backend's "What's new" feed: seeded release notes in English and German; the feed's revision is the highest entry revision.
package ch.mibefen.stubs

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

object WhatsNewFeed {
    /** One release note; [revision] is the feed revision it appeared in. Texts: English, and German for `locale=de`. */
    class Entry(
        val id: String,
        val revision: Int,
        val tag: String,
        val date: String,
        val title: String,
        val body: String,
        val titleDe: String,
        val bodyDe: String,
        val href: String? = null,
        /** Empty: every platform. */
        val surfaces: List<String> = emptyList(),
    )

    private val entries = CopyOnWriteArrayList(
        listOf(
            Entry(
                "nutrition-photo-scan", 1, "nutrition", "2026-09-02",
                "Log food from a photo",
                "Snap your plate and we estimate the food and its macros. Barcodes work too.",
                "Essen per Foto erfassen",
                "Fotografiere deinen Teller und wir schätzen das Essen und seine Makros. Barcodes gehen auch.",
                href = "/help/nutrition-scan",
            ),
            Entry(
                "progress-history", 2, "progress", "2026-09-30",
                "Your training history",
                "See every session of the last weeks, with a heatmap and your weekly streak.",
                "Dein Trainingsverlauf",
                "Sieh jede Einheit der letzten Wochen, mit Heatmap und deiner Wochenserie.",
            ),
            Entry(
                "coaching-progression", 3, "coaching", "2026-10-21",
                "Choose how you progress",
                "Pick the progression style for your main lifts; your coach's pick is marked.",
                "Wähle deine Progression",
                "Wähle den Progressionsstil für deine Hauptübungen; die Wahl deines Coaches ist markiert.",
            ),
            Entry(
                "plans-weekly-pdf", 4, "plans", "2026-11-11",
                "Your week as a PDF",
                "Download the current week of your plan to print or share.",
                "Deine Woche als PDF",
                "Lade die aktuelle Woche deines Plans zum Drucken oder Teilen herunter.",
                href = "/dashboard/plans",
            ),
            Entry(
                "web-dashboard-widgets", 5, "app", "2026-11-25",
                "New dashboard widgets",
                "Arrange your dashboard on the web with the new widgets.",
                "Neue Dashboard-Widgets",
                "Stelle dein Dashboard im Web mit den neuen Widgets zusammen.",
                surfaces = listOf("web"),
            ),
            Entry(
                "account-data-export", 6, "app", "2026-12-01",
                "Export your data",
                "Download everything we keep about you as one JSON file from your account.",
                "Exportiere deine Daten",
                "Lade alles, was wir über dich speichern, als eine JSON-Datei aus deinem Konto herunter.",
                surfaces = listOf("android", "ios"),
            ),
        ),
    )

    /** The feed's revision: the highest entry revision (0 when empty). */
    val revision: Int get() = entries.maxOfOrNull { it.revision } ?: 0

    /** Adds an entry with the next revision, raising the feed's revision; returns that revision. */
    fun publish(
        id: String, tag: String, date: String, title: String, body: String,
        href: String? = null, surfaces: List<String> = emptyList(),
    ): Int = synchronized(this) {
        val next = revision + 1
        entries += Entry(id, next, tag, date, title, body, title, body, href, surfaces)
        next
    }

    /** Newest first. */
    internal fun newestFirst(): List<Entry> = entries.sortedWith(compareByDescending<Entry> { it.date }.thenByDescending { it.revision })
}

fun whatsNewRoutes(b: BackendStub) {
    b.route("GET", "/api/mobile/v1/whats-new") { call ->
        val german = call.query["locale"] == "de"
        val entries = WhatsNewFeed.newestFirst()
        Reply.json(buildJsonObject {
            put("revision", entries.maxOfOrNull { it.revision } ?: 0)
            putJsonArray("entries") {
                for (entry in entries) add(buildJsonObject {
                    put("id", entry.id)
                    put("title", if (german) entry.titleDe else entry.title)
                    put("body", if (german) entry.bodyDe else entry.body)
                    put("tag", entry.tag)
                    put("date", entry.date)
                    put("href", entry.href)
                    putJsonArray("surfaces") { entry.surfaces.forEach { add(it) } }
                })
            }
        })
    }
}
