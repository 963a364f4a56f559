/*
 * A Runnable with three actions chosen by kind, each on one target. It either runs a stored report
 * runnable once, calls ComponentDialog.a, or fires the fully drawn reporter's callback under its
 * lock.
 */
package androidx.activity

class h_2(
    @JvmField val kind: Int,
    @JvmField val target: Any?,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val executor = target as ComponentActivity.ReportFullyDrawnExecutorImpl
                val runnable = executor.b
                if (runnable != null) {
                    runnable.run()
                    // Clearing the field after running makes any later run of this task a no-op.
                    executor.b = null
                }
                return
            }
            1 -> {
                ComponentDialog.a(target as ComponentDialog)
                return
            }
            else -> {
                val reporter = target as FullyDrawnReporter
                // Checking d and invoking b and a while holding the lock on c keeps them from
                // interleaving with other code that locks c. When d is already true, both calls
                // are skipped.
                synchronized(reporter.c) {
                    if (!reporter.d) {
                        reporter.b.invoke()
                        reporter.a()
                    }
                }
                return
            }
        }
    }
}
