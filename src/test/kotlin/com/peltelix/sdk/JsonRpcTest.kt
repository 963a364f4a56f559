/*
 * Checks the JSON-RPC models against the shared json. An oauth request decodes to OAuthRequest
 * despite an unknown key and keeps its string id as a JsonPrimitive. Its result encodes as a
 * JSON-RPC 2.0 response that carries that id, and an absent headerConfig decodes as null.
 */
package com.peltelix.sdk

import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class JsonRpcTest {
    /**
     * Wraps params in a fixed envelope with type oauth, id a1 and an extra key, then casts the
     * result to OAuthRequest.
     */
    private fun request(params: String) =
        json.decodeFromString(JsonRpcRequest.serializer(), """{"type":"oauth","jsonrpc":"2.0","id":"a1","extra":1,"params":$params}""")
            as JsonRpcRequest.OAuthRequest

    @Test
    fun oauthRequestDecodesAndItsResultEncodesAsAJsonRpcResponse() {
        val request = request("""{"authorizeURL":"https://auth.test/a","interceptPrefix":"https://app.test/cb",""" +
            """"headerConfig":[{"urlPrefix":"https://auth.test","headers":{"X-A":"1"}}]}""")
        assertEquals(JsonPrimitive("a1"), request.id)
        assertEquals(listOf(HeaderConfig("https://auth.test", null, mapOf("X-A" to "1"))), request.params.headerConfig)
        val response = JsonRpcResponse<OAuthResult>(OAuthResult("https://app.test/cb?code=c"), request.id)
        assertEquals("""{"jsonrpc":"2.0","result":{"returnUri":"https://app.test/cb?code=c"},"id":"a1"}""",
            json.encodeToString(JsonRpcResponse.serializer(OAuthResult.serializer()), response))
    }

    @Test
    fun requestWithoutHeaderConfigHasNone() {
        assertNull(request("""{"authorizeURL":"https://auth.test/a","interceptPrefix":"https://app.test/cb"}""").params.headerConfig)
    }
}
