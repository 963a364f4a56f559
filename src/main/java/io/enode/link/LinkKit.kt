/*
 * Hosts a web-based linking flow in a full-screen activity and connects the embedded page to
 * Bluetooth and OAuth through JavaScript bridges. onCreate binds the Bluetooth service, inflates
 * the layout, decodes the launch token and styles the toolbar. The web view is configured and
 * loaded only once the service connection arrives, so the bridges find the service already stored
 * in the shared KitContext. While the activity is resumed, GATT broadcasts are relayed into the
 * page. Every exit goes through returnActivityExited, which sets a result with optional error
 * extras and finishes.
 */
package io.enode.link

import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.os.IBinder
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.Keep
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import io.enode.link.ble.BluetoothService
import io.enode.link.bridge.ble.BluetoothInterface
import io.enode.link.bridge.ble.model.event.CharacteristicDataEvent
import io.enode.link.bridge.ble.model.event.ConnectionEvent
import io.enode.link.bridge.oauth.OAuthInterface
import io.enode.link.model.LinkTokenData
import io.enode.link.util.EnodeLog
import io.enode.link.util.KitContext

import kotlin.text.Charsets

class LinkKit : AppCompatActivity() {

  @Keep
  companion object {

    /**
     * Intent extra key under which the caller passes the base64 link token; if it is absent the
     * activity finishes with missingLinkToken.
     */
    const val INTENT_LINK_TOKEN =
            "LinkToken"

    /**
     * Result extra key for a short error code such as cancelledByUser or malformedLinkToken;
     * ERROR_DETAILS carries the matching readable message.
     */
    const val ERROR_CODE =
            "ERROR_CODE"

    const val ERROR_DETAILS =
            "ERROR_DETAILS"
  }

  /**
   * Stays null when the extra is missing or decoding throws; the toolbar and web view then fall
   * back to empty strings.
   */
  private var linkTokenData: LinkTokenData? =
          null

  /**
   * Shared with the JavaScript bridges and the GATT receiver; it holds the web view client and the
   * bound Bluetooth service.
   */
  private var kitContext: KitContext =
          KitContext(this)

  /**
   * True only when bindService accepted the binding, so onDestroy unbinds only a connection that
   * exists.
   */
  private var serviceBound =
          false

  /**
   * Resolves a single color attribute from the activity theme; the default is returned when the
   * theme does not define it.
   */
  private fun getThemeAttribute(id: Int, default: Int): Int {
    val attributes =
            theme.obtainStyledAttributes(intArrayOf(id))

    return attributes.getColor(0, default)
  }

  /**
   * Any failure ends the activity with a cancelled result, but finish does not interrupt onCreate,
   * so initToolbar still runs afterwards.
   */
  private fun initLinkToken() {
    try {

      // The elvis branch returns the Unit from returnActivityFailed, leaving the method before any
      // decoding.
      val linkToken =
              intent.getStringExtra(INTENT_LINK_TOKEN)
                      ?: return returnActivityFailed(
                              "missingLinkToken",
                              "Provide a linkToken in the intent used to launch LinkKit"
                      )

      linkTokenData =
              LinkTokenData.fromBase64(linkToken)

      val redirectUri =
              linkTokenData?.urlData?.redirectUri

      // The client is told about the redirect URI only when the token supplies one.
      if (redirectUri != null) {
        kitContext.webViewClient.configureLinkRedirectUri(
                redirectUri
        )
      }

      val baseUrl =
              linkTokenData?.baseUrl

      val state =
              linkTokenData?.state

      // Log session state is set, and the session line written, only when both baseUrl and state
      // are present.
      if (baseUrl != null && state != null) {
        EnodeLog.setLinkState(
                baseUrl,
                state,
        )

        EnodeLog.i(
                "New LinkKit session initiated -- UserId: ${linkTokenData?.stateData?.userId} -- ClientId: ${linkTokenData?.stateData?.clientId}"
        )
      }
    } catch (ex: Exception) {

      EnodeLog.e("LinkToken was malformed", ex)

      returnActivityFailed(
              "malformedLinkToken",
              "linkToken was malformed."
      )
    }
  }

