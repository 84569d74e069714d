/*
 * Checks the Settings view model's three effects against the real stores they change. These are
 * the locale in AppPreferences and AppCompatDelegate, the daily reminder as unique WorkManager
 * work, and account deletion through AuthRepository. The test clears any earlier reminder work and
 * stores German before building MainActivity, so the start-up path must apply both. Each later
 * step polls until the preference, the view model state and the outside system agree.
 */
package ch.mibefen.app.ui.settings

import android.app.Application
import androidx.appcompat.app.AppCompatDelegate
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import ch.mibefen.app.MainActivity
import ch.mibefen.app.R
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
        // The email is kept so that signing in again can be tried after the account is deleted.
        val email = TestSupport.signInFreshUser()
        val app = ApplicationProvider.getApplicationContext<Application>()
        val vm = SettingsViewModel(app)
        val prefs = AppPreferences(app)

        val work = WorkManager.getInstance(app)
        fun reminders() = work.getWorkInfosForUniqueWork("training-reminder").get()
        // Cancelling and then pruning removes reminder work from earlier runs, so the single item
        // found later is the one this start scheduled.
        work.cancelUniqueWork("training-reminder").result.get()
        work.pruneWork().result.get()
        runBlocking { prefs.setLocale("de") }

        // A fresh start applies the stored settings: the language, and the reminder, first due in a day.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        until { reminders().singleOrNull()?.state == WorkInfo.State.ENQUEUED }
        val scheduled = reminders().single()
        // The first run is due one day after scheduling: 86,400,000 ms.
        assertEquals(TimeUnit.DAYS.toMillis(1), scheduled.initialDelayMillis)
        assertEquals("Heute", app.getString(R.string.today_title))
        // The app's activity applies the chosen language.
        for ((tag, today) in listOf("en" to "Today", "de" to "Heute")) {
            vm.setLocale(tag)
            until { runBlocking { prefs.locale.first() } == tag && vm.state.value.locale == tag }
            // The application-wide locale list holds exactly the chosen tag.
            assertEquals(tag, AppCompatDelegate.getApplicationLocales().toLanguageTags())
            assertEquals(today, app.getString(R.string.today_title))
        }

        // Enabling again must keep the work scheduled at start, checked by its id, still repeating
        // every day.
        vm.setRemindersEnabled(true)
        until {
            reminders().singleOrNull()?.let {
                it.state == WorkInfo.State.ENQUEUED && it.id == scheduled.id &&
                    it.periodicityInfo?.repeatIntervalMillis == TimeUnit.DAYS.toMillis(1)
            } == true
        }
        vm.setRemindersEnabled(false)
        until {
            // Disabling must cancel every reminder work item, store the flag as off and clear it
            // in the view state.
            reminders().all { it.state == WorkInfo.State.CANCELLED } &&
                runBlocking { !prefs.remindersEnabled.first() } && !vm.state.value.remindersEnabled
        }

        val auth = AuthRepository()
        vm.deleteAccount()
        until { auth.sessionStatus.value is SessionStatus.NotAuthenticated }
        assertNull(vm.state.value.deleteError)
        // Signing in with the old credentials is rejected, which shows the account is gone rather
        // than just signed out.
        val again = runCatching { runBlocking { auth.signIn(email, TestSupport.PASSWORD, CaptchaTokens.issue()) } }
        assertTrue(again.exceptionOrNull()?.message.orEmpty().contains("Invalid login credentials"))
    }
}
