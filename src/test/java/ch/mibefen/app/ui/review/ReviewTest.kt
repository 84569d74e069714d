package ch.mibefen.app.ui.review

import ch.mibefen.app.TestSupport
import ch.mibefen.app.data.PlanRepository
import ch.mibefen.app.ui.onboarding.appCtx
import ch.mibefen.app.ui.onboarding.newPlan
import ch.mibefen.app.ui.auth.until
import ch.mibefen.stubs.TrainingClock
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReviewTest {
    private val plans = PlanRepository()

    /**
     * The clock pin is global state. It is cleared so later tests see the real date.
     */
    @After
    fun resetClock() {
        TrainingClock.fixedToday = null
    }

    /**
     * Waits for the review to load, so callers read a filled state.
     */
    private fun loaded(planId: String? = null) = ReviewViewModel(appCtx).apply {
        start(planId)
        until { state.value.review != null }
    }

    /** A new plan whose review is due: the stand-in's today pinned into the plan's last week. */
    private fun dueReview(): Pair<ReviewViewModel, String> {
        TestSupport.signInFreshUser()
        TrainingClock.fixedToday = LocalDate.of(2026, 3, 2) // a Monday: week 1 starts here
        val planId = newPlan()
        val weeks = runBlocking { plans.detail("en", planId) }.totalWeeks
        // Moves today into the plan's last week. For example, with 4 weeks it lands three weeks
        // after the start week.
        TrainingClock.fixedToday = LocalDate.of(2026, 3, 4).plusWeeks(weeks - 1L)
        val vm = loaded()
        val review = vm.state.value.review!!
        // Both flags are required, or the prepare and confirm tests would exercise nothing.
        assertTrue(review.reviewDue && review.continuationEnabled)
        assertEquals(planId, review.planId)
        return vm to planId
    }

    /** Job 9: answer and save the feedback, prepare the next block, confirm it: it becomes the active plan. */
    @Test
    fun answerSavePrepareAndConfirm() {
        val (vm, planId) = dueReview()
        vm.onEnjoymentChange("Loved the squats")
        vm.onWorkloadChange("mostly")
        vm.onPainChange("none")
        vm.onGoalDirectionChange("stronger")
        vm.save()
        until { vm.state.value.saved }
        // A new model re-reads the answers from the backend, which shows that save persisted them,
        // not just local state.
        val again = loaded(planId).state.value
        assertEquals("Loved the squats" to "mostly", again.enjoyment to again.workload)
        // Still due, so the plan's card reopens the reviewed answers until a next block follows.
        assertTrue(again.review!!.alreadyReviewed && runBlocking { plans.detail("en", planId) }.reviewDue)

        vm.prepareNextBlock()
        until { vm.state.value.previewPlanId != null }
        assertTrue(vm.state.value.continuation!!.items.isNotEmpty())
        var started = false
        vm.confirmNextBlock { started = true }
        until { started }
        // The active plan, fetched without an id, is now the confirmed preview.
        assertEquals(vm.state.value.previewPlanId, runBlocking { plans.detail("en") }.planId)
    }

    /** Job 9, second case: a prepared block discarded is gone; the reviewed plan stays active. */
    @Test
    fun prepareAndDiscard() {
        val (vm, planId) = dueReview()
        vm.prepareNextBlock()
        until { vm.state.value.previewPlanId != null }
        val preview = vm.state.value.previewPlanId!!
        // Discard clears local state at once; the backend removal lands later, hence the wait
        // below.
        vm.discardNextBlock()
        assertNull(vm.state.value.continuation)
        assertNull(vm.state.value.previewPlanId)
        // Polls until fetching the preview plan fails, that is, until it no longer exists.
        until { runCatching { runBlocking { plans.detail("en", preview) } }.isFailure }
        assertEquals(planId, runBlocking { plans.detail("en") }.planId)
    }

    /** Rules: no action without a loaded review or its plan id; a refused prepare leaves no preview. */
    @Test
    fun actionGuards() {
        TestSupport.signInFreshUser()
        val idle = ReviewViewModel(appCtx)
        // Without start(), every action is a no-op, so the state stays the default.
        idle.save()
        idle.prepareNextBlock()
        idle.confirmNextBlock { fail() }
        assertEquals(ReviewUiState(), idle.state.value)

        val noPlan = loaded()
        // The review loads but without a plan, and actions must still leave the state untouched.
        assertFalse(noPlan.state.value.review!!.hasPlan)
        val before = noPlan.state.value
        noPlan.save()
        noPlan.prepareNextBlock()
        noPlan.confirmNextBlock { fail() }
        assertEquals(before, noPlan.state.value)

        newPlan() // in its first week: the next block isn't open yet
        val early = loaded()
        early.prepareNextBlock()
        // A refused prepare ends preparing and sets actionFailed instead of leaving a preview.
        until { !early.state.value.preparingNext }
        assertTrue(early.state.value.actionFailed)
        assertNull(early.state.value.continuation)
        assertNull(early.state.value.previewPlanId)
    }
}