  private fun initToolbar() {
    val toolbar =
            findViewById<LinearLayoutCompat>(R.id.linkkitToolbar)

    val close =
            findViewById<ImageView>(R.id.linkkitClose)

    val lock =
            findViewById<ImageView>(R.id.linkkitLock)

    val toolbarTitle =
            findViewById<TextView>(R.id.linkkitToolbarTitle)

    // Colors come from the theme's primary and on-primary attributes, defaulting to a black bar
    // with white icons and text.
    val backgroundColor =
            getThemeAttribute(com.rallalia.equiwattapp.R.attr.colorPrimary, Color.BLACK)

    val foregroundColor =
            getThemeAttribute(com.rallalia.equiwattapp.R.attr.colorOnPrimary, Color.WHITE)

    toolbar.setBackgroundColor(backgroundColor)

    // Closing is reported as cancelledByUser with RESULT_CANCELED.
    close.setOnClickListener {
      returnActivityFailed(
              "cancelledByUser",
              "The user closed LinkKit"
      )
    }

    close.imageTintList =
            ColorStateList.valueOf(
                    foregroundColor
            )

    lock.imageTintList =
            ColorStateList.valueOf(
                    foregroundColor
            )

    toolbarTitle.text =
            linkTokenData?.urlData?.linkUrl ?: ""

    toolbarTitle.setTextColor(
            foregroundColor
    )
  }

  /**
   * Runs only from onServiceConnected. An empty launch URL, whether from a missing token or
   * missing URL data, fails with malformedLinkToken before any cookie is set or page loaded.
   */
  @SuppressLint("SetJavaScriptEnabled")
  private fun initWebView() {
    val launchUrl =
            linkTokenData?.urlData?.linkUrl ?: ""

    if (launchUrl.isEmpty()) {
      returnActivityFailed(
              "malformedLinkToken",
              "Malformed linkToken"
      )
      return
    }

    // The SDK cookie is set on the launch URL and flushed to storage before loadUrl, so the first
    // request already carries it.
    val cookieManager =
            CookieManager.getInstance().apply {
              setAcceptCookie(true)

              setCookie(
                      launchUrl,
                      "enode-sdk=Android-v0.10.0; Secure; HttpOnly; SameSite=Lax; path=/;"
              )

              flush()
            }

    try {
      // The bundled polyfill is read as UTF-8 and handed to the web view client; on any error the
      // failure is logged and loading continues without it.
      val ins = kitContext.context.resources.openRawResource(R.raw.polyfill)
      val buffer = ByteArray(ins.available())
      ins.read(buffer)
      ins.close()

      val polyfill = String(buffer, Charsets.UTF_8)

      kitContext.webViewClient.configurePolyfill(polyfill)
    } catch (e: Exception) {
      EnodeLog.e("Failed to load built-in polyfill, falling back to server-side polyfill", e)
    }

    // The bridges are added before loadUrl, so scripts on the first page can reach them under the
    // names AndroidBluetooth and AndroidOAuth.
    findViewById<WebView>(R.id.linkkitWebView).apply {
      webViewClient = kitContext.webViewClient
      settings.javaScriptEnabled = true
      addJavascriptInterface(BluetoothInterface(kitContext), "AndroidBluetooth")
      addJavascriptInterface(OAuthInterface(kitContext), "AndroidOAuth")
      loadUrl(launchUrl)
    }
  }

  private val connection =
          object : ServiceConnection {
            // Stores the service taken from LocalBinder before calling initWebView, so the
            // Bluetooth bridge never starts without it; a disconnect clears it back to null.
            override fun onServiceConnected(componentName: ComponentName, service: IBinder) {
              kitContext.bluetoothService =
                      (service as BluetoothService.LocalBinder).service

              initWebView()
            }

            override fun onServiceDisconnected(componentName: ComponentName) {
              kitContext.bluetoothService =
                      null
            }
          }

  // Forwards GATT events broadcast by the Bluetooth service to the web view
  private val gattUpdateReceiver =
          object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {

