package ch.mibefen.app

import android.app.Application
import android.content.ComponentName
import android.content.pm.PackageManager
import androidx.startup.InitializationProvider
import androidx.work.Configuration

/**
 * The app's process: runs the libraries' start-up initializers and gives WorkManager its
 * configuration (initialised on first use, for OutboxWorker and TrainingReminderWorker).
 */
class GmcApplication : Application(), Configuration.Provider {

    /**
     * The androidx.startup initializers must have run before anything here touches supabase-kt's
     * session storage or its lifecycle-driven token refresh.
     */
    override fun onCreate() {
        super.onCreate()
        // The manifest's androidx.startup provider lists the initializers the libraries need
        // (multiplatform-settings for supabase-kt's session storage, the process lifecycle for its
        // token refresh). A device runs it before onCreate and a second run finds them done; a host
        // that creates no providers (Robolectric) runs them only here.
        val provider = ComponentName(this, InitializationProvider::class.java)
        InitializationProvider().attachInfo(this, packageManager.getProviderInfo(provider, PackageManager.GET_META_DATA))
    }

    /**
     * A plain default configuration; as a Configuration.Provider, the app lets WorkManager build
     * itself from this when it is first used.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
