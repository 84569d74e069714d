// Stands in for the part of the device that Robolectric's host leaves out: from API 33 on, the
// language an app sets for itself (LocaleManager, which AppCompatDelegate.setApplicationLocales
// calls) becomes the app's configuration, and its running activities are recreated in it.
// Registered for every Robolectric run in robolectric.properties.
package ch.mibefen.stubs

import android.app.LocaleManager
import android.os.Handler
import android.os.Looper
import android.os.LocaleList
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLocaleManager

@Implements(value = LocaleManager::class, minSdk = 33, isInAndroidSdk = false)
class AppLanguage : ShadowLocaleManager() {

    @Implementation
    override fun setApplicationLocales(appPackageName: String, locales: LocaleList, fromDelegate: Boolean) {
        super.setApplicationLocales(appPackageName, locales, fromDelegate)
        // An empty list leaves the configuration as it is here, while Android returns the app to
        // the system language.
        if (locales.isEmpty) return
        val language = locales[0].toLanguageTag()
        if (RuntimeEnvironment.getApplication().resources.configuration.locales[0].toLanguageTag() == language) return
        RuntimeEnvironment.setQualifiers("+$language")
        Handler(Looper.getMainLooper()).post {
            ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).forEach { it.recreate() }
        }
    }
}