              // Only the two actions registered in makeGattUpdateIntentFilter arrive here; any
              // other action is ignored.
              when (intent.action) {
                "io.enode.linkkit.intent.gatt-characteristic-changed" -> {
                  // If any of the four extras is missing, the event is dropped without reaching
                  // the page.
                  val deviceAddress =
                          intent.getStringExtra("io.enode.linkkit.intent.data.device-address") ?: return
                  val serviceUUID =
                          intent.getStringExtra("io.enode.linkkit.intent-data.service-uuid") ?: return
                  val characteristicUUID =
                          intent.getStringExtra("io.enode.linkkit.intent.data.characteristic-uuid")
                                  ?: return
                  val characteristicValue =
                          intent.getStringExtra("io.enode.linkkit.intent.data.characteristic-value")
                                  ?: return

                  val characteristicEvent =
                          CharacteristicDataEvent(deviceAddress, serviceUUID, characteristicUUID, characteristicValue)

                  kitContext.webViewClient.resolve(
                          "onCharacteristicChanged",
                          characteristicEvent.serialize()
                  )
                }

                "io.enode.linkkit.intent.gatt-device-disconnected" -> {
                  val address =
                          intent.getStringExtra("io.enode.linkkit.intent.data.device-address") ?: return

                  // The service-side disconnect runs first, then the page is told through
                  // onGATTServerDisconnected with the device address.
                  kitContext.bleService.disconnect(address)
                  kitContext.webViewClient.resolve(
                          "onGATTServerDisconnected",
                          ConnectionEvent(address).serialize()
                  )
                }
              }
            }
          }

  private fun makeGattUpdateIntentFilter(): IntentFilter {
    return IntentFilter().apply {
      addAction("io.enode.linkkit.intent.gatt-device-disconnected")
      addAction("io.enode.linkkit.intent.gatt-characteristic-changed")
    }
  }

  /**
   * Each extra is added only when non-null. For example, returnActivityFailed("cancelledByUser",
   * ...) yields RESULT_CANCELED with both extras, while a plain back exit yields RESULT_CANCELED
   * with none.
   */
  private fun returnActivityExited(
          resultCode: Int,
          errorCode: String? =
                  null,
          errorDetails: String? =
                  null
  ) {
    val intent =
            Intent()

    errorCode?.let { intent.putExtra(ERROR_CODE, it) }
    errorDetails?.let { intent.putExtra(ERROR_DETAILS, it) }

    setResult(resultCode, intent)

    finish()
  }

  private fun returnActivityFailed(
          errorCode: String,
          errorDetails: String
  ) {
    return returnActivityExited(
            Activity.RESULT_CANCELED,
            errorCode,
            errorDetails
    )
  }

  /**
   * Back first walks the web view's history; the activity exits with RESULT_CANCELED only when
   * there is no page to go back to.
   */
  @Deprecated("Deprecated in Java")
  override fun onBackPressed() {
    val webView = findViewById<WebView>(R.id.linkkitWebView)

    if (webView.canGoBack()) {
      return webView.goBack()
    }

    returnActivityExited(
            Activity.RESULT_CANCELED
    )

    super.onBackPressed()
  }

  /**
   * Binding is requested before the layout is set, but the connection callback is delivered on the
   * main thread after onCreate returns, so the layout and decoded token exist when initWebView
   * runs.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    Intent(this, BluetoothService::class.java)
            .also { serviceBound = bindService(it, connection, Context.BIND_AUTO_CREATE) }

    setContentView(R.layout.activity_linkkit)

    initLinkToken()
    initToolbar()
  }

  override fun onDestroy() {
    super.onDestroy()

    if (serviceBound) {
      unbindService(connection)
    }

    // Buffered log entries are flushed as the activity is destroyed.
    EnodeLog.flush()
  }

  override fun onPause() {
    super.onPause()

    // The receiver is registered only between onResume and onPause, so GATT events broadcast while
    // the activity is paused never reach the page.
    LocalBroadcastManager
            .getInstance(this)
            .unregisterReceiver(gattUpdateReceiver)
  }

  override fun onResume() {
    super.onResume()

    LocalBroadcastManager
            .getInstance(this)
            .registerReceiver(gattUpdateReceiver, makeGattUpdateIntentFilter())

  }

}
