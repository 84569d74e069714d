// Stand-in for the backend's account API: deleting the account (its data and the auth user) and exporting the user's data as a JSON file.
package ch.mibefen.stubs

import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * The sections of the data export: each route file that keeps user data registers one (e.g.
 * `AccountExport.section("nutrition") { user -> … }`) when it installs its routes.
 */
object AccountExport {
    private val sections = ConcurrentHashMap<String, (UserState) -> JsonElement>()

    /** Adds (or replaces) the export section [name], built from the user's state. */
    fun section(name: String, build: (UserState) -> JsonElement) {
        sections[name] = build
    }

    internal fun export(user: UserState) = buildJsonObject {
        put("exportedAt", Instant.now().toString())
        putJsonObject("account") {
            put("id", user.userId)
            put("email", user.email)
        }
        for ((name, build) in sections.toSortedMap()) put(name, build(user))
    }
}

private val prettyJson = Json { prettyPrint = true }

fun accountRoutes(b: BackendStub) {
    b.route("DELETE", "/api/mobile/v1/account") { call ->
        val userId = call.user.userId
        b.forgetUser(userId)
        b.auth.deleteUser(userId)
        Reply.empty()
    }

    b.route("GET", "/api/mobile/v1/account/export") { call ->
        val filename = "mibefen-data-export-${TrainingClock.today()}.json"
        Reply.bytes(
            prettyJson.encodeToString(JsonElement.serializer(), AccountExport.export(call.user)).encodeToByteArray(),
            "application/json; charset=utf-8",
            headers = mapOf("Content-Disposition" to "attachment; filename=\"$filename\""),
        )
    }
}
