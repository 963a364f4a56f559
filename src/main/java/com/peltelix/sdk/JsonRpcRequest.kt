/*
 * Models JSON-RPC requests as a sealed hierarchy that kotlinx.serialization decodes
 * polymorphically.
 */
package com.peltelix.sdk

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonPrimitive

@Serializable
internal sealed class JsonRpcRequest {
    @Serializable
    @SerialName("oauth")
    data class OAuthRequest(
        val jsonrpc: String,
        val id: JsonPrimitive,
        val params: OAuthParams
    ) : JsonRpcRequest()
}
