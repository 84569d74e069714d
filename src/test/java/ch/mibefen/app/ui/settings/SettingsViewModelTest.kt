package ch.mibefen.app.ui.settings

import android.app.Application
import androidx.appcompat.app.AppCompatDelegate
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import ch.mibefen.app.MainActivity
import ch.mibefen.app.TestSupport
import ch.mibefen.app.data.AppPreferences
import ch.mibefen.app.data.AuthRepository
import ch.mibefen.app.ui.auth.until
import ch.mibefen.stubs.CaptchaTokens
import io.github.jan.supabase.auth.status.SessionStatus
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Job 13: language, reminders and deleting the account, through the Settings screen's model. */
@RunWith(RobolectricTestRunner::class)
class SettingsViewModelTest {

    @Test
    fun languageRemindersAndDeleteAccount() {
        val email = TestSupport.signInFreshUser()
        val app = ApplicationProvider.getApplicationContext<Application>()
        val vm = SettingsViewModel(app)
        val prefs = AppPreferences(app)

        // The app's activity applies the chosen language.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        for (tag in listOf("en", "de")) {
            vm.setLocale(tag)
            until { runBlocking { prefs.locale.first() } == tag && vm.state.value.locale == tag }
            assertEquals(tag, AppCompatDelegate.getApplicationLocales().toLanguageTags())
        }

        val work = WorkManager.getInstance(app)
        fun reminders() = work.getWorkInfosForUniqueWork("training-reminder").get()
        vm.setRemindersEnabled(true)
        until {
            reminders().singleOrNull()?.let {
                it.state == WorkInfo.State.ENQUEUED &&
                    it.periodicityInfo?.repeatIntervalMillis == TimeUnit.DAYS.toMillis(1)
            } == true
        }
        vm.setRemindersEnabled(false)
        until {
            reminders().all { it.state == WorkInfo.State.CANCELLED } &&
                runBlocking { !prefs.remindersEnabled.first() } && !vm.state.value.remindersEnabled
        }

        val auth = AuthRepository()
        vm.deleteAccount()
        until { auth.sessionStatus.value is SessionStatus.NotAuthenticated }
        assertNull(vm.state.value.deleteError)
        val again = runCatching { runBlocking { auth.signIn(email, TestSupport.PASSWORD, CaptchaTokens.issue()) } }
        assertTrue(again.exceptionOrNull()?.message.orEmpty().contains("Invalid login credentials"))
    }
}
