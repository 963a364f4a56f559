/*
 * A zero-argument function object whose kind code picks one of five factories or actions on a
 * single activity. Results come back as Any?, so callers cast them, and kind 0 returns Unit. The
 * last branch builds the back-press dispatcher and, on API 33 and above, arranges for it to be
 * registered with the lifecycle on the main thread.
 */
package androidx.activity

import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.navigationevent.DirectNavigationEventInput

class c_2(
    @JvmField val activity: ComponentActivity,
    @JvmField val kind: Int,
) : () -> Any? {
    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                activity.reportFullyDrawn()
                return Unit
            }
            1 -> {
                return ComponentActivity.c(activity)
            }
            2 -> {
                val navigationEventInput = DirectNavigationEventInput()
                activity.navigationEventDispatcher.a(navigationEventInput)
                return navigationEventInput
            }
            3 -> {
                // Extras are null when the activity has no intent or the intent carries none, and
                // the factory then receives null.
                val extras = activity.intent?.extras
                return SavedStateViewModelFactory(activity.application, activity, extras)
            }
            else -> {
                val onBackPressedDispatcher = OnBackPressedDispatcher(a_2(activity, 1))
                if (Build.VERSION.SDK_INT >= 33) {
                    // Lifecycle registration must run on the main thread. From any other thread
                    // the step is posted as b kind 0, which performs the same d_2 registration
                    // later, and the dispatcher is returned before that posted step runs.
                    if (Looper.myLooper() != Looper.getMainLooper()) {
                        Handler(Looper.getMainLooper()).post(b(0, activity, onBackPressedDispatcher))
                    } else {
                        activity.lifecycle.a(
                            d_2(0, onBackPressedDispatcher, activity)
                        )
                    }
                }
                return onBackPressedDispatcher
            }
        }
    }
}
