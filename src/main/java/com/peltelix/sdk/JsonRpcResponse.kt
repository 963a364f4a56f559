/*
 * Generic JSON-RPC response envelope whose version field defaults to "2.0" and is still written
 * when left at that default.
 */
package com.peltelix.sdk

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonPrimitive

@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class JsonRpcResponse<T>(
    @EncodeDefault
    val jsonrpc: String = "2.0",
    val result: T,
    val id: JsonPrimitive
) {
    /**
     * Wraps an OAuthResult with the version fixed at "2.0"; the cast to T is unchecked.
     */
    constructor(result: OAuthResult, id: JsonPrimitive) : this("2.0", result as T, id)
}
