/*
 * Packs a deferred action into a Runnable. The kind code picks the action, and target and argument
 * are cast to the types that branch expects before they are passed on. Posting one instance to a
 * handler or executor carries both objects to the later call without a separate class for each
 * action. The casts are only checked when run executes, so a kind paired with objects of other
 * types fails there with ClassCastException. c_2 posts kind 0 when it builds an
 * OnBackPressedDispatcher off the main thread on API 33 and above.
 */
package androidx.activity

import android.app.job.JobParameters
import android.content.Context
import android.graphics.Typeface
import android.util.Log
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.strictmode.Violation
import androidx.lifecycle.DispatchQueue
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.FirebaseApp
import com.google.firebase.perf.config.DeviceCacheManager
import com.google.firebase.perf.metrics.AppStartTrace
import com.google.firebase.perf.v1.ApplicationProcessState
import com.google.firebase.perf.v1.TraceMetric
import com.thingclips.sdk.bluetooth.bbqqdbq
import com.thingclips.sdk.bluetooth.dbpdbqb
import com.thingclips.sdk.bluetooth.ddqqbbq
import com.thingclips.sdk.bluetooth.dqbpdqd
import com.thingclips.sdk.hardware.bddqpdp
import com.thingclips.sdk.hardware.`dpdbddb$pdqppqb`
import com.thingclips.sdk.hardware.pppbppp
import com.thingclips.sdk.home.OooOOO0
import com.thingclips.sdk.home.`OooOOO0$OooOOO`
import com.thingclips.sdk.home.`OooOOO0$OooOOO0`
import com.thingclips.sdk.home.OooOo
import com.thingclips.sdk.home.OooOo00
import com.thingclips.sdk.home.Oooo0
import com.thingclips.sdk.home.Oooo000
import com.thingclips.sdk.home.o000
import com.thingclips.sdk.matter.discover.nsd.NsdResolver
import com.thingclips.sdk.matter.nsd.INsdResolveService
import com.thingclips.smart.android.ble.api.BleControllerBean
import com.thingclips.smart.config.ThingAPConfig
import com.thingclips.smart.config.bean.ApResultWifiBean
import com.thingclips.smart.config.optimized.ThingApForTlsPresenter
import com.thingclips.smart.sdk.api.IResultCallback
import com.thingclips.smart.sdk.bean.DeviceBean
import dev.fluttercommunity.plus.connectivity.ConnectivityBroadcastReceiver
import io.flutter.plugin.common.EventChannel
import io.flutter.plugins.firebase.core.FlutterFirebaseCorePlugin
import io.flutter.plugins.firebase.core.FlutterFirebasePluginRegistry
import io.flutter.plugins.firebase.firebaseremoteconfig.FirebaseRemoteConfigPlugin
import io.flutter.plugins.firebase.firebaseremoteconfig.`FirebaseRemoteConfigPlugin$onListen$1`
import io.flutter.plugins.firebase.performance.FlutterFirebasePerformancePlugin
import io.flutter.plugins.webviewflutter.JavaScriptChannel

/**
 * kind selects the branch in run. Any value outside 0 to 28, including negatives, falls to the
 * last branch.
 */
