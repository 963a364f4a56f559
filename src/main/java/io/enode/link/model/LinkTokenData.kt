/*
 * Turns a Base64 link token into LinkTokenData. The token decodes to JSON for the URL data, and
 * the link URL's path, minus its leading slash, is itself Base64 JSON holding the session's link
 * state and API base URL. Any decoding or parsing failure is logged and yields null.
 */
package io.enode.link.model

import android.net.Uri
import android.util.Base64
import androidx.annotation.Keep
import io.enode.link.util.EnodeLog
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlin.text.Charsets

/**
 * API information parsed from the link token.
 */
@Keep
@Serializable
internal data class LinkTokenData(
    val urlData: LinkTokenUrlData,
    val stateData: LinkTokenStateData,
    val state: String,
    val baseUrl: String
) {
    companion object {
        fun fromBase64(encodedString: String): LinkTokenData? {
            return try {
                val json = Json {
                    // Extra fields in either JSON payload are skipped instead of failing the
                    // decode.
                    ignoreUnknownKeys = true
                }
                val decodedBytes = Base64.decode(encodedString, Base64.DEFAULT)
                val decodedString = String(decodedBytes, Charsets.UTF_8)

                val linkTokenUrlData = json.decodeFromString<LinkTokenUrlData>(decodedString)
                // A URL with no path falls back to session data with empty link state and base
                // URL.
                val sessionData = Uri.parse(linkTokenUrlData.linkUrl)
                    .path?.substringAfter("/")?.let { encodedPathData ->
                        val decodedPathDataString =
                            String(Base64.decode(encodedPathData, Base64.DEFAULT))
                        json.decodeFromString<LinkTokenSessionData>(decodedPathDataString)
                    } ?: LinkTokenSessionData()
                // If the link state cannot be turned into state data, a default LinkTokenStateData
                // is used, so only exceptions produce null.
                LinkTokenData(
                    urlData = linkTokenUrlData,
                    stateData = LinkTokenStateData.fromLinkState(sessionData.linkState)
                        ?: LinkTokenStateData(),
                    state = sessionData.linkState,
                    baseUrl = sessionData.apiBaseUrl
                )
            } catch (e: Exception) {
                EnodeLog.e("Failed to convert Base64 into LinkTokenData", e)
                null
            }
        }
    }
}
