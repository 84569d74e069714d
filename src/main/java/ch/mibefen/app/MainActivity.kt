package ch.mibefen.app

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import ch.mibefen.app.ui.AppNavigation
import ch.mibefen.app.ui.theme.GmcTheme

/**
 * The launcher activity: the app's screens under its theme. An AppCompat activity, so that the
 * language chosen in Settings (AppCompatDelegate.setApplicationLocales) is applied.
 */
class MainActivity : AppCompatActivity() {

    // The answer needs no handling: without the permission the system drops the notifications.
    private val notificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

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
        setContent { GmcTheme { AppNavigation() } }
    }
}
