/*
 * A zero-argument factory whose kind code selects one of seven values. These are an input-method
 * leak cleaner, a random integer, a sealed serializer for the request type, three host API
 * accessors, or a fixed constant. Every call computes its value again, and nothing is cached here.
 */
package androidx.activity

import android.view.inputmethod.InputMethodManager
import com.peltelix.sdk.JsonRpcRequest
import io.flutter.plugins.firebase.analytics.FirebaseAnalyticsHostApi
import io.flutter.plugins.firebase.firebaseremoteconfig.FirebaseRemoteConfigHostApi
import io.flutter.plugins.sharedpreferences.SharedPreferencesAsyncApi
import kotlin.random.Random
import kotlinx.serialization.SealedClassSerializer

class l(
    @JvmField val kind: Int,
) : () -> Any? {
    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                // Only a valid cleaner if the hidden InputMethodManager fields exist.
                try {
                    // Each getDeclaredField throws NoSuchFieldException when the platform class
                    // lacks that field, so any single missing field yields the
                    // failed-initialization object. The found fields are made accessible but are
                    // not kept.
                    val servedViewField = InputMethodManager::class.java.getDeclaredField("mServedView")
                    servedViewField.isAccessible = true
                    val nextServedViewField = InputMethodManager::class.java.getDeclaredField("mNextServedView")
                    nextServedViewField.isAccessible = true
                    val hField = InputMethodManager::class.java.getDeclaredField("mH")
                    hField.isAccessible = true
                    return ImmLeaksCleaner.ValidCleaner()
                } catch (unused: NoSuchFieldException) {
                    return ImmLeaksCleaner.FailedInitialization.a
                }
            }
            // nextInt(2147418112) gives 0 to 2147418111. Adding 65536 gives at most 2147483647, so
            // the sum never overflows.
            1 -> {
                // Random value from 65536 up to Int.MAX_VALUE.
                return Random.nextInt(2147418112) + 65536
            }
            2 -> {
                // OAuthRequest is the only subclass registered. The subclass array and the
                // serializer array must line up index by index.
                return SealedClassSerializer(
                    JsonRpcRequest::class,
                    arrayOf(JsonRpcRequest.OAuthRequest::class),
                    arrayOf(JsonRpcRequest.OAuthRequest.`$serializer`.a),
                    emptyArray(),
                )
            }
            3 -> {
                return FirebaseAnalyticsHostApi.u()
            }
            4 -> {
                return FirebaseRemoteConfigHostApi.f()
            }
            5 -> {
                return SharedPreferencesAsyncApi.h()
            }
            else -> {
                return 33554432
            }
        }
    }
}
