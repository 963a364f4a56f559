package io.enode.link.model

import androidx.annotation.Keep
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * Remote logging payload.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
@Keep
data class LogRequest(
    val version: String,
    val messages: List<LogMessage>,
    /** Defaults to `"android"`; always written, even when left at the default. */
    @EncodeDefault
    val platform: String = "android",
) {
    @Serializable
    @Keep
    data class LogMessage(
        val msg: String,
        val level: Level,
        /** Unix epoch milliseconds. */
        val timestampMs: Long,
        val sentryId: String? = null,
    ) {
        /**
         * Serialized by constant name, so renaming a level changes the payload.
         */
        enum class Level { INFO, ERROR }
    }
}
