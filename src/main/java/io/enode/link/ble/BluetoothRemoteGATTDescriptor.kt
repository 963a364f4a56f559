/*
 * Serialises writes to one remote GATT descriptor: each writeValue call becomes a job on a
 * concurrent queue, and only one job runs at a time, posted to the main looper. A job first stores
 * the bytes on the descriptor, then asks the GATT connection to send them. If either step fails
 * and that step's attempt counter is above zero, the job is re-enqueued after 100 ms; otherwise
 * the callback gets the exception. After each job ends, checkQueue runs again so the next queued
 * write starts.
 */
package io.enode.link.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattDescriptor
import android.os.Handler
import android.os.Looper
import io.enode.link.ble.queue.WriteDescriptorJob
import io.enode.link.util.DataHelper
import io.enode.link.util.EnodeLog
import java.util.Queue
import java.util.concurrent.ConcurrentLinkedQueue

class BluetoothRemoteGATTDescriptor(
    private val gatt: BluetoothGatt,
    private val descriptor: BluetoothGattDescriptor
) : IBluetoothRemoteGATTDescriptor {

    /**
     * Main-looper handler; every write step and every delayed retry runs on the main thread
     * through it.
     */
    private var handler = Handler(Looper.getMainLooper())
    /**
     * True from when a job is posted until its write step ends; while it is set, checkQueue starts
     * nothing, which keeps writes to one at a time.
     */
    private var jobInProgress = false
    private var queue: Queue<WriteDescriptorJob> = ConcurrentLinkedQueue()

    /**
     * Returns the value last stored on the local descriptor object, with no read sent to the
     * peripheral; an unset value yields an empty array.
     */
    override fun readValue(): ByteArray {
        return descriptor.value ?: ByteArray(0)
    }

    @SuppressLint("MissingPermission")
    override fun writeValue(data: ByteArray, callback: (Exception?) -> Unit) {
        // Both attempt counters start at MAX_ATTEMPTS, and the job waits behind any earlier
        // writes.
        queue.add(WriteDescriptorJob(callback, data, MAX_ATTEMPTS, MAX_ATTEMPTS))
        checkQueue()
    }

    @Synchronized
    private fun checkQueue() {
        // Starts a job only when none is running; on an empty queue it just leaves the flag
        // cleared.
        if (jobInProgress) return
        val job = queue.poll()
        if (job == null) {
            jobInProgress = false
            return
        }
        processQueueJob(job)
    }

    @SuppressLint("MissingPermission")
    private fun processQueueJob(job: WriteDescriptorJob) {
        synchronized(this) {
            // Set under the lock before posting, so another checkQueue call that arrives before
            // the post runs cannot start a second job.
            jobInProgress = true
            handler.post { performQueuedWrite(this, job) }
        }
    }

    // Re-enqueues the job after a short delay while attempts of the failed kind remain.
    private fun recycleJob(job: WriteDescriptorJob, write: Boolean = false): Boolean {
        // write selects which counter is checked: false after a setValue failure, true after a
        // writeDescriptor failure. Returns true when a retry was scheduled, so the caller must not
        // report the failure yet. The retry goes to the tail of the queue, behind jobs added
        // meanwhile.
        when {
            job.valueAttempts > 0 && !write -> handler.postDelayed(
                { requeueForValueRetry(this, job) },
                100L
            )

            job.writeAttempts > 0 && write -> handler.postDelayed(
                { requeueForWriteRetry(this, job) },
                100L
            )

            else -> return false
        }
        return true
    }

    companion object {

        /**
         * A step is retried while its counter is above zero, so a step that keeps failing runs 11
         * times, with counters 10, 9, … 0; the callback gets the error on the run at 0.
         */
        private const val MAX_ATTEMPTS: Int = 10

        private const val LOG_PREFIX = "[BluetoothRemoteGATTDescriptor] "

        private fun performQueuedWrite(
            bluetoothRemoteGATTDescriptor: BluetoothRemoteGATTDescriptor,
            job: WriteDescriptorJob
        ) {
            // On a setValue failure the flag is cleared first so the delayed retry's checkQueue
            // can start it. With no retry left, the callback gets the error and the queue moves
            // on.
            if (!bluetoothRemoteGATTDescriptor.descriptor.setValue(job.data)) {
                bluetoothRemoteGATTDescriptor.jobInProgress = false
                val e: Exception = Exception("Descriptor.setValue() failed")
                EnodeLog.e(LOG_PREFIX + "Failed to set value on descriptor", e)
                if (bluetoothRemoteGATTDescriptor.recycleJob(job)) return
                job.callback(e)
                bluetoothRemoteGATTDescriptor.handler.post { runCheckQueue(bluetoothRemoteGATTDescriptor) }
                return
            } else {
                try {
                    // A false return means the write request was not issued; in this branch the
                    // next job is posted whether or not a retry was scheduled.
                    if (!bluetoothRemoteGATTDescriptor.gatt.writeDescriptor(bluetoothRemoteGATTDescriptor.descriptor)) {
                        bluetoothRemoteGATTDescriptor.jobInProgress = false
                        val writeE: Exception = Exception("gatt.writeDescriptor() failed")
                        EnodeLog.e(LOG_PREFIX + "Failed to write data to descriptor", writeE)
                        if (!bluetoothRemoteGATTDescriptor.recycleJob(job, true)) job.callback(writeE)
                        bluetoothRemoteGATTDescriptor.handler.post { runCheckQueue(bluetoothRemoteGATTDescriptor) }
                        return
                    } else {
                        EnodeLog.i(LOG_PREFIX + "Writing to descriptor " + bluetoothRemoteGATTDescriptor.descriptor.uuid + " on characteristic " + bluetoothRemoteGATTDescriptor.descriptor.characteristic.uuid + ": " + DataHelper.bytesToHex(job.data))
                        // Reports success once the write is issued, not when the peripheral
                        // confirms it; the job is then done and the next one may run.
                        bluetoothRemoteGATTDescriptor.jobInProgress = false
                        job.callback(null)
                        bluetoothRemoteGATTDescriptor.handler.post { runCheckQueue(bluetoothRemoteGATTDescriptor) }
                    }
                } catch (e: Exception) {
                    // Any exception thrown by the write call is reported at once, with no retry.
                    bluetoothRemoteGATTDescriptor.jobInProgress = false
                    EnodeLog.e(LOG_PREFIX + "Exception occurred while write data to descriptor", e)
                    job.callback(e)
                    bluetoothRemoteGATTDescriptor.handler.post { runCheckQueue(bluetoothRemoteGATTDescriptor) }
                }
                return
            }
        }

        private fun requeueForWriteRetry(
            bluetoothRemoteGATTDescriptor: BluetoothRemoteGATTDescriptor,
            job: WriteDescriptorJob
        ) {
            // A new job replaces the old one: the write counter drops by one and the setValue
            // counter resets to MAX_ATTEMPTS, so each step gets a fresh budget after the other
            // fails. Example: a job at 10/3 whose write fails comes back as 10/2.
            bluetoothRemoteGATTDescriptor.queue.add(
                WriteDescriptorJob(
                    callback = job.callback, data = job.data, valueAttempts = MAX_ATTEMPTS,
                    writeAttempts = job.writeAttempts - 1
                )
            )
            bluetoothRemoteGATTDescriptor.checkQueue()
        }

        private fun requeueForValueRetry(
            bluetoothRemoteGATTDescriptor: BluetoothRemoteGATTDescriptor,
            job: WriteDescriptorJob
        ) {
            // Mirrors requeueForWriteRetry: the setValue counter drops by one and the write
            // counter resets to MAX_ATTEMPTS.
            bluetoothRemoteGATTDescriptor.queue.add(
                WriteDescriptorJob(
                    callback = job.callback, data = job.data,
                    valueAttempts = job.valueAttempts - 1,
                    writeAttempts = MAX_ATTEMPTS
                )
            )
            bluetoothRemoteGATTDescriptor.checkQueue()
        }

        /**
         * Posted through the handler, so the next job starts on a later main-loop turn, after the
         * current job's callback has returned.
         */
        private fun runCheckQueue(bluetoothRemoteGATTDescriptor: BluetoothRemoteGATTDescriptor) {
            bluetoothRemoteGATTDescriptor.checkQueue()
        }
    }
}
