/*
 * Backs a list of Bluetooth LE scan results, showing each device's name in a one-line row and
 * reporting taps through the callback given to the constructor. getView reuses or inflates a row,
 * and updateData appends results and refreshes the list.
 */
package io.enode.link.ui

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import android.bluetooth.le.ScanResult

import androidx.annotation.LayoutRes

class BluetoothDeviceAdapter(
    context: Context,
    @LayoutRes private val layoutResource: Int,
    private val onItemSelected: (ScanResult?) -> Unit,
) : ArrayAdapter<ScanResult>(
    context,
    layoutResource,
    mutableListOf()
) {

    @SuppressLint("MissingPermission")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view =
            convertView ?: LayoutInflater.from(context).inflate(layoutResource, parent, false)
        val item = getItem(position)
        val textView = view.findViewById<TextView>(android.R.id.text1)
        // Falls back to "Unknown Device" when the item, its device or the device name is null.
        val name = item?.device?.name ?: "Unknown Device"
        textView.text = name
        // The listener is set again on every bind, so a recycled row reports the item at its
        // current position.
        view.setOnClickListener {
            onItemSelected(item)
        }
        return view
    }

    fun updateData(newDevices: Set<ScanResult>) {
        // Appends to the rows already held, without clearing or deduplicating them.
        addAll(newDevices)
        notifyDataSetChanged()
    }
}
