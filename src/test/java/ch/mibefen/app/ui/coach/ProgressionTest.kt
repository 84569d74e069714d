package ch.mibefen.app.ui.coach

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.MutableCreationExtras
import ch.mibefen.app.TestSupport
import ch.mibefen.app.data.AppPreferences
import ch.mibefen.app.data.BffClient
import ch.mibefen.app.ui.onboarding.appCtx
import ch.mibefen.app.ui.onboarding.newPlan
import ch.mibefen.app.ui.onboarding.until
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProgressionTest {
    /** The first main lift of the plan's first session, as Today's feed gives it. */
    private fun mainLift() = runBlocking { BffClient.today(AppPreferences(appCtx).locale.first()) }.weekDays
        .firstNotNullOf { it.session }.blocks.first { it.blockType == "main" }.items.first()

    /** Job 7: a main lift's progression picture and options; saving another style changes the plan. */
    @Test
    fun savingAnotherStyleChangesThePlan() {
        TestSupport.signInFreshUser()
        newPlan()
        val item = mainLift()
        val extras = MutableCreationExtras().apply { set(ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY, appCtx) }
        val vm = ViewModelProvider.create(ViewModelStore(), ProgressionViewModel.factory(item.id, null), extras)[ProgressionViewModel::class]
        val s = vm.state
        until { s.value.data != null }
        val data = s.value.data!!
        assertTrue(data.available && data.options.size > 1)
        assertEquals(item.exerciseName, data.itemName)
        val other = data.options.first { !it.isCurrent }.style
        var changed = false
        vm.save(other) { changed = true }
        until { s.value.savedCount != null && s.value.data!!.options.single { it.isCurrent }.style == other }
        assertTrue(changed && s.value.savedCount!! > 0)
        // The backend now prescribes the lift under the new style.
        assertNotEquals(item.targetReps, mainLift().targetReps)
    }
}
