package io.enode.link.model

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/**
 * The link token's own content: the page to open and the URI that ends the flow.
 */
@Keep
@Serializable
data class LinkTokenUrlData(
    val linkUrl: String,
    val redirectUri: String
)
