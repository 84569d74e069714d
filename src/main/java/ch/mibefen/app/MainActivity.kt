package ch.mibefen.app

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.core.os.LocaleListCompat
import androidx.health.connect.client.PermissionController
import androidx.lifecycle.lifecycleScope
import ch.mibefen.app.data.AppPreferences
import ch.mibefen.app.data.HealthConnectManager
import ch.mibefen.app.data.sync.TrainingReminderWorker
import ch.mibefen.app.ui.AppNavigation
import ch.mibefen.app.ui.theme.GmcTheme
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * The launcher activity: the app's screens under its theme. An AppCompat activity, so that the
 * language chosen in Settings (AppCompatDelegate.setApplicationLocales) is applied.
 */
class MainActivity : AppCompatActivity() {

    // The answer needs no handling: without the permission the system drops the notifications.
    private val notificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    // Likewise: without them HealthConnectManager skips the workout and the weight.
    private val healthPermissions =
        registerForActivityResult(PermissionController.createRequestPermissionResultContract()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The rest timer and the training reminders post notifications, which need the runtime
        // permission from API 33 on. Asked on a fresh start only, not again after a recreation.
        if (savedInstanceState == null &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        // setApplicationLocales recreates the activity when the language changes, and the
        // recreated one has a saved state, so this runs once and does not loop.
        if (savedInstanceState == null) applyStoredSettings()
        setContent { GmcTheme { AppNavigation() } }
    }

    /**
     * On a fresh start, the stored settings apply as Settings applies a change: the language
     * (German until another is chosen) and the reminder toggle; and Health Connect, where the
     * device has it, is asked for the permissions that finishing a session and the weight need.
     */
    private fun applyStoredSettings() {
        val prefs = AppPreferences(this)
        // Read with runBlocking so the language is set before setContent draws the first frame;
        // otherwise the screens would show in the old language first.
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(runBlocking { prefs.locale.first() }))
        val health = HealthConnectManager(this)
        // Scoped to the activity, so a destroy cancels the reminder sync and the Health Connect
        // check.
        lifecycleScope.launch {
            TrainingReminderWorker.sync(applicationContext, prefs.remindersEnabled.first())
            // Asks only when at least one permission is still missing. On a device without Health
            // Connect nothing is asked.
            if (health.isAvailable() && !health.grantedPermissions().containsAll(health.permissions)) {
                healthPermissions.launch(health.permissions)
            }
        }
    }
}
