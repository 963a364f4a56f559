package io.enode.link.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.annotation.Keep

import io.enode.link.bridge.oauth.model.OAuthInterceptConfig
import io.enode.link.util.EnodeLog
import io.enode.link.util.KitContext

class LinkKitWebViewClient(private val kitContext: KitContext) : WebViewClient() {

    @Keep
    data class OAuthCaptureConfig(val interceptUrl: String, val returnUrl: String, val interceptConfig: OAuthInterceptConfig)

    private var polyfill: String? = null
    private var isServerSidePolyfillInitialized = false
    private var isPolyfillInjectionAllowed = true
    private var oAuthCaptureConfig: OAuthCaptureConfig? = null
    private var linkFinishedRedirectUrl: String? = null

    // Handler used to post actions back to the main UI thread
    private val handler = Handler(Looper.getMainLooper())


    fun configurePolyfill(polyfill: String?) {
        this.polyfill = polyfill
    }

    fun configureLinkRedirectUri(uri: String) {
        linkFinishedRedirectUrl = uri
        EnodeLog.i(LOG_PREFIX + "Link UI redirect uri has been configured: $uri")
    }

    fun configureOAuthCapture(config: OAuthCaptureConfig) {
        oAuthCaptureConfig = config
        // While OAuth capture is active, onPageStarted injects nothing. The intercept branch
        // re-enables injection before loading the return URL.
        isPolyfillInjectionAllowed = false
        EnodeLog.i(LOG_PREFIX + "OAuth Capture has been configured: ${config.interceptUrl} -> ${config.returnUrl}")
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)

        if (!isPolyfillInjectionAllowed) {
            return
        }

        synchronized(this) {
            val view = view ?: return
            polyfill?.let { polyfill ->
                // Inject the built-in polyfill only if the page doesn't already provide one
                view.evaluateJavascript("typeof window['SDKCallbackHandler'] === 'function'") { result ->
                    if (result == "true") {
                        return@evaluateJavascript
                    }

                    view.evaluateJavascript(polyfill, null)
                    view.evaluateJavascript(buildSDKVersionInfo(), null)
                    EnodeLog.i(LOG_PREFIX + "Injected built-in polyfill")
                }
            }
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)

        if (isServerSidePolyfillInitialized) {
            return
        }

        synchronized(this) {
            val view = view ?: return

            // With a built-in polyfill configured, page finish does nothing. The server-side init
            // path runs only when no polyfill was given.
            if (polyfill == null) {
                // Check if the polyfill has been injected in the page already,
                // when SDKCallbackHandler is not present
                view.evaluateJavascript("typeof window['AndroidSDKInit'] === 'function'") { result ->
                    if (result != "true") {
                        EnodeLog.i(LOG_PREFIX + "Server-Side Android SDK polyfill was not present, not initializing. Check result " + result)
                        return@evaluateJavascript
                    }

                    // Initialize the polyfill
                    view.evaluateJavascript("AndroidSDKInit();", null)
                    // Notify about the SDK environment
                    view.evaluateJavascript(buildSDKVersionInfo(), null)

                    EnodeLog.i(LOG_PREFIX + "Initialized server-side polyfill")
                    // The flag is set only after AndroidSDKInit ran, so every later page finish
                    // retries until it succeeds. An OAuth intercept clears it again.
                    isServerSidePolyfillInitialized = true
                }
            }
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // A null request yields the text "null" here.
        val urlString = request?.url.toString()

        // Check if this is a link UI finished redirect
        if (urlString == linkFinishedRedirectUrl) {
            // Set result to OK and close the activity
            kitContext.context.setResult(Activity.RESULT_OK, Intent())
            kitContext.context.finish()
            return true
        }

        // Check if intercepting
        oAuthCaptureConfig?.let { config ->
            // User wants to capture url, take action
            if (urlString.contains(config.interceptUrl)) {
                // Generate new return URL with query parameters
                // of both redirect URL and return url
                EnodeLog.i(LOG_PREFIX + "Intercepting ${urlString}")
                generateOAuthReturnUrl(urlString)?.let { loadUrl ->
                    // Reset the polyfill state
                    isServerSidePolyfillInitialized = false
                    isPolyfillInjectionAllowed = true

                    EnodeLog.i(LOG_PREFIX + "Loading ${loadUrl}")
                    // Reset back to original User Agent
                    view?.settings?.userAgentString = null
                    view?.loadUrl(loadUrl)

                    // Disable oAuthCaptureConfig on next redirects
                    oAuthCaptureConfig = null

                    return true
                }
            } else {
                // Custom user agent OAuth
                try {
                    // Non-intercepted URLs are reloaded here with the configured user agent and
                    // headers. Returning true stops the WebView from also loading the original
                    // request.
                    val customHeaders = config.interceptConfig.getCustomHeaders(urlString)
                    view?.settings?.userAgentString = customHeaders.userAgent
                    view?.loadUrl(urlString, customHeaders.headers ?: emptyMap())
                    return true // Fully handled here, override url loading
                } catch (e: Exception) {
                    // Couldn't construct custom headers, let the default handle
                    EnodeLog.e(LOG_PREFIX + "Failed to set custom headers, falling back", e)
                    // When headers cannot be built, the WebView loads the URL itself.
                    return false
                }
            }
        }

        return false
    }

