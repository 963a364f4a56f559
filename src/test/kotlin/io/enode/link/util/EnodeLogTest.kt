/*
 * Checks how EnodeLog queues log lines and ships them to the shared log endpoint, which records
 * each request's body and Authorization header and can run a hook while handling one. A link token
 * for the endpoint's base URL points shipments there. A token for another path makes them fail,
 * and setLinkState points them back.
 */
package io.enode.link.util

import LinkKitHost
import android.os.Looper
import io.enode.link.LinkKitTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class EnodeLogTest {
    private val endpoint = LinkKitTest.endpoint

    private fun received(line: String) = endpoint.bodies.filter { it.contains(line) }

    @Test
    fun linesAreShippedWithTheLinkStateAndLeaveTheQueueOn204() {
        val controller = LinkKitHost.launch(LinkKitHost.token(endpoint.baseUrl))
        EnodeLog.e("shipped error", Exception("boom"))
        // Taking the activity through pause, stop and destroy has shipped the error by the time
        // the next line reads the endpoint.
        controller.pause().stop().destroy()
        val body = received("shipped error").single()
        assertTrue(body.contains("New LinkKit session initiated -- UserId: user-1 -- ClientId: client-1"))
        assertTrue(body.contains("\"level\":\"ERROR\"") && body.contains("\"platform\":\"android\""))
        // The request that carried that body has Basic authorization with the link state.
        assertEquals("Basic ${LinkKitHost.linkState}", endpoint.authorizations[endpoint.bodies.indexOf(body)])

        EnodeLog.i("debounced line")
        // Without a flush, an info line is shipped once five seconds pass on the main looper; the
        // request completes asynchronously, so the test polls for up to ten seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        val deadline = System.currentTimeMillis() + 10_000
        while (received("debounced line").isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        // The earlier error line is not sent again, so an accepted shipment leaves the queue.
        assertFalse(received("debounced line").single().contains("shipped error"))
    }

    @Test
    fun refusedShipmentIsKeptForTheNextFlush() {
        // Shipments to /elsewhere are refused, so the line stays queued.
        LinkKitHost.launch(LinkKitHost.token("${endpoint.baseUrl}/elsewhere"))
        EnodeLog.i("kept line")
        EnodeLog.flush()
        assertTrue(received("kept line").isEmpty())

        // After pointing back at the endpoint, the next flush sends the kept line exactly once.
        EnodeLog.setLinkState(endpoint.baseUrl, LinkKitHost.linkState)
        EnodeLog.flush()
        assertEquals(1, received("kept line").size)
    }

    @Test
    fun lineLoggedWhileAShipmentIsInFlightGoesWithTheNextFlush() {
        EnodeLog.setLinkState(endpoint.baseUrl, LinkKitHost.linkState)
        EnodeLog.i("line before the shipment")
        // The hook logs a line while the endpoint is handling this flush's request.
        endpoint.whileHandling = { EnodeLog.i("line during the shipment") }
        EnodeLog.flush()
        endpoint.whileHandling = null
        assertTrue(received("line during the shipment").isEmpty())

        EnodeLog.flush()
        // The next flush carries that line, and the line already shipped is not sent a second
        // time.
        assertEquals(1, received("line during the shipment").size)
        assertEquals(1, received("line before the shipment").size)
    }
}
