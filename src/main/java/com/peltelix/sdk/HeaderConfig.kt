package com.peltelix.sdk

import kotlinx.serialization.Serializable

/**
 * The user agent and headers to send to URLs that start with urlPrefix; an empty prefix matches
 * every URL, and a null user agent keeps the default one.
 */
@Serializable
data class HeaderConfig(
    val urlPrefix: String = "",
    val userAgent: String? = null,
    val headers: Map<String, String>? = null
)
