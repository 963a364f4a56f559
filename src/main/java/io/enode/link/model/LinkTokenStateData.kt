/*
 * Reads who a link session is for from its link state. Android's Base64 decoder yields bytes,
 * which are read as UTF-8 text. A Json that skips unknown keys then maps that text onto userId and
 * clientId, and either stays null when absent.
 */
package io.enode.link.model

import android.util.Base64
import androidx.annotation.Keep
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Who the link session is for, carried in the link state as Base64 JSON.
 */
@Keep
@Serializable
data class LinkTokenStateData(
    val userId: String? = null,
    val clientId: String? = null
) {
    companion object {
        private val json = Json { ignoreUnknownKeys = true }

        /**
         * Null when the link state is not Base64 JSON of this shape.
         */
        fun fromLinkState(linkState: String): LinkTokenStateData? = try {
            json.decodeFromString(serializer(), String(Base64.decode(linkState, Base64.DEFAULT)))
        } catch (e: Exception) {
            null
        }
    }
}
