/*
 * Builds a session cookie header from fixed values and checks that a short session fits one plain
 * cookie while an 8000-character access token is split into numbered chunks. The session helper
 * strips the base64- prefix, Base64-decodes the value and parses the JSON, so joining the chunk
 * values in order must restore the full session, including the token type and user id.
 */
package ch.mibefen.app.data

import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SessionCookieTest {
    private val name = SessionCookie.cookieName

    private fun header(accessToken: String) =
        SessionCookie.header(accessToken, "refresh-1", 3600, 1_700_000_000, "", "user-1", null)

    /** The session JSON inside a cookie value. */
    private fun session(value: String) =
        Json.parseToJsonElement(String(Base64.getDecoder().decode(value.removePrefix("base64-")))).jsonObject

    @Test
    fun longSessionsSplitIntoNumberedChunksThatJoinBack() {
        val short = header("short-token")
        // A short session is a single cookie under the bare name, with no "; " separator.
        assertTrue(short.startsWith("$name=base64-") && ';' !in short)
        assertEquals("short-token", session(short.removePrefix("$name="))["access_token"]!!.jsonPrimitive.content)

        val token = "t".repeat(8000)
        val parts = header(token).split("; ")
        // The 8000-character token grows under Base64, so the header must split into at least
        // three parts.
        assertTrue(parts.size >= 3)
        val values = parts.mapIndexed { i, part ->
            assertTrue(part.take(40), part.startsWith("$name.$i="))
            part.removePrefix("$name.$i=")
        }
        // Every chunk but the last is exactly 3180 characters, and the last holds the remainder, 1
        // to 3180.
        assertTrue(values.dropLast(1).all { it.length == 3180 } && values.last().length in 1..3180)
        val joined = session(values.joinToString(""))
        assertEquals(token, joined["access_token"]!!.jsonPrimitive.content)
        assertEquals("bearer", joined["token_type"]!!.jsonPrimitive.content)
        assertEquals("user-1", joined["user"]!!.jsonObject["id"]!!.jsonPrimitive.content)
    }
}
