/*
 * A lifecycle observer for a ComponentActivity, with two behaviours chosen by kind. Kind 0 cancels
 * pending input events on stop, and any other kind forwards every event to ComponentActivity.d.
 */
package androidx.activity

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class e_2(
    @JvmField val activity: ComponentActivity,
    @JvmField val kind: Int,
) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (kind != 0) {
            ComponentActivity.d(activity, source, event)
            return
        }
        // Only ON_STOP acts. peekDecorView returns null when no decor view exists yet, and either
        // null check then skips the cancel.
        if (event == Lifecycle.Event.ON_STOP) {
            val window = activity.window
            if (window != null) {
                val decorView = window.peekDecorView()
                if (decorView != null) {
                    decorView.cancelPendingInputEvents()
                }
            }
        }
    }
}
