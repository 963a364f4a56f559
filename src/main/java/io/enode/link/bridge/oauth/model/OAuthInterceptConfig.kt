package io.enode.link.bridge.oauth.model

import androidx.annotation.Keep
import com.peltelix.sdk.HeaderConfig
import kotlinx.serialization.Serializable

/**
 * The page's custom headers for the OAuth flow, e.g.
 * `{"headerConfig":[{"urlPrefix":"https://auth.example","userAgent":"...","headers":{"X-A":"1"}}]}`.
 */
@Keep
@Serializable
data class OAuthInterceptConfig(
    val headerConfig: List<HeaderConfig> = emptyList()
) {
    /**
     * The first entry whose prefix starts the URL; with none, the WebView's own user agent and no
     * extra headers.
     */
    fun getCustomHeaders(url: String): HeaderConfig =
        headerConfig.firstOrNull { url.startsWith(it.urlPrefix) } ?: HeaderConfig()
}
