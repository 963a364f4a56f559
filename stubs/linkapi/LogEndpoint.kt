// Stand-in for the link API's log endpoint (a server no registry serves): HTTPS on this machine's loopback,
// POST /link/logs answers 204, any other path 404; it keeps the JSON bodies and Authorization headers it was
// sent. Its certificate (log-endpoint.p12 beside this file, for "localhost") is made trusted by this JVM on
// start, as an app's network security config would trust a test server.
package linkapi

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

class LogEndpoint private constructor(private val server: HttpsServer) {
    val bodies = CopyOnWriteArrayList<String>()
    val authorizations = CopyOnWriteArrayList<String?>()

    /** Run while a POST to /link/logs is handled, after its body is kept and before it is answered. */
    @Volatile var whileHandling: (() -> Unit)? = null

    /** The apiBaseUrl that a link token gives to reach this endpoint. */
    val baseUrl get() = "https://localhost:${server.address.port}"

    fun stop() = server.stop(0)

    companion object {
        private const val PASSWORD = "changeit"

        fun start(): LogEndpoint {
            val keys = KeyStore.getInstance("PKCS12").apply {
                File("stubs/linkapi/log-endpoint.p12").inputStream().use { load(it, PASSWORD.toCharArray()) }
            }
            val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
                .apply { init(keys, PASSWORD.toCharArray()) }.keyManagers
            val trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                .apply { init(keys) }.trustManagers
            val ssl = SSLContext.getInstance("TLS").apply { init(keyManagers, trustManagers, null) }
            HttpsURLConnection.setDefaultSSLSocketFactory(ssl.socketFactory)

            val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            server.httpsConfigurator = HttpsConfigurator(ssl)
            val endpoint = LogEndpoint(server)
            server.createContext("/") { exchange ->
                val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
                if (exchange.requestMethod == "POST" && exchange.requestURI.path == "/link/logs") {
                    endpoint.bodies.add(body)
                    endpoint.authorizations.add(exchange.requestHeaders.getFirst("Authorization"))
                    endpoint.whileHandling?.invoke()
                    exchange.sendResponseHeaders(204, -1)
                } else {
                    exchange.sendResponseHeaders(404, -1)
                }
                exchange.close()
            }
            server.start()
            return endpoint
        }
    }
}
