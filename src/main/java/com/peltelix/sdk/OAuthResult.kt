/*
 * Serializable wrapper carrying one return URI string as its single returnUri field.
 */
package com.peltelix.sdk

import kotlinx.serialization.Serializable

@Serializable
data class OAuthResult(
    val returnUri: String
)
