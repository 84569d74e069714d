/*
 * Runs the nutrition view model for a new user and follows each write until the reloaded day shows
 * it: foods, search hits, targets, suggestions, water, weight, body profile, goal and fluid
 * target, then history. Writes complete asynchronously, so each step polls the day with until
 * before the next step relies on it. The second test checks that a blank search clears results and
 * that history is not fetched a second time.
 */
package ch.mibefen.app.ui.nutrition

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import ch.mibefen.app.TestSupport
import ch.mibefen.app.ui.auth.until
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NutritionViewModelTest {
    private lateinit var vm: NutritionViewModel
    /**
     * Throws until the day has loaded, so it is only read after start.
     */
    private val day get() = vm.state.value.day!!

    private fun start() {
        TestSupport.signInFreshUser()
        vm = NutritionViewModel(ApplicationProvider.getApplicationContext())
        // Blocks until the first day has loaded, so the tests can read day.
        until { vm.state.value.day != null }
    }

    @Test
    fun everyWriteShowsInTheDay() {
        start()
        vm.addFood("Toast", 200.0, 8.0, 30.0, 4.0, "breakfast")
        until { day.calories.current == 200.0 }
        vm.searchFood("oats")
        until { vm.state.value.searchResults.isNotEmpty() }
        vm.addFoodFromHit(vm.state.value.searchResults.first { it.name == "Rolled oats" }, 50.0, "lunch")
        // 200 from the toast plus 189.5 from the oats gives 389.5.
        until { day.calories.current == 389.5 } // 379 kcal per 100 g, 50 g eaten
        vm.saveTargets(2000.0, 150.0, 220.0, 60.0)
        // Suggestions are expected only once targets exist, so both are awaited together.
        until { day.calories.target == 2000.0 && day.suggestions.isNotEmpty() }
        val s = day.suggestions.first()
        vm.logSuggestion(s)
        // A logged suggestion becomes a food with the suggestion's title and estimated confidence.
        until { day.foods.any { it.description == s.title && it.confidence == "estimated" } }
        vm.deleteFood(day.foods.first { it.description == "Toast" }.id)
        until { day.foods.none { it.description == "Toast" } }
        // With the toast gone, 389.5 − 200 = 189.5 from the oats remains, plus the suggestion's
        // calories, within 0.05.
        assertEquals(189.5 + s.calories!!, day.calories.current, 0.05)
        vm.addWater(250)
        until { day.waterMl == 250 }
        vm.undoWater()
        until { day.waterMl == 0 }
        vm.logWeight(80.0)
        // Logging 80 kg also moves the fluid target to 2800 ml.
        until { day.weightKg == 80.0 && day.fluidTargetMl == 2800 }
        vm.saveBodyProfile("male", 30, 180, "desk")
        until { day.profile.heightCm == 180 }
        vm.usePlanTarget()
        until { day.profile.calorieSource == "plan" }
        val maintain = day.calories.target!!
        vm.setGoal("lose_fat")
        // lose_fat must give a lower calorie target than the maintenance figure read just before.
        until { day.calories.target!! < maintain }
        vm.setFluidTarget(3000)
        until { day.fluidTargetMl == 3000 }
        vm.loadHistory()
        until { vm.state.value.history != null }
        // A new user's history holds only today's date.
        assertEquals(listOf(day.date), vm.state.value.history!!.days.map { it.date })
    }

    @Test
    fun blankSearchClearsAndHistoryIsFetchedOnce() {
        start()
        vm.searchFood("egg")
        until { vm.state.value.searchResults.isNotEmpty() }
        vm.searchFood("  ")
        // A blank query clears the results at once, without waiting.
        assertTrue(vm.state.value.searchResults.isEmpty())
        vm.loadHistory()
        until { vm.state.value.history != null }
        vm.addFood("Tea", 2.0, null, null, null, "snacks")
        until { day.foods.isNotEmpty() }
        vm.loadHistory()
        // The second loadHistory does not start a load: nothing is loading, and even after the
        // looper idles, the history fetched before Tea was added still has no days.
        assertFalse(vm.state.value.historyLoading)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(vm.state.value.history!!.days.isEmpty())
    }
}
