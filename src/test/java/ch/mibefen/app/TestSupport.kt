package ch.mibefen.app

import android.os.Looper
import androidx.core.content.FileProvider
import ch.mibefen.app.data.AuthRepository
import ch.mibefen.app.ui.auth.until
import ch.mibefen.stubs.CaptchaTokens
import ch.mibefen.stubs.Stubs
import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.util.UUID
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** Shared by the tests: the stand-ins, and a fresh signed-in user through the app's own AuthRepository. */
object TestSupport {
    const val PASSWORD = "secret-pass-1"

    /** Starts the stand-ins (once per JVM) before anything reads the app's settings. */
    fun stubs(): Stubs.Started = Stubs.start()

    /**
     * Signs up and signs in a new user, replacing any earlier session; returns the email.
     * Each Robolectric test has its own cache dir, but FileProvider keeps the roots it first read
     * JVM-wide: they are forgotten here, so that the test's shared files resolve.
     */
    fun signInFreshUser(): String = runBlocking {
        stubs()
        // Clears FileProvider's private static root cache by reflection, so the next lookup reads
        // this test's roots.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .let { (it.get(null) as MutableMap<*, *>).clear() }
        val email = "user-${UUID.randomUUID()}@test.example"
        val auth = AuthRepository()
        // Sign-up and sign-in each get their own captcha token.
        auth.signUp(email, PASSWORD, CaptchaTokens.issue())
        auth.signIn(email, PASSWORD, CaptchaTokens.issue())
        email
    }

    /**
     * An older reply that arrives last: the backend request that [first] makes goes to a loopback
     * relay that holds it while [meanwhile] runs against the stand-in, then gets the stand-in's
     * answer to it; the main looper then runs for a second, so that the late reply can land.
     */
    fun answeredLast(first: () -> Unit, meanwhile: () -> Unit) {
        val backend = stubs().backendUrl
        // held: the relay has the request; go: let it through; answered: the reply has been sent.
        val held = CountDownLatch(1)
        val go = CountDownLatch(1)
        val answered = CountDownLatch(1)
        // Port 0 lets the system pick a free loopback port.
        val relay = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        relay.createContext("/") { exchange ->
            held.countDown()
            go.await()
            runCatching {
                val conn = URL(backend + exchange.requestURI).openConnection() as HttpURLConnection
                // Only the cookies are forwarded; other request headers are not sent on.
                exchange.requestHeaders["Cookie"]?.forEach { conn.addRequestProperty("Cookie", it) }
                // A non-2xx answer throws here, and the exchange is then closed without a reply.
                val body = conn.inputStream.readBytes()
                exchange.responseHeaders.set("Content-Type", conn.contentType)
                exchange.sendResponseHeaders(conn.responseCode, body.size.toLong())
                exchange.responseBody.write(body)
            }
            // Always closed so the app's request never waits on the relay forever.
            runCatching { exchange.close() }
            answered.countDown()
        }
        relay.start()
        try {
            System.setProperty("mibefen.bff.url", "http://127.0.0.1:${relay.address.port}")
            first()
            // Blocks until the relay holds the request; only then may meanwhile() run.
            until { held.count == 0L }
        } finally {
            System.setProperty("mibefen.bff.url", backend)
        }
        meanwhile()
        go.countDown()
        answered.await()
        // Runs the main looper for about a second in 20 ms steps so the late reply's callbacks
        // run.
        val end = System.currentTimeMillis() + 1_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        relay.stop(0)
    }
}
