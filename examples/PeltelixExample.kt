/*
 * Decodes a JSON-RPC text whose type oauth selects OAuthRequest. Answers it with a JsonRpcResponse
 * that holds an OAuthResult of the intercept prefix plus a code, and the request's id, then prints
 * both.
 */
import com.peltelix.sdk.JsonRpcRequest
import com.peltelix.sdk.JsonRpcResponse
import com.peltelix.sdk.OAuthResult
import com.peltelix.sdk.json
import org.junit.Test

/**
 * Decodes an oauth JSON-RPC request and encodes the response of its result.
 * Run: mvn -q test -Dtest=PeltelixExample
 */
class PeltelixExample {
    @Test
    fun run() {
        // The trace field is not part of the request, and decoding still succeeds.
        val text = """{"type":"oauth","jsonrpc":"2.0","id":7,"trace":"ignored","params":{"authorizeURL":"https://auth.example.test/authorize",""" +
            """"interceptPrefix":"https://app.example.test/callback","headerConfig":[{"urlPrefix":"https://auth.example.test","userAgent":"Kit"}]}}"""
        val request = json.decodeFromString(JsonRpcRequest.serializer(), text) as JsonRpcRequest.OAuthRequest
        println("request: $request")
        val response = JsonRpcResponse<OAuthResult>(OAuthResult("${request.params.interceptPrefix}?code=abc"), request.id)
        println("response: ${json.encodeToString(JsonRpcResponse.serializer(OAuthResult.serializer()), response)}")
    }
}