class b(
    @JvmField val kind: Int,
    @JvmField val target: Any?,
    @JvmField val argument: Any?,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val activity = target as ComponentActivity
                val onBackPressedDispatcher = argument as OnBackPressedDispatcher
                // Registers an observer built from the dispatcher and the activity on the
                // activity's lifecycle. c_2 does the same registration inline when it is already
                // on the main thread, so both paths end in the same step.
                activity.lifecycle.a(d_2(0, onBackPressedDispatcher, activity))
                return
            }
            // Delivers the loaded typeface to the font callback's c method.
            1 -> {
                (target as ResourcesCompat.FontCallback).c(argument as Typeface)
                return
            }
            2 -> {
                val dispatchQueue = target as DispatchQueue
                val runnable = argument as Runnable
                // This path always throws.
                throw NullPointerException()
            }
            3 -> {
                val tag = target as String
                val violation = argument as Violation
                // Logs under the strict-mode tag with the fragment tag appended, then rethrows the
                // violation, so the death penalty surfaces as that exception on the thread running
                // this task.
                Log.e("FragmentStrictMode", "Policy violation with PENALTY_DEATH in " + tag, violation)
                throw violation
            }
            4 -> {
                val service = target as JobInfoSchedulerService
                val params = argument as JobParameters
                // Passing false as the reschedule flag reports the job as done, so the scheduler
                // does not retry these parameters.
                service.jobFinished(params, false)
                return
            }
            5 -> {
                val deviceCacheManager = target as DeviceCacheManager
                // Lazily opens the private preferences file. A cache that already holds
                // preferences, or a null context, leaves the field unchanged, so repeated runs
                // open it at most once.
                val context = argument as Context?
                if (deviceCacheManager.a == null && context != null) {
                    deviceCacheManager.a = context.getSharedPreferences("FirebasePerfSharedPrefs", Context.MODE_PRIVATE)
                }
                return
            }
            6 -> {
                val appStartTrace = target as AppStartTrace
                val builder = argument as TraceMetric.Builder
                // Builds the metric from the builder and passes it, with the FOREGROUND_BACKGROUND
                // state, to the c method of the trace's b field.
                appStartTrace.b.c(builder.o() as TraceMetric, ApplicationProcessState.FOREGROUND_BACKGROUND)
                return
            }
            7 -> {
                // Kinds 7 to 22 forward target and argument unchanged to a static method on the
                // target's own class, so their behaviour lives in that class.
                bbqqdbq.a(target as bbqqdbq, argument as ddqqbbq)
                return
            }
            8 -> {
                dbpdbqb.a(target as dbpdbqb, argument as BleControllerBean)
                return
            }
            9 -> {
                dqbpdqd.a(target as dqbpdqd, argument as IResultCallback)
                return
            }
            10 -> {
                bddqpdp.b(target as bddqpdp, argument as List<*>)
                return
            }
            11 -> {
                `dpdbddb$pdqppqb`.c(target as `dpdbddb$pdqppqb`, argument as String)
                return
            }
            12 -> {
                `dpdbddb$pdqppqb`.a(target as `dpdbddb$pdqppqb`, argument as DeviceBean)
                return
            }
            13 -> {
                pppbppp.a(target as pppbppp, argument as String)
                return
            }
            14 -> {
                OooOOO0.a(target as OooOOO0, argument as o000)
                return
            }
            15 -> {
                `OooOOO0$OooOOO`.a(target as `OooOOO0$OooOOO`, argument as o000)
                return
            }
            16 -> {
                `OooOOO0$OooOOO0`.a(target as `OooOOO0$OooOOO0`, argument as o000)
                return
            }
            17 -> {
                OooOo00.a(target as OooOo00, argument as OooOo.OooO0O0_2)
                return
            }
            18 -> {
                Oooo000.a(target as Oooo000, argument as Oooo0.OooO0O0_2)
                return
            }
            19 -> {
                NsdResolver.a(target as NsdResolver, argument as INsdResolveService)
                return
            }
            20 -> {
                ThingAPConfig.e(target as ThingAPConfig, argument as ApResultWifiBean)
                return
            }
            21 -> {
                ThingAPConfig.g(target as ThingAPConfig, argument as IResultCallback)
                return
            }
            22 -> {
                ThingApForTlsPresenter.k(target as ThingApForTlsPresenter, argument as ApResultWifiBean)
                return
            }
            23 -> {
                val connectivityBroadcastReceiver = target as ConnectivityBroadcastReceiver
                val list = argument as ArrayList<*>
                // Passes the list to success on the receiver's b field.
                connectivityBroadcastReceiver.b.success(list)
                return
            }
            24 -> {
                val value = target as String
                // Here the string is the target and the completion source is the argument, the
                // reverse of the order the call takes them in.
                FlutterFirebaseCorePlugin.m(argument as TaskCompletionSource<*>, value)
                return
            }
            25 -> {
                // Kind 25 takes the FirebaseApp as target and the completion source as argument.
                FlutterFirebasePluginRegistry.b(target as FirebaseApp, argument as TaskCompletionSource<*>)
                return
            }
            26 -> {
                FirebaseRemoteConfigPlugin.h(target as FirebaseRemoteConfigPlugin, argument as TaskCompletionSource<*>)
                return
            }
            27 -> {
                // For this kind the target is the event sink itself, not the plugin.
                `FirebaseRemoteConfigPlugin$onListen$1`.a(target as EventChannel.EventSink, argument as ArrayList<*>)
                return
            }
            28 -> {
                FlutterFirebasePerformancePlugin.f(target as FlutterFirebasePerformancePlugin, argument as TaskCompletionSource<*>)
                return
            }
            else -> {
                // Every kind not matched above lands here and needs a JavaScriptChannel target and
                // a String argument.
                JavaScriptChannel.a(target as JavaScriptChannel, argument as String)
                return
            }
        }
    }
}
