/*
 * Tests EndpointHelper.updateEndpoints, whose callback reports whether newly fetched settings
 * differ from the current ones. A fetch happens only when lastUpdated is about five minutes old;
 * skips, failed fetches and unchanged settings all report false.
 */
package com.jallaza.util

import com.jallaza.AppTest
import com.jallaza.SITE
import com.jallaza.settings
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EndpointHelperTest : AppTest() {
    /**
     * Blocks until the callback answers, for up to 10 seconds; a timeout gives null and the !!
     * fails the test.
     */
    private fun update(): Boolean {
        val answer = LinkedBlockingQueue<Boolean>()
        EndpointHelper.updateEndpoints { answer.put(it) }
        return answer.poll(10, TimeUnit.SECONDS)!!
    }

    @Test
    fun fetchesWhenDueAndReportsOnlyChanges() = serve(
        settings("https://old.test/"), settings("https://old.test/"), MockResponse().setResponseCode(500),
        MockResponse().setBody("{\"site\":"), settings(SITE, cookies = false)
    ) {
        // Answers in order: a site, the same site, a 500, broken JSON, then a new site with
        // cookies off.
        assertTrue(update())
        assertEquals("https://old.test/", EndpointHelper.siteUrl)
        assertFalse("within 5 minutes nothing is fetched", update())
        assertEquals(1, server.requestCount)

        EndpointHelper.lastUpdated = 0
        assertFalse("unchanged", update())
        val stamp = EndpointHelper.lastUpdated
        // Five minutes back makes the next call due; the failed fetch then leaves the stamp as it
        // was.
        EndpointHelper.lastUpdated -= 300_000
        assertFalse("non-2xx", update())
        assertEquals(stamp - 300_000, EndpointHelper.lastUpdated)
        // Broken JSON also reports no change; only the last answer changes the site.
        assertFalse("not valid settings", update())
        assertTrue("the next call fetches again", update())
        assertEquals(5, server.requestCount)
        assertFalse(EndpointHelper.enable3rdPartyCookies)
    }
}