    // Native callbacks

    // - The return channel identifies a single resolve / reject.
    // - The response is passed on to the page as a string.

    fun resolve(returnChannel: String, response: String) {
        EnodeLog.i(LOG_PREFIX + "Resolving promise on $returnChannel with response '$response'")
        // Backslashes must be escaped first, or the backslashes added for quotes and line breaks
        // would be doubled. The response is escaped before posting so the main thread only builds
        // the script.
        val safeResponse = escapeJsString(response)
        // Resolve and reject post to the main looper because WebView methods must run on the UI
        // thread, whatever thread calls in.
        handler.post { invokeResolveCallback(returnChannel, safeResponse) }
    }

    fun reject(returnChannel: String, exception: Exception) {
        EnodeLog.e(LOG_PREFIX + "Rejecting promise on $returnChannel with exception", exception)
        handler.post { invokeRejectCallback(returnChannel, exception) }
    }

    // Helpers

    private fun invokeResolveCallback(returnChannel: String, safeResponse: String) {
        kitContext.webView.evaluateJavascript("${getCallbackFuncName()}(\"$returnChannel\",\"$safeResponse\");", null)
    }

    private fun invokeRejectCallback(returnChannel: String, exception: Exception) {
        val safeMessage = escapeJsString(exception.message.toString())
        kitContext.webView.evaluateJavascript("${getCallbackFuncName()}(\"$returnChannel\", null, \"$safeMessage\");", null)
    }

    // Escapes a value for use inside a double-quoted JavaScript string literal
    private fun escapeJsString(value: String): String =
        value.replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace("\r", "\\r")

    /**
     * The callback name must match the polyfill in use: SDKCallbackHandler for the built-in one,
     * AndroidSDKInit's handler otherwise.
     */
    private fun getCallbackFuncName(): String {
        // Standard function, if using external polyfill
        return if (polyfill == null) "AndroidCallbackHandler" else "SDKCallbackHandler";
    }

    private fun getUrlParams(urlString: String) : Map<String, String> {
        val urlParams = mutableMapOf<String, String>()
        val uri = Uri.parse(urlString)
        // getQueryParameter returns the first value of a repeated key, so only one value per key
        // is kept.
        uri.queryParameterNames.forEach { key ->
            uri.getQueryParameter(key)?.let { value ->
                urlParams[key] = value
            }
        }

        return urlParams
    }

    private fun appendParamsToReturnUrl(returnUrlString: String, urlParams: Map<String, String>): String {
        val uriBuilder = Uri.parse(returnUrlString).buildUpon()
        urlParams.forEach { param ->
            uriBuilder.appendQueryParameter(param.key, param.value)
        }
        return uriBuilder.build().toString()
    }

    private fun generateOAuthReturnUrl(interceptUrlString: String): String? {
        return oAuthCaptureConfig?.let { config ->
            config.returnUrl?.let { returnUrlString ->
                // Get params
                val interceptUrlParams = getUrlParams(interceptUrlString)
                val returnUrlParams = getUrlParams(returnUrlString)

                // Append to returnUrlParams
                val mergedParams = mutableMapOf<String, String>()
                interceptUrlParams.forEach { param ->
                    // If the return URL has the same query param, merge them by building
                    // a _vendor param instead
                    if (returnUrlParams.containsKey(param.key)) {
                        // A key already in the return URL keeps its own value, and the intercepted
                        // value goes under "<key>_vendor". For example, intercept
                        // "?code=a&state=x" with return "?state=y" appends
                        // "code=a&state_vendor=x", and "state=y" is kept.
                        val mergedParamKey = "${param.key}_vendor"
                        mergedParams[mergedParamKey] = param.value
                    } else {
                        mergedParams[param.key] = param.value
                    }
                }

                return appendParamsToReturnUrl(returnUrlString, mergedParams)
            }
        }
    }

    /**
     * The page must already define window._LINK_UI_SDK, since Object.assign throws on an undefined
     * target.
     */
    private fun buildSDKVersionInfo(): String =
        "Object.assign(window._LINK_UI_SDK, {" +
            "  os: \"android\"," +
            "  sdk_version: \"0.10.0\"," +
            "  os_version: \"${Build.VERSION.SDK_INT}\"" +
            "});"


    companion object {
        private const val LOG_PREFIX = "[LinkKitWebViewClient] "
    }
}
