package ch.mibefen.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ch.mibefen.stubs.Stubs
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as a user would, under Robolectric against the stand-ins: starts the stand-ins
 * (backend and auth server on a loopback port, which the app's settings then point at), launches
 * MainActivity, waits for its first screen (sign-in) and saves a picture of the window to
 * target/app-start.png. Not one of the tests (its name is outside surefire's test patterns); run it
 * with `mvn -B test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AppLauncher {

    /**
     * An empty rule, because the activity is launched by ActivityScenario rather than by the rule.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        // Before anything reads the app's settings (Supabase URL and key, backend URL).
        val stubs = Stubs.start()
        println("Stand-ins (backend and auth) at ${stubs.backendUrl}")

        // Used for the sign-in label, so the wait matches whatever text the app's resources give.
        val app = ApplicationProvider.getApplicationContext<GmcApplication>()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            // In the language the app applies at its start.
            compose.waitUntil(timeoutMillis = 20_000) {
                compose.onAllNodesWithText(app.getString(R.string.login_sign_in)).fetchSemanticsNodes().isNotEmpty()
            }
            compose.waitForIdle()
            scenario.onActivity { activity ->
                val view = activity.window.decorView.rootView
                // Sized to the window after layout: 411dp × 891dp at xhdpi (2×) gives 822 × 1782
                // pixels.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                val file = File("target", "app-start.png")
                // target may not exist yet when the test runs alone.
                file.parentFile?.mkdirs()
                // PNG is lossless, so the quality argument has no effect.
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Screenshot of the first screen: ${file.absolutePath}")
            }
        }
    }
}
