package ch.mibefen.app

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

    /** Signs up and signs in a new user, replacing any earlier session; returns the email. */
    fun signInFreshUser(): String = runBlocking {
        stubs()
        val email = "user-${UUID.randomUUID()}@test.example"
        val auth = AuthRepository()
        auth.signUp(email, PASSWORD, CaptchaTokens.issue())
        auth.signIn(email, PASSWORD, CaptchaTokens.issue())
        email
    }
}
