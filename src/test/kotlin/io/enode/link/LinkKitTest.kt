/*
 * Drives the LinkKit activity under Robolectric: a host helper builds a link token and launches
 * the activity with it. Each test then inspects the views, the WebView's shadow or how the
 * activity ended. assertResult reads that ending from the activity's shadow: the finishing flag,
 * the result code and the ERROR_CODE extra of the result intent. The log endpoint in the companion
 * object starts lazily and is shared by the whole run, so the other test classes build their
 * tokens against the same server.
 */
package io.enode.link

import LinkKitHost
import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.drawable.ColorDrawable
import android.webkit.CookieManager
import android.widget.ImageView
import android.widget.TextView
import io.enode.link.bridge.ble.BluetoothInterface
import io.enode.link.bridge.oauth.OAuthInterface
import linkapi.LogEndpoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class LinkKitTest {
    /**
     * By default the token targets the shared endpoint's base URL; a test passes its own string,
     * or null, to see how the activity treats a bad token, and get() hands back the created
     * activity.
     */
    private fun launch(token: String? = LinkKitHost.token(endpoint.baseUrl)) = LinkKitHost.launch(token).get()

    /**
     * A null error asserts that the result intent has no ERROR_CODE extra, since getStringExtra
     * returns null for a missing key.
     */
    private fun assertResult(linkKit: LinkKit, code: Int, error: String?) {
        assertTrue(linkKit.isFinishing)
        assertEquals(code, shadowOf(linkKit).resultCode)
        assertEquals(error, shadowOf(linkKit).resultIntent.getStringExtra(LinkKit.ERROR_CODE))
    }

    @Test
    fun launchShowsTheLinkPageWithItsBridgesAndTheThemeColours() {
        val linkKit = launch()
        val webView = shadowOf(LinkKitHost.webView(linkKit))
        val title = linkKit.findViewById<TextView>(R.id.linkkitToolbarTitle)
        // The loaded page's URL is also the toolbar title, and the SDK cookie must be set for
        // exactly that URL.
        assertTrue(webView.lastLoadedUrl.startsWith("https://link.example.test/"))
        assertEquals(webView.lastLoadedUrl, title.text.toString())
        assertEquals("enode-sdk=Android-v0.10.0", CookieManager.getInstance().getCookie(webView.lastLoadedUrl))
        assertTrue(webView.getJavascriptInterface("AndroidBluetooth") is BluetoothInterface)
        assertTrue(webView.getJavascriptInterface("AndroidOAuth") is OAuthInterface)
        // Launching binds exactly one service connection to the application.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).boundServiceConnections.size)

        // The toolbar background, lock icon tint and title colour are checked against fixed theme
        // values, and none of this ends the activity.
        val background = (linkKit.findViewById<android.view.View>(R.id.linkkitToolbar).background as ColorDrawable).color
        assertEquals(0xFF1B3A57.toInt(), background)
        assertEquals(ColorStateList.valueOf(0xFFFFFFFF.toInt()), linkKit.findViewById<ImageView>(R.id.linkkitLock).imageTintList)
        assertEquals(0xFFFFFFFF.toInt(), title.currentTextColor)
        assertFalse(linkKit.isFinishing)
    }

    @Test
    fun missingOrMalformedTokenCancelsWithItsErrorCode() {
        // Read as finish() hands it to the app, before the service binding arrives.
        assertResult(LinkKitHost.start(null).get(), Activity.RESULT_CANCELED, "missingLinkToken")
        // Valid Base64 that decodes to plain text, so the token gets past decoding but not
        // parsing, which ends the flow with malformedLinkToken.
        val notJson = Base64.getEncoder().encodeToString("not a token".toByteArray())
        assertResult(launch(notJson), Activity.RESULT_CANCELED, "malformedLinkToken")
    }

    @Test
    fun closeCancelsAsTheUsersChoice() {
        val linkKit = launch()
        // The close button reports cancelledByUser, unlike the back button below, which cancels
        // with no error code.
        linkKit.findViewById<ImageView>(R.id.linkkitClose).performClick()
        assertResult(linkKit, Activity.RESULT_CANCELED, "cancelledByUser")
    }

    @Test
    fun backGoesBackInThePageElseCancels() {
        val linkKit = launch()
        val webView = shadowOf(LinkKitHost.webView(linkKit))
        // While the page has history, back steps the WebView back once and keeps the activity
        // open.
        webView.setCanGoBack(true)
        @Suppress("DEPRECATION") linkKit.onBackPressed()
        assertEquals(1, webView.goBackInvocations)
        assertFalse(linkKit.isFinishing)

        // With no history left, back ends the activity as cancelled with no error code.
        webView.setCanGoBack(false)
        @Suppress("DEPRECATION") linkKit.onBackPressed()
        assertResult(linkKit, Activity.RESULT_CANCELED, null)
    }

    @Test
    fun redirectUriEndsTheFlowWithOk() {
        val linkKit = launch()
        // navigate returns false for ordinary page URLs and leaves them to the WebView; the
        // redirect URI is intercepted (true) and finishes the activity with RESULT_OK.
        assertFalse(LinkKitHost.navigate(linkKit, "https://link.example.test/next"))
        assertTrue(LinkKitHost.navigate(linkKit, LinkKitHost.REDIRECT_URI))
        assertTrue(linkKit.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(linkKit).resultCode)
    }

    companion object {
        /** Where the tests' link tokens ship their logs, for the whole test run. */
        val endpoint by lazy { LogEndpoint.start() }
    }
}
