/*
 * Builds LinkKit's input and drives the activity from tests. The token nests Base64 JSON: the
 * token holds linkUrl and redirectUri, the link URL's path is Base64 JSON of linkState and
 * apiBaseUrl, and linkState is Base64 JSON of userId and clientId. start makes a bindService for
 * BluetoothService answer with a created service's binder, then creates LinkKit. launch runs the
 * lifecycle to visible and drains the main looper. navigate asks the WebView's client about a URL
 * as a main-frame GET.
 */
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import io.enode.link.LinkKit
import io.enode.link.R
import io.enode.link.ble.BluetoothService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.util.Base64

/**
 * The app's part: builds a link token and launches LinkKit with it, the BluetoothService binding
 * delivered as Android would deliver it.
 */
object LinkKitHost {
    const val REDIRECT_URI = "https://app.example.test/linked"

    /**
     * Encodes the string's UTF-8 bytes with the standard Base64 alphabet, padded.
     */
    private fun base64(text: String) = Base64.getEncoder().encodeToString(text.toByteArray())

    /** The link state of the session: who it is for. */
    val linkState = base64("""{"userId":"user-1","clientId":"client-1"}""")

    /** A token whose link URL's path carries the session: link state and API base URL. */
    fun token(apiBaseUrl: String): String {
        val session = base64("""{"linkState":"$linkState","apiBaseUrl":"$apiBaseUrl"}""")
        return base64("""{"linkUrl":"https://link.example.test/$session","redirectUri":"$REDIRECT_URI"}""")
    }

    /** Creates LinkKit; the service binding arrives once the main looper runs. */
    fun start(token: String?): ActivityController<LinkKit> {
        val app = RuntimeEnvironment.getApplication()
        val service = Robolectric.buildService(BluetoothService::class.java).create().get()
        val bind = Intent(app, BluetoothService::class.java)
        // This must come before the activity is created, so that its bind request is answered with
        // this binder once the main looper runs.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            bind, ComponentName(app, BluetoothService::class.java), service.onBind(bind)
        )
        val intent = Intent(app, LinkKit::class.java)
        // A null token leaves the extra out, so LinkKit starts without one.
        token?.let { intent.putExtra(LinkKit.INTENT_LINK_TOKEN, it) }
        return Robolectric.buildActivity(LinkKit::class.java, intent).create()
    }

    fun launch(token: String?): ActivityController<LinkKit> =
        start(token).start().postCreate(null).resume().visible().also { shadowOf(Looper.getMainLooper()).idle() }

    fun webView(linkKit: LinkKit): WebView = linkKit.requireViewById(R.id.linkkitWebView)

    /** The page navigating to url, as the WebView asks its client. */
    fun navigate(linkKit: LinkKit, url: String): Boolean {
        val webView = webView(linkKit)
        return shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
    }
}
