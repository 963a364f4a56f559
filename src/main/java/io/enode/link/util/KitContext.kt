/*
 * Wraps the host activity for the link kit. It exposes the kit's WebView, a web view client and
 * the Bluetooth service, checks that location and Bluetooth are switched on, and requests runtime
 * permissions. Permission requests are queued so that concurrent callers share one system dialog:
 * the first request launches it, later ones only wait, and when the result arrives every queued
 * callback gets the same overall success flag. The launcher is registered during construction, so
 * a KitContext has to be built while the activity can still register for activity results.
 */
package io.enode.link.util

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.location.LocationManager
import android.os.Build
import android.webkit.WebView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.Keep
import androidx.appcompat.app.AppCompatActivity
import io.enode.link.R
import io.enode.link.ble.BluetoothService
import io.enode.link.ui.LinkKitWebViewClient
import java.util.Queue
import java.util.concurrent.ConcurrentLinkedQueue

class KitContext(
  val context: AppCompatActivity
) {
  companion object {
    private const val LOG_PREFIX = "[KitContext] "
  }
  /**
   * True from launching the permission dialog until its result is handled; read and written only
   * under synchronized(this).
   */
  private var permissionCheckInProgress: Boolean = false
  /**
   * Assigned from outside; bleService throws while it is still null.
   */
  var bluetoothService: BluetoothService? = null
  private val permissionQueue: Queue<PermissionQueueJob> = ConcurrentLinkedQueue()
  val webViewClient = LinkKitWebViewClient(this)
  private val permissions =
    context.registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
      onPermissionsResult(it)
    }

  private fun onPermissionsResult(
    results: MutableMap<String, Boolean>
  ) {
    // Success needs every requested permission granted, so a single denial fails all waiting
    // callers.
    val failed = results.filter { !it.value }
    val success = failed.isEmpty()
    // Same lock as requestPermissions, so a caller is either answered by this result or triggers a
    // fresh dialog, never left waiting.
    synchronized(this) {
      permissionQueue.forEach {
        it.callback(success)
      }
      permissionQueue.clear()
      permissionCheckInProgress = false
    }
  }

  /**
   * @hide
   */

  @Keep
  data class PermissionQueueJob(val callback: (Boolean) -> Unit)

  /**
   * @hide
   */
  fun checkBLEHardwareState() {
    /**
     * Either GPS or network location counts as enabled; location is checked first, so with both
     * off the location error is thrown.
     */
    val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    val isEnabled =
      locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(
        LocationManager.NETWORK_PROVIDER
      )
    EnodeLog.i("${LOG_PREFIX}Location services enabled: $isEnabled")
    if (!isEnabled) {
      throw Exception("error_location_unavailable")
    }
    val bluetoothManager = context.getSystemService(BluetoothManager::class.java)
    val adapter = bluetoothManager?.adapter
    /**
     * A missing Bluetooth manager or adapter counts as disabled.
     */
    val status = adapter?.isEnabled == true
    EnodeLog.i("${LOG_PREFIX}Bluetooth enabled: $status")
    if (!status) {
      throw Exception("error_bluetooth_unavailable")
    }
  }

  /**
   * @hide
   */
  val bleService: BluetoothService get() {
    return bluetoothService ?: throw Exception("Bluetooth Service not initialized")
  }

  /**
   * @hide
   */
  val webView: WebView get() {
    // Looked up in the activity's content view on every access.
    return context.findViewById<WebView>(R.id.linkkitWebView)
  }

  /**
   * @hide
   */
  fun requestPermissions(callback: (success: Boolean) -> Unit) {
    var requiredPermissions = arrayOf(
      Manifest.permission.BLUETOOTH,
      Manifest.permission.ACCESS_COARSE_LOCATION,
      Manifest.permission.ACCESS_FINE_LOCATION
    )
    // From API 31 the scan and connect permissions replace the legacy BLUETOOTH permission.
    if (Build.VERSION.SDK_INT >= 31) {
      requiredPermissions = arrayOf(
        Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_CONNECT,
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION
      )
    }
    synchronized(this) {
      permissionQueue.add(
        PermissionQueueJob(
          callback
        )
      )
      if (!permissionCheckInProgress) {
        permissionCheckInProgress = true
        permissions.launch(requiredPermissions)
      }
    }
  }
}
