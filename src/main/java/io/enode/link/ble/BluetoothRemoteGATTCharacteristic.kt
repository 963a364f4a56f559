/*
 * Serializes writes to one remote BLE characteristic and turns its notifications on or off through
 * the Android GATT API. Each write request becomes a queued job. checkQueue takes one job at a
 * time, marks jobInProgress and posts performWrite to the main looper, which stores the value and
 * asks the GATT to write it. The result comes back through onCharacteristicWrite, which posts
 * onWriteComplete to the same looper to run the job's callback, clear jobInProgress and pull the
 * next job. Local refusals are retried after 100 ms by requeueing a copy with one attempt counter
 * lowered, and descriptors are wrapped once into a UUID-keyed cache.
 */
package io.enode.link.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.os.Handler
import android.os.Looper
import io.enode.link.ble.queue.WriteCharacteristicJob
import io.enode.link.util.DataHelper
import io.enode.link.util.EnodeLog
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Acts both as the public characteristic wrapper and as a BluetoothGattCallback, so
 * onCharacteristicWrite only runs if this object is the one receiving the GATT's callbacks.
 */
class BluetoothRemoteGATTCharacteristic(
    private val gatt: BluetoothGatt,
    private val characteristic: BluetoothGattCharacteristic
) : IBluetoothRemoteGATTCharacteristic, BluetoothGattCallback() {

    /**
     * Pending writes in arrival order; a retried job is added at the tail 100 ms after its
     * failure, so writes queued in the meantime run before it.
     */
    private val queue = ConcurrentLinkedQueue<WriteCharacteristicJob>()
    /**
     * True from the moment processQueueJob posts a job until its completion or failure is handled;
     * while it is set, checkQueue starts nothing, so at most one write is outstanding.
     */
    private var jobInProgress = false;
    /**
     * Main-looper handler; performWrite, onWriteComplete, retries and the notification setup all
     * run as posts on it, one after another on that thread.
     */
    private val handler = Handler(Looper.getMainLooper());
    /**
     * Built on first use by getDescriptorMap and reused afterwards; null means not yet built.
     */
    private var descriptorMap:HashMap<UUID, IBluetoothRemoteGATTDescriptor>? = null
    /** The job whose write was issued; onCharacteristicWrite reports its outcome to its callback. */
    private var jobWriting: WriteCharacteristicJob? = null

    /**
     * Locks this object, the same monitor that processQueueJob and startNotifications use, so two
     * callers cannot both see jobInProgress as false and start two jobs.
     */
    @Synchronized
    private fun checkQueue() {
        // Can't run a job now
        if (jobInProgress) return
        EnodeLog.i("${LOG_PREFIX}Checking operations queue for pending write operations")
        val job = queue.poll()
        if (job == null) {
            this.jobInProgress = false
            return
        }
        processQueueJob(job)
    }

    /**
     * Each request becomes a job with both counters at MAX_ATTEMPTS (10); the callback later
     * receives null after GATT_SUCCESS or an exception after a failure.
     */
    override fun writeValueWithResponse(value: ByteArray, callback: (Exception?) -> Unit) {
        queue.add(WriteCharacteristicJob(callback, value, MAX_ATTEMPTS, MAX_ATTEMPTS))
        checkQueue()
    }

    /**
     * Uses the same queue and write path as writeValueWithResponse, so this callback also waits
     * for onCharacteristicWrite.
     */
    override fun writeValueWithoutResponse(value: ByteArray, callback: (Exception?) -> Unit) {
        writeValueWithResponse(value) { exception -> callback(exception) }
    }

    /**
     * Retrieves the descriptor map, or builds it if it's unavailable
     */
    private fun getDescriptorMap():HashMap<UUID, IBluetoothRemoteGATTDescriptor> {
        // The map is filled from characteristic.descriptors only on the first call, so descriptors
        // are not read again after that.
        if (null != this.descriptorMap)
            return this.descriptorMap!!;
        EnodeLog.i("${LOG_PREFIX}Mapping descriptors since cache did not exist")
        this.descriptorMap = HashMap()
        // If two descriptors share a UUID, the later one replaces the earlier one in the map.
        for (descriptor in this.characteristic.descriptors) {
            val key = descriptor.uuid;
            this.descriptorMap!![key] = BluetoothRemoteGATTDescriptor(this.gatt, descriptor);
        }
        return this.descriptorMap!!
    }

    override fun onCharacteristicWrite(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int
    ) {
        super.onCharacteristicWrite(gatt, characteristic, status)
        EnodeLog.i("${LOG_PREFIX}Queueing async onCharacteristicWrite handler for ${characteristic.uuid}")
        // Posting moves completion onto the main looper, the thread that issued the write, so
        // jobWriting and jobInProgress are handled from one thread.
        handler.post { onWriteComplete(status, characteristic, this) }
    }

    @SuppressLint("MissingPermission")
    override fun startNotifications(callback: (Exception?) -> Unit) {
        var indicateSupported: Boolean;
        var notifySupported: Boolean;

        // Example: properties with only PROPERTY_INDICATE set give indicateSupported true and
        // notifySupported false, which selects the indication branch below.
        characteristic.properties.apply {
            notifySupported = this and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0
            indicateSupported = this and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0
        }

        if (!indicateSupported && !notifySupported) {
            val e = Exception("Characteristic does not support Indicate or Notify")
            EnodeLog.e("${LOG_PREFIX}Notifications are not supported on characteristic ${characteristic.uuid}");
            callback(e)
            return;
        }

        // The enable call and the descriptor write happen later on the main looper, so
        // startNotifications returns before the callback runs; inside this lambda, this is still
        // the wrapper, so the synchronized blocks share its monitor with checkQueue.
        handler.post(Runnable() {
            // setCharacteristicNotification only enables delivery on the phone; the peer is
            // switched on by the client configuration descriptor write below.
            if (!gatt.setCharacteristicNotification(characteristic, true)) {
                val e = Exception("gatt.setCharacteristicNotification() failed")
                EnodeLog.e("${LOG_PREFIX}Failed to enable notifications on characteristic ${characteristic.uuid}", e)
                callback(e)
                return@Runnable
            }
            // Acquire monitor while we flow through these checks
            synchronized(this) {
                // When both properties are set, only notification is written, so the client
                // configuration descriptor is written once and the callback runs once.
                if (indicateSupported && !notifySupported) {
                    // Attempt to locate the client configuration descriptor, which enables/disables notifications
                    val descriptor = getDescriptorMap()[UUID_DESCRIPTOR_CLIENT_CONFIG]
                    if (null == descriptor) {
                        val e = Exception("Descriptor not found")
                        EnodeLog.e("${LOG_PREFIX}Characteristic ${characteristic.uuid} indicated that it supports" +
                                " indicate but descriptor not found");
                        callback(e)
                        return@Runnable
                    }
                    // Success is reported only from inside the descriptor write's completion, not
                    // when setCharacteristicNotification returns true.
                    descriptor.writeValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE) { exception ->
                        if (null != exception) {
                            callback(exception)
                            return@writeValue
                        }
                        EnodeLog.i("${LOG_PREFIX}Indicate enabled successfully")
                        callback(null)
                    }
                }
            }
            // Acquire monitor while we flow through these checks
            synchronized(this) {
                // Taken whenever notify is supported, even if indicate is also set; the first
                // branch excludes that case, so only one descriptor write starts.
                if (notifySupported) {
                    // Attempt to locate the client configuration descriptor, which enables/disables notifications
                    val descriptor = getDescriptorMap()[UUID_DESCRIPTOR_CLIENT_CONFIG]
                    if (null == descriptor) {
                        val e = Exception("Descriptor not found")
                        EnodeLog.e("${LOG_PREFIX}Characteristic ${characteristic.uuid} indicated that it supports" +
                                " notify but descriptor not found");
                        callback(e)
                        return@Runnable
                    }
                    descriptor.writeValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) { exception ->
                        if (null != exception) {
                            callback(exception)
                            return@writeValue
                        }
                        EnodeLog.i("${LOG_PREFIX}Notify enabled successfully")
                        callback(null)
                    }
                }
            }
        })
    }

    @SuppressLint("MissingPermission")
    override fun stopNotifications(callback: (Exception?) -> Unit) {
        // Only delivery on the phone is turned off; no descriptor write is made, and the result is
        // reported at once on the caller's thread.
        if (!gatt.setCharacteristicNotification(characteristic, false)) {
            val e = Exception("gatt.setCharacteristicNotification() failed")
            EnodeLog.e("${LOG_PREFIX}Failed to disable notifications on characteristic ${characteristic.uuid}")
            callback(e)
            return
        }
        callback(null)
    }

    /**
     * Returns null when the characteristic has no descriptor with this UUID.
     */
    override fun getDescriptor(descriptorUUID: UUID): IBluetoothRemoteGATTDescriptor? {
        return getDescriptorMap()[descriptorUUID]
    }

    override fun getDescriptors(descriptorUUID: UUID): List<IBluetoothRemoteGATTDescriptor> {
        // Yields a list of zero or one element, since the map holds one descriptor per UUID.
        return listOfNotNull(getDescriptor(descriptorUUID))
    }

    override fun readValue(): ByteArray {
        // Returns the value last stored on the characteristic object, empty before any; no read
        // request is sent to the device.
        return characteristic.value ?: ByteArray(0)
    }

    @SuppressLint("MissingPermission")
    private fun processQueueJob(job: WriteCharacteristicJob) {
        // jobInProgress is set before the post, so checkQueue calls made before performWrite runs
        // cannot start another job.
        synchronized(this) {
            jobInProgress = true
            handler.post { performWrite(this, job) }
        }
    }

    /**
     * Queues write jobs back onto the queue
     */
    private fun recycleJob(job: WriteCharacteristicJob, writeAttempt:Boolean = false):Boolean {
        // With writeAttempt false, a setValue failure is retried and uses up valueAttempts; with
        // true, a writeCharacteristic refusal is retried and uses up writeAttempts. Returns false
        // once that counter is 0, and the caller then fails the job.
        if (!writeAttempt && job.valueAttempts > 0) {
            // Because of the delay, the retry is not yet in the queue when the caller's next
            // checkQueue runs.
            handler.postDelayed({ requeueValueJob(this, job) }, 100);
            return true;
        }
        else if(writeAttempt && job.writeAttempts > 0) {
            handler.postDelayed({ requeueWriteJob(this, job) }, 100);
            return true;
        }
        return false;
    }

    override fun uuid(): UUID {
        return this.characteristic.uuid
    }

    companion object {
        private val LOG_PREFIX: String = "[BluetoothRemoteGATTCharacteristic] "
        /**
         * Standard Bluetooth client characteristic configuration descriptor UUID (0x2902); writing
         * its value turns notifications or indications on at the peer.
         */
        private val UUID_DESCRIPTOR_CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /**
         * When performing a Job, the characteristic value is updated first, and then
         * the characteristic itself is written. This can be interrupted at any point by something as simple
         * as BLE interference, and so we attempt to retry these values a number of times before
         * giving up
         */
        private val MAX_ATTEMPTS = 10;

        /**
         * Reads and clears jobWriting, so a write event with no issued job calls no callback.
         */
        private fun onWriteComplete(
            status: Int,
            characteristic: BluetoothGattCharacteristic,
            remoteCharacteristic:BluetoothRemoteGATTCharacteristic
        ) {
            // The issued job's callback learns the outcome here; a failed status is not retried.
            val job = remoteCharacteristic.jobWriting.also { remoteCharacteristic.jobWriting = null }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                EnodeLog.i("${LOG_PREFIX}Successfully wrote to characteristic ${characteristic.uuid}")
                job?.callback(null)
            } else {
                EnodeLog.e("${LOG_PREFIX}Failed to write to characteristic ${characteristic.uuid}," +
                        " status code $status");
                job?.callback(Exception("Failed to write to characteristic, status code $status"))
            }
            // The write has completed, so the next queued job may run
            remoteCharacteristic.jobInProgress = false
            remoteCharacteristic.checkQueue()
        }

        private fun requeueValueJob(remoteCharacteristic:BluetoothRemoteGATTCharacteristic, job:WriteCharacteristicJob) {
            // valueAttempts drops by one while writeAttempts returns to MAX_ATTEMPTS, so each
            // counter limits only failures of its own kind that happen in a row.
            remoteCharacteristic.queue.add(WriteCharacteristicJob(job.callback, job.data, job.valueAttempts-1, MAX_ATTEMPTS));
            remoteCharacteristic.checkQueue();
        }

        private fun requeueWriteJob(remoteCharacteristic:BluetoothRemoteGATTCharacteristic, job:WriteCharacteristicJob) {
            // The reverse of requeueValueJob: writeAttempts drops by one and valueAttempts is
            // reset to MAX_ATTEMPTS.
            remoteCharacteristic.queue.add(WriteCharacteristicJob(job.callback, job.data, MAX_ATTEMPTS, job.writeAttempts-1));
            remoteCharacteristic.checkQueue();
        }

        @SuppressLint("MissingPermission")
        private fun performWrite(remoteCharacteristic: BluetoothRemoteGATTCharacteristic, job:WriteCharacteristicJob) {
            // Set the data to the characteristic
            if (remoteCharacteristic.characteristic.setValue(job.data)) {
                // An exception thrown by the write is not retried: the callback gets that
                // exception and the queue moves on.
                try {
                    // Run the operation...
                    if (remoteCharacteristic.gatt.writeCharacteristic(remoteCharacteristic.characteristic)) {
                        // We successfully sent the write operation to BLE.
                        EnodeLog.i("${LOG_PREFIX}Writing to characteristic ${remoteCharacteristic.characteristic.uuid}" +
                                " on service ${remoteCharacteristic.characteristic.service.uuid}: ${DataHelper.bytesToHex(job.data)}");
                        // The callback fires from onCharacteristicWrite, with the write's status.
                        remoteCharacteristic.jobWriting = job;
                    } else {
                        // Cleared before recycling so that the checkQueue call below can start the
                        // next queued job.
                        remoteCharacteristic.jobInProgress = false;
                        val e = Exception("characteristic.writeCharacteristic() failed");
                        EnodeLog.e("${LOG_PREFIX}Could not write to characteristic uuid ${remoteCharacteristic.characteristic.uuid}" +
                                " on service ${remoteCharacteristic.characteristic.service.uuid}", e)
                        // Starting from 10, a copy is still queued when writeAttempts reaches 0
                        // and fails only on the next refusal, so up to 11 refusals in a row end in
                        // WRITE_TIMED_OUT.
                        if(!remoteCharacteristic.recycleJob(job, true))
                            job.callback(Exception("WRITE_TIMED_OUT"));
                        remoteCharacteristic.checkQueue()
                    }
                } catch (e: Exception) {
                    // Call the given callback function with the current error
                    remoteCharacteristic.jobInProgress = false;
                    EnodeLog.e("${LOG_PREFIX}Could not write to characteristic uuid ${remoteCharacteristic.characteristic.uuid}" +
                            " on service ${remoteCharacteristic.characteristic.service.uuid}", e)
                    job.callback(e)
                    remoteCharacteristic.checkQueue()
                }
            } else {
                remoteCharacteristic.jobInProgress = false;
                val e = Exception("characteristic.setValue() failed");
                EnodeLog.e("${LOG_PREFIX}Could not set value of characteristic uuid ${remoteCharacteristic.characteristic.uuid}" +
                        " on service ${remoteCharacteristic.characteristic.service.uuid}", e)
                // setValue failures draw on valueAttempts in the same way: up to 11 in a row
                // before WRITE_TIMED_OUT, with writeCharacteristic never called for those
                // attempts.
                if (!remoteCharacteristic.recycleJob(job))
                    job.callback(Exception("WRITE_TIMED_OUT"));
                remoteCharacteristic.checkQueue()
            }
        }
    }
}
