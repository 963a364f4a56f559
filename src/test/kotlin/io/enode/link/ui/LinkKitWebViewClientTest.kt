/*
 * Tests LinkKitWebViewClient, the client installed on the LinkKit WebView. It covers the scripts
 * the client injects when a page starts and finishes, how it encodes answers for the page, and the
 * OAuth detour it drives for the AndroidOAuth bridge. Page is a fake WebView that records every
 * evaluated script and answers each one with whether the script quotes one of its defines in
 * single quotes, so a test chooses which functions the page reports as defined. The expected
 * polyfill text is read from the polyfill raw resource.
 */
package io.enode.link.ui

import LinkKitHost
import android.content.Context
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import io.enode.link.LinkKitTest
import io.enode.link.R
import io.enode.link.bridge.oauth.OAuthInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LinkKitWebViewClientTest {
    private val linkKit = LinkKitHost.launch(LinkKitHost.token(LinkKitTest.endpoint.baseUrl)).get()
    private val webView = shadowOf(LinkKitHost.webView(linkKit))
    private val client = webView.webViewClient as LinkKitWebViewClient

    /** A page that answers each typeof check with whether it defines that function. */
    private class Page(context: Context, val defines: Set<String>) : WebView(context) {
        val scripts = mutableListOf<String>()

        override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
            scripts.add(script)
            // The callback receives "true" or "false" as text, the way a JavaScript result
            // arrives.
            resultCallback?.onReceiveValue(defines.any { script.contains("'$it'") }.toString())
        }
    }

    private val polyfill = linkKit.resources.openRawResource(R.raw.polyfill).readBytes().toString(Charsets.UTF_8)

    @Test
    fun pageStartInjectsTheBuiltInPolyfillUnlessThePageHasOne() {
        // Script 0 is the check for an existing handler; when none is found, the client injects
        // the built-in polyfill and then the SDK settings object.
        val page = Page(linkKit, emptySet())
        client.onPageStarted(page, "https://link.example.test/", null)
        assertEquals(polyfill, page.scripts[1])
        assertTrue(page.scripts[2].startsWith("Object.assign(window._LINK_UI_SDK, {  os: \"android\""))

        val withPolyfill = Page(linkKit, setOf("SDKCallbackHandler"))
        client.onPageStarted(withPolyfill, "https://link.example.test/", null)
        // A page that already defines SDKCallbackHandler gets only the check.
        assertEquals(1, withPolyfill.scripts.size)
    }

    @Test
    fun pageFinishInitializesTheServerSidePolyfillOnceWhenNoneIsBuiltIn() {
        val page = Page(linkKit, setOf("AndroidSDKInit"))
        // Before configurePolyfill(null) is called, a page finish evaluates nothing at all.
        client.onPageFinished(page, "https://link.example.test/")
        assertTrue(page.scripts.isEmpty())

        // After configurePolyfill(null), the init call goes out only once per client; a page
        // without AndroidSDKInit does not use that once up, and later finishes send nothing.
        client.configurePolyfill(null)
        client.onPageFinished(Page(linkKit, emptySet()), "https://link.example.test/")
        client.onPageFinished(page, "https://link.example.test/")
        client.onPageFinished(page, "https://link.example.test/")
        assertEquals(listOf("AndroidSDKInit();"), page.scripts.filter { it.startsWith("AndroidSDKInit") })
    }

    @Test
    fun answersReachThePageAsEscapedCallsOfTheCallbackHandler() {
        // Quotes, backslashes, CR and LF are escaped inside the string literal: b\\c becomes
        // b\\\\c and the trailing CR LF becomes \r\n.
        client.resolve("ch-1", "{\"a\":\"b\\\\c\"}\r\n")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("SDKCallbackHandler(\"ch-1\",\"{\\\"a\\\":\\\"b\\\\\\\\c\\\"}\\r\\n\");", webView.lastEvaluatedJavascript)

        // Once configurePolyfill(null) has been called, answers go to AndroidCallbackHandler
        // instead, and the error message's quotes are escaped too.
        client.configurePolyfill(null)
        client.reject("ch-2", Exception("no \"device\""))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("AndroidCallbackHandler(\"ch-2\", null, \"no \\\"device\\\"\");", webView.lastEvaluatedJavascript)
    }

    @Test
    fun oauthLoadsWithCustomHeadersAndReturnsWithTheMergedParameters() {
        val oauth = webView.getJavascriptInterface("AndroidOAuth") as OAuthInterface
        // headerConfig entries are matched by URL prefix; this one supplies the user agent and
        // extra headers for URLs on the auth host.
        val headers = """{"headerConfig":[{"urlPrefix":"https://auth.example.test","userAgent":"LinkKit-OAuth","headers":{"X-Vendor":"1"}}]}"""
        oauth.oauth("https://auth.example.test/authorize", "https://app.example.test/callback", "https://link.example.test/return?state=y", headers)
        // The auth URL is loaded with the matching headers and user agent.
        assertEquals("https://auth.example.test/authorize", webView.lastLoadedUrl)
        assertEquals(mapOf("X-Vendor" to "1"), webView.lastAdditionalHttpHeaders)
        assertEquals("LinkKit-OAuth", LinkKitHost.webView(linkKit).settings.userAgentString)

        // Later URLs under the prefix are loaded by the client itself (navigate returns true) with
        // the same headers.
        assertTrue(LinkKitHost.navigate(linkKit, "https://auth.example.test/login"))
        assertEquals("https://auth.example.test/login", webView.lastLoadedUrl)
        assertEquals(mapOf("X-Vendor" to "1"), webView.lastAdditionalHttpHeaders)

        // The callback URL ends the detour: the return URL is loaded with the callback's code
        // added and the callback's state renamed state_vendor, so the return URL's own state
        // stays.
        assertTrue(LinkKitHost.navigate(linkKit, "https://app.example.test/callback?code=a&state=x"))
        assertEquals("https://link.example.test/return?state=y&code=a&state_vendor=x", webView.lastLoadedUrl)
        // After the return, the callback URL is no longer intercepted.
        assertFalse(LinkKitHost.navigate(linkKit, "https://app.example.test/callback?code=b"))
    }

    @Test
    fun oauthWithoutAnUrlNavigatesNowhere() {
        val loaded = webView.lastLoadedUrl
        val oauth = webView.getJavascriptInterface("AndroidOAuth") as OAuthInterface
        // With no callback URL, nothing is loaded and auth URLs are not intercepted.
        oauth.oauth("https://auth.example.test/authorize", null, "https://link.example.test/return", null)
        assertEquals(loaded, webView.lastLoadedUrl)
        assertFalse(LinkKitHost.navigate(linkKit, "https://auth.example.test/login"))
    }
}
