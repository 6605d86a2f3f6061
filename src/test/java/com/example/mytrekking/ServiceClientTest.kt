/*
 * Checks the Manager and APIClient against the local test service. It tests the result
 * verifyLoginIsStillValid gives in each sign-in state, and how getChangesFlow splits a long list
 * of changes into pages that syncUpdates then applies in full.
 */
package com.example.mytrekking

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ServiceClientTest {
    @Before fun setUp() { TestSupport.resetApp(); TestSupport.startService() }
    @After fun tearDown() = TestSupport.stopService()

    private fun newManager() = Robolectric.buildActivity(WelcomeActivity::class.java).create().get().manager

    @Test
    fun tokenCheckTellsValidRejectedAndUnreachable() {
        val manager = newManager()
        // Expected codes: 3 before any sign-in, 0 with a token the service knows, 1 when a running
        // service rejects it, 2 when the service cannot be reached.
        assertEquals(3, manager.verifyLoginIsStillValid())
        TestSupport.signIn(manager)
        assertEquals(0, manager.verifyLoginIsStillValid())
        TestSupport.startService() // a fresh service no longer knows the token
        assertEquals(1, manager.verifyLoginIsStillValid())
        TestSupport.stopService()
        assertEquals(2, manager.verifyLoginIsStillValid())
    }

    @Test
    fun changesFlowIsPagedUntilEveryEventIsApplied() {
        val api = APIClient(RuntimeEnvironment.getApplication().getString(R.string.api_end_point))
        // Signs in without any screen: once the page has been opened, the session status yields
        // the token the client then uses.
        val (session, secret, page) = api.getAuthStartTokens()
        TestSupport.openPage(page)
        api.setAPIToken(api.checkAuthSessionStatus(session, secret))
        val hut = api.addObject("Paging hut", "", "usefulbuilding", "1", 48.161, 24.5)
        // A thousand comments make the changes list longer than one 600-item page.
        repeat(1000) { api.postComment(hut.ID, "note $it") }

        // The result is a triple: the events, the change time to continue from, and whether the
        // list is complete.
        val all = api.getChangesFlow(0, 5000)
        assertTrue(all.third)
        val first = api.getChangesFlow(0, 600)
        assertEquals(600, first.first.size)
        assertFalse(first.third)
        // A partial page ends at its last event's change time, which is where the next call
        // starts.
        assertEquals(first.first.last().changeTime, first.second)
        val rest = api.getChangesFlow(first.second, 600)
        assertTrue(rest.third)
        assertEquals(all.first.size, first.first.size + rest.first.size)
        assertEquals("note 999", rest.first.last().getAsComment()!!.text)

        val manager = newManager()
        manager.syncUpdates()
        // syncUpdates must follow the pages to the end to store all 1000 comments.
        assertEquals(1000, manager.directoryObj.getComments(hut.ID).size)
        assertEquals(hut.title, manager.directoryObj.getObject(hut.ID)!!.title)
    }
}
