package io.enode.link.model

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/**
 * Session data encoded in the path of the link URL.
 */
@Keep
@Serializable
data class LinkTokenSessionData(
    val linkState: String = "",
    val apiBaseUrl: String = ""
)
