/*
 * Checks that opening the what's-new feed records its revision as seen, which clears the badge,
 * and that a later entry makes a new badge unread again. The helper keeps the badge's flow
 * collected and waits for it to read unread. The test signs in, publishes, waits for the feed to
 * show that revision, checks its entries, then publishes again.
 */
package ch.mibefen.app.ui.whatsnew

import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import ch.mibefen.app.TestSupport
import ch.mibefen.app.ui.auth.until
import ch.mibefen.stubs.WhatsNewFeed
import kotlinx.coroutines.launch
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WhatsNewViewModelTest {
    /** A badge as Today shows it (its flow collected), once it reads unread. */
    private fun unreadBadge() = WhatsNewBadgeViewModel(ApplicationProvider.getApplicationContext()).also { m ->
        m.viewModelScope.launch { m.hasUnread.collect {} }
        until { m.hasUnread.value }
    }

    @Test
    fun feedMarksSeenAndNewEntryIsUnreadAgain() {
        // A fresh user has seen no revision, so the first badge can read unread.
        TestSupport.signInFreshUser()
        val first = WhatsNewFeed.publish("x4-a", "app", "2027-01-01", "First", "Body", surfaces = listOf("android"))
        val badge = unreadBadge()

        val feed = WhatsNewViewModel(ApplicationProvider.getApplicationContext())
        // The feed has loaded once its revision equals the value that publish returned.
        until { feed.state.value.revision == first }
        val ids = feed.state.value.entries.map { it.id }
        assertTrue("x4-a" in ids && "account-data-export" in ids && "nutrition-photo-scan" in ids)
        assertFalse("web-dashboard-widgets" in ids) // for the web only
        until { !badge.hasUnread.value } // the feed stored its revision as seen

        WhatsNewFeed.publish("x4-b", "app", "2027-01-02", "Second", "Body")
        // The check is inside unreadBadge, which waits until this new badge reads unread.
        unreadBadge()
    }
}
