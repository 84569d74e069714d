package ch.mibefen.app.data

import ch.mibefen.app.TestSupport
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoachAssistRepositoryTest {
    @Test
    fun askAnswersFromTheUsersPlan() = runBlocking {
        TestSupport.signInFreshUser()
        OnboardingRepository().confirm(OnboardingRequest("strength", "mara"))
        val reply = CoachAssistRepository().ask(
            CoachAssistRequest("How is my week going?", listOf(CoachAssistTurnDto("user", "Hi"))),
        )
        assertTrue(reply.ok)
        // Passing the reply as the message shows the coach's answer when the check fails.
        assertTrue(reply.reply, reply.reply.contains("sessions done"))
    }
}
