package ch.mibefen.app

import androidx.core.content.FileProvider
import ch.mibefen.app.data.AuthRepository
import ch.mibefen.stubs.CaptchaTokens
import ch.mibefen.stubs.Stubs
import java.util.UUID
import kotlinx.coroutines.runBlocking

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
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .let { (it.get(null) as MutableMap<*, *>).clear() }
        val email = "user-${UUID.randomUUID()}@test.example"
        val auth = AuthRepository()
        auth.signUp(email, PASSWORD, CaptchaTokens.issue())
        auth.signIn(email, PASSWORD, CaptchaTokens.issue())
        email
    }
}
