/*
 * Collects info and error log lines in a shared in-memory queue and ships them to baseUrl plus
 * /link/logs as one JSON POST. Each log call restarts a five-second delayed flush on a background
 * handler thread, so a burst of lines goes out as a single batch. setLinkState supplies the target
 * URL and credential; while baseUrl is null, flush sends nothing and messages keep piling up. A
 * failed shipment is reported to Sentry, and its messages stay queued for the next flush.
 */
package io.enode.link.util

import android.os.Handler
import android.os.HandlerThread
import io.enode.link.model.LogRequest
import io.sentry.Sentry
import java.io.DataOutputStream
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.concurrent.ConcurrentLinkedQueue
import javax.net.ssl.HttpsURLConnection
import kotlinx.serialization.json.Json

/**
 * @hide
 */

class EnodeLog {
  companion object {
    private const val LOG_PREFIX = "[EnodeLog] "

    private val bgHandlerThread: HandlerThread by lazy {
      HandlerThread("EnodeLog_HandlerThread").apply { start() }
    }

    private val handler by lazy {
      Handler(bgHandlerThread.looper)
    }
    private val queue = ConcurrentLinkedQueue<LogRequest.LogMessage>()
    private var baseUrl: String? = null
    private var linkState: String? = null

    // Restarts the 5 second timer on every new message, so logs are shipped in batches
    private fun debouncedFlush() {
      synchronized(this) {
        // Dropping the pending flush before posting a new one is what makes the delay start over
        // on each message.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({ flush() }, 5000)
      }
    }

    fun e(message: String, throwable: Throwable? = null) {
      val id: String? = if (throwable != null) {
        // The throwable goes to Sentry, and the returned event id rides along with the log line so
        // the two can be matched.
        Sentry.captureException(throwable).toString()
      } else {
        null
      }
      queue.add(
        LogRequest.LogMessage(
          message,
          LogRequest.LogMessage.Level.ERROR,
          System.currentTimeMillis(),
          id
        )
      )
      debouncedFlush()
    }

    fun flush() {
      synchronized(queue) {
        handler.removeCallbacksAndMessages(null)
        // Snapshots every queued message; lines added after this point are not part of this
        // request.
        val request = LogRequest("0.10.0", queue.toMutableList())
        val payload = Json.encodeToString(LogRequest.serializer(), request)
        val data = payload.toByteArray(StandardCharsets.UTF_8)
        baseUrl?.let { url ->
          try {
            var connection = URL(url + "/link/logs").openConnection() as HttpsURLConnection
            connection.requestMethod = "POST"
            connection.connectTimeout = 10000
            connection.setRequestProperty("charset", "utf-8")
            // Must equal the exact byte count, because fixed-length streaming mode below rejects
            // any other body size.
            connection.setRequestProperty("Content-Length", Integer.toString(data.size))
            connection.setRequestProperty("Content-Type", "application/json")
            linkState?.let {
              // The stored link state is sent unchanged as the Basic credential.
              connection.setRequestProperty("Authorization", "Basic $it")
            }
            connection.setFixedLengthStreamingMode(data.size)
            connection.doOutput = true
            var stream = DataOutputStream(connection.outputStream)
            stream.write(data)
            stream.flush()
            // Only 204 counts as success; any other status leaves all snapshotted messages queued
            // for a retry.
            if (connection.responseCode == 204) {
              // Only the shipped messages, at the queue's head, leave it; lines logged meanwhile stay.
              repeat(request.messages.size) { queue.poll() }
            } else {
              Sentry.captureException(Exception("Enode API rejected logs shipment with ${connection.responseCode}"))
            }
            connection.disconnect()
          } catch (e: Exception) {
            // On network or I/O failure the queue is left untouched.
            Sentry.captureException(e)
          }
        }
      }
    }

    fun i(message: String) {
      queue.add(
        LogRequest.LogMessage(
          message,
          LogRequest.LogMessage.Level.INFO,
          System.currentTimeMillis()
        )
      )
      debouncedFlush()
    }

    fun setLinkState(baseUrl: String, state: String) {
      this.baseUrl = baseUrl
      this.linkState = state
    }
  }
}
