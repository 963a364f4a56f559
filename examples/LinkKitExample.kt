/*
 * Runs LinkKit end to end under Robolectric with a token whose API base URL is a local
 * LogEndpoint. It prints the toolbar title, the loaded URL, its cookie and both JavaScript
 * interfaces. It then simulates navigation to the redirect URI, prints the activity result, tears
 * the activity down and lists what the endpoint received.
 */
import android.webkit.CookieManager
import android.widget.TextView
import io.enode.link.R
import linkapi.LogEndpoint
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Launches LinkKit as an app does, with a token whose API is the local log endpoint, lets the page
 * navigate to the redirect URI and prints what the app and the endpoint see.
 * Run: mvn -q test -Dtest=LinkKitExample
 */
@RunWith(RobolectricTestRunner::class)
class LinkKitExample {
    @Test
    fun run() {
        val endpoint = LogEndpoint.start()
        val controller = LinkKitHost.launch(LinkKitHost.token(endpoint.baseUrl))
        val linkKit = controller.get()
        val webView = shadowOf(LinkKitHost.webView(linkKit))
        val url = webView.lastLoadedUrl
        println("toolbar title: ${linkKit.findViewById<TextView>(R.id.linkkitToolbarTitle).text}")
        println("loaded: $url")
        println("cookie: ${CookieManager.getInstance().getCookie(url)}")
        println("AndroidBluetooth: ${webView.getJavascriptInterface("AndroidBluetooth")}")
        println("AndroidOAuth: ${webView.getJavascriptInterface("AndroidOAuth")}")

        LinkKitHost.navigate(linkKit, LinkKitHost.REDIRECT_URI)
        println("result: ${shadowOf(linkKit).resultCode} (finishing: ${linkKit.isFinishing})")
        controller.pause().stop().destroy()

        println("log endpoint received ${endpoint.bodies.size} shipment(s):")
        // zip pairs each body with the authorization at the same index and stops at the shorter
        // list.
        endpoint.bodies.zip(endpoint.authorizations).forEach { (body, authorization) -> println("  $authorization $body") }
        endpoint.stop()
    }
}
