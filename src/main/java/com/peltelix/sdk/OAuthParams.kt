/*
 * Serializable holder for an authorize URL, an intercept prefix and optional header configs, which
 * decode as null when the field is missing.
 */
package com.peltelix.sdk

import kotlinx.serialization.Serializable

@Serializable
data class OAuthParams(
    val authorizeURL: String,
    val interceptPrefix: String,
    val headerConfig: List<HeaderConfig>? = null
)
