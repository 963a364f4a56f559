/*
 * Shows a dialog that lists Bluetooth LE scan results so one can be picked. The choice is passed
 * to a callback that newInstance stores in the companion object, and Close passes null. Results
 * that reach updateItems before onCreateDialog has built the adapter are cached and shown when it
 * does, and in that case the spinner view is left out. Later results go straight to the adapter.
 */
package io.enode.link.ui

import android.app.Dialog
import android.bluetooth.le.ScanResult
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar

import androidx.annotation.Keep
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import io.enode.link.R

class BluetoothDialog : DialogFragment() {
    private lateinit var adapter: BluetoothDeviceAdapter
    /**
     * Holds results received before the adapter exists, and onCreateDialog consumes it.
     */
    private var deviceCache: Set<ScanResult>? = null

    /**
     * Dismisses the dialog first, then hands the tapped result, which may be null, to the shared
     * callback.
     */
    private fun onDeviceTap(deviceResult: ScanResult?) {
        this.dismiss()
        callback(deviceResult)
    }

    fun hideProgressBar() {
        // Returns without effect while there is no dialog yet or the layout lacks the spinner.
        val progressBar = dialog?.findViewById<ProgressBar>(R.id.linkkitProgressBar) ?: return
        progressBar.visibility = View.INVISIBLE
    }

    fun showProgressBar() {
        val progressBar = dialog?.findViewById<ProgressBar>(R.id.linkkitProgressBar) ?: return
        progressBar.visibility = View.VISIBLE
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val title = arguments?.getString(intentTitle) ?: ""
        adapter = BluetoothDeviceAdapter(
            requireActivity(),
            android.R.layout.simple_list_item_1,
            ::onDeviceTap
        )
        // Devices delivered before the dialog was created are shown without the spinner
        deviceCache?.let { cache ->
            adapter.updateData(cache)
            // This is reset to an empty set, not null, so a later onCreateDialog still takes this
            // branch and again builds the dialog without the spinner.
            deviceCache = emptySet()
            return AlertDialog.Builder(requireActivity())
                .setTitle(title)
                .setAdapter(adapter, null)
                .setPositiveButton("Close") { dialogInterface, _ ->
                    dialogInterface.dismiss()
                    callback(null)
                }.create()
        }

        return AlertDialog.Builder(requireActivity())
            .setTitle(title)
            .setAdapter(adapter, null)
            .setView(R.layout.view_linkkit_spinner)
            .setPositiveButton("Close") { dialogInterface, _ ->
                dialogInterface.dismiss()
                callback(null)
            }.create()
    }

    fun updateItems(devices: Set<ScanResult>) {
        // Before onCreateDialog runs there is no adapter, so the set is cached instead, and each
        // such call replaces the previous cache.
        if (::adapter.isInitialized) {
            adapter.updateData(devices)
            return
        }
        deviceCache = devices
    }

    @Keep
    companion object {
        /**
         * Because this lives in the companion, every instance shares it, and each newInstance call
         * overwrites the callback that earlier dialogs will call.
         */
        private var callback: (ScanResult?) -> Unit = {}

        private const val intentTitle = "title"

        fun newInstance(
            title: String,
            onSelect: (ScanResult?) -> Unit = {},
        ): BluetoothDialog {
            callback = onSelect
            val dialog = BluetoothDialog()
            val args = Bundle()
            args.putString(intentTitle, title)
            dialog.arguments = args
            return dialog
        }
    }
}
