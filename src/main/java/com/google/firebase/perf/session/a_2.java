/*
 * Packs a deferred call into a Runnable. A constructor records a selector and three argument
 * objects, and run() casts those objects to the types the chosen branch expects. Branches 1 to 3
 * wrap a gauge, trace or network metric in a new PerfMetric builder and pass it with the process
 * state to TransportManager.d. Branch 16 passes an event through its registered transport backend
 * and posts the result for further work. The remaining branches forward the three objects to one
 * static helper each. If the selector and the argument types don't match, the error appears as a
 * ClassCastException only when run() executes.
 */
package com.google.firebase.perf.session;

import android.content.Context;
import android.view.View;
import android.webkit.ClientCertRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import chip.devicecontroller.u0;

import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.backends.TransportBackend;
import com.google.android.datatransport.runtime.scheduling.DefaultScheduler;
import com.google.android.gms.common.util.BiConsumer;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;
import com.google.firebase.perf.transport.TransportManager;
import com.google.firebase.perf.v1.ApplicationProcessState;
import com.google.firebase.perf.v1.GaugeMetric;
import com.google.firebase.perf.v1.NetworkRequestMetric;
import com.google.firebase.perf.v1.PerfMetric;
import com.google.firebase.perf.v1.TraceMetric;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.b;
import com.google.firebase.remoteconfig.internal.ConfigContainer;
import com.thingclips.sdk.bluetooth.bddppbd;
import com.thingclips.sdk.bluetooth.qqdqqpd;
import com.thingclips.sdk.hardware.bddqpdp;
import com.thingclips.sdk.home.OooOOO0$OooOOO;
import com.thingclips.sdk.home.OooOOO0$OooOOO0;
import com.thingclips.sdk.home.OooOOO0$Oooo000;
import com.thingclips.sdk.home.Oooo000;
import com.thingclips.sdk.home.bean.ThingListDataBean;
import com.thingclips.sdk.home.bean.ThingLocalDeviceListDataBean;
import com.thingclips.sdk.home.bean.ThingSecondaryListDataBean;
import com.thingclips.sdk.home.o000;
import com.thingclips.sdk.home.oo000o$OooO0o;
import com.thingclips.smart.android.network.Business;
import com.thingclips.smart.android.network.fusion.FusionBusiness;
import com.thingclips.smart.android.network.highway.HighwayBusiness;
import com.thingclips.smart.android.network.http.BusinessResponse;
import com.thingclips.smart.home.sdk.bean.HomeBean;

import io.enode.link.ui.LinkKitWebViewClient;
import io.flutter.plugins.firebase.analytics.FlutterFirebaseAnalyticsPlugin;
import io.flutter.plugins.firebase.core.FlutterFirebaseCorePlugin;
import io.flutter.plugins.firebase.firebaseremoteconfig.FirebaseRemoteConfigPlugin;
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingPlugin;
import io.flutter.plugins.webviewflutter.WebViewClientProxyApi;
import io.sentry.ReplayRecording;
import io.sentry.SentryOptions;
import io.sentry.android.replay.ReplayCache;
import io.sentry.android.replay.screenshot.PixelCopyStrategy;
import io.sentry.android.replay.util.ExecutorsKt;
import io.sentry.android.replay.util.PersistableLinkedList;
import io.sentry.android.replay.viewhierarchy.ViewHierarchyNode;

import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Logger;

import okhttp3.Call;
import okhttp3.Response;

// Runs one of several deferred calls; the field a selects which one.
public final class a_2 implements Runnable {
    /**
     * Selector for run(): values 0 to 28 pick explicit branches, and any other value falls to the
     * default branch.
     */
    public final int a;
    /**
     * The fields b, c and d hold the first, second and third argument in the order each branch
     * casts them. The receiver is not always in b, as in branches 11 and 21.
     */
    public final Object b;
    public final Object c;
    public final Object d;

    /**
     * The selector is the last parameter here. A call that passes the objects in a different order
     * than the branch reads them fails only at run time.
     */
    public a_2(Object obj, Object obj2, Object obj3, int i) {
        this.a = i;
        this.b = obj;
        this.c = obj2;
        this.d = obj3;
    }

    // The u0 argument is not stored.
    public a_2(DefaultScheduler scheduler, TransportContext context, u0 callback, EventInternal event) {
        // This constructor fixes the selector at 16, the scheduling branch, and stores the event
        // in d so run() can cast it to EventInternal there.
        this.a = 16;
        this.b = scheduler;
        this.c = context;
        this.d = event;
    }

    @Override
    public final void run() {
        switch (this.a) {
            case 0:
                SessionManager.b((SessionManager) this.b, (Context) this.c, (PerfSession) this.d);
                return;
            case 1:
                // Branches 1 to 3 follow the same steps and differ only in which PerfMetric setter
                // receives the metric: L for gauges, M for traces and N for network requests.
                TransportManager transportManager = (TransportManager) this.b;
                GaugeMetric gaugeMetric = (GaugeMetric) this.c;
                ApplicationProcessState applicationProcessState = (ApplicationProcessState) this.d;
                PerfMetric.Builder builder = PerfMetric.Q();
                builder.q();
                PerfMetric.L((PerfMetric) builder.b, gaugeMetric);
                transportManager.d(builder, applicationProcessState);
                return;
            case 2:
                TransportManager transportManager2 = (TransportManager) this.b;
                TraceMetric traceMetric = (TraceMetric) this.c;
                ApplicationProcessState applicationProcessState2 = (ApplicationProcessState) this.d;
                PerfMetric.Builder builder2 = PerfMetric.Q();
                builder2.q();
                PerfMetric.M((PerfMetric) builder2.b, traceMetric);
                transportManager2.d(builder2, applicationProcessState2);
                return;
            case 3:
                TransportManager transportManager3 = (TransportManager) this.b;
                NetworkRequestMetric networkRequestMetric = (NetworkRequestMetric) this.c;
                ApplicationProcessState applicationProcessState3 = (ApplicationProcessState) this.d;
                // Only this branch checks the manager with getClass(), so a null manager fails
                // here before a builder is made.
                transportManager3.getClass();
                PerfMetric.Builder builder3 = PerfMetric.Q();
                builder3.q();
                PerfMetric.N((PerfMetric) builder3.b, networkRequestMetric);
                transportManager3.d(builder3, applicationProcessState3);
                return;
            case 4:
                BiConsumer consumer = (BiConsumer) this.b;
                String key = (String) this.c;
                ConfigContainer container = (ConfigContainer) this.d;
                // The key and ConfigContainer are passed on unchanged. Any exception thrown by the
                // consumer leaves run() uncaught.
                consumer.accept(key, container);
                return;
            case 5:
                // Branches 5 to 11 each forward their three objects to one static helper in the
                // device and home SDK classes, in the order b, c, d, except branch 11, which
                // starts with a data bean.
                qqdqqpd.b((qqdqqpd) this.b, (String) this.c, (bddppbd) this.d);
                return;
            case 6:
                bddqpdp.a((bddqpdp) this.b, (String) this.c, (String) this.d);
                return;
            case 7:
                OooOOO0$OooOOO.b((OooOOO0$OooOOO) this.b, (o000) this.c, (HomeBean) this.d);
                return;
            case 8:
                OooOOO0$OooOOO0.b((OooOOO0$OooOOO0) this.b, (o000) this.c, (HomeBean) this.d);
                return;
            case 9:
                OooOOO0$Oooo000.b((OooOOO0$Oooo000) this.b, (o000) this.c, (ThingSecondaryListDataBean) this.d);
                return;
            case 10:
                Oooo000.b((Oooo000) this.b, (ThingSecondaryListDataBean) this.c, (ThingListDataBean) this.d);
                return;
            case 11:
                oo000o$OooO0o.OooO00o((ThingLocalDeviceListDataBean) this.b, (BusinessResponse) this.c, (o000) this.d);
                return;
            case 12:
                // Branches 12 to 15 hand a request task its two further arguments. Branch 12
                // passes two strings, and branches 13 to 15 pass the okhttp Response and Call.
                Business.RequestTask.b((Business.RequestTask) this.b, (String) this.c, (String) this.d);
                return;
            case 13:
                Business.RequestTask.d((Business.RequestTask) this.b, (Response) this.c, (Call) this.d);
                return;
            case 14:
                FusionBusiness.RequestTask.a((FusionBusiness.RequestTask) this.b, (Response) this.c, (Call) this.d);
                return;
            case 15:
                HighwayBusiness.RequestTask.a((HighwayBusiness.RequestTask) this.b, (Response) this.c, (Call) this.d);
                return;
            case 16:
                DefaultScheduler defaultScheduler = (DefaultScheduler) this.b;
                TransportContext transportContext = (TransportContext) this.c;
                EventInternal eventInternal = (EventInternal) this.d;
                Logger logger = DefaultScheduler.f;
                try {
                    // The backend is looked up with transportContext.b(), the same value printed
                    // in the warning when no backend is found.
                    TransportBackend backend = defaultScheduler.c.get(transportContext.b());
                    // An unregistered backend only logs a warning. The event is dropped and
                    // nothing is retried.
                    if (backend == null) {
                        logger.warning("Transport backend '" + transportContext.b() + "' is not registered");
                        return;
                    } else {
                        // The event returned by backend.a, not the original one, goes into a new b
                        // task with trailing argument 2, posted through defaultScheduler.e.
                        EventInternal internal = backend.a(eventInternal);
                        defaultScheduler.e.b(new b(defaultScheduler, transportContext, internal, 2));
                        return;
                    }
                } catch (Exception e) {
                    logger.warning("Error scheduling event " + e.getMessage());
                    return;
                }
            case 17:
                // Branches 17 and 18 call helpers on the link web view client, one with a URL
                // string and an Exception, the other with two strings.
                LinkKitWebViewClient.a((LinkKitWebViewClient) this.b, (String) this.c, (Exception) this.d);
                return;
            case 18:
                LinkKitWebViewClient.d((LinkKitWebViewClient) this.b, (String) this.c, (String) this.d);
                return;
            case 19:
                // Branches 19 to 23 give each Flutter plugin helper a TaskCompletionSource in d.
                // Branch 21 passes a Map first and branch 22 passes a FirebaseApp first, so b is
                // not always the plugin.
                FlutterFirebaseAnalyticsPlugin.d((FlutterFirebaseAnalyticsPlugin) this.b, (String) this.c, (TaskCompletionSource) this.d);
                return;
            case 20:
                FlutterFirebaseCorePlugin.n((FlutterFirebaseCorePlugin) this.b, (FirebaseApp) this.c, (TaskCompletionSource) this.d);
                return;
            case 21:
                FirebaseRemoteConfigPlugin.i((Map) this.b, (FirebaseRemoteConfig) this.c, (TaskCompletionSource) this.d);
                return;
            case 22:
                FirebaseRemoteConfigPlugin.f((FirebaseApp) this.b, (FirebaseRemoteConfigPlugin) this.c, (TaskCompletionSource) this.d);
                return;
            case 23:
                FlutterFirebaseMessagingPlugin.p((FlutterFirebaseMessagingPlugin) this.b, (Map) this.c, (TaskCompletionSource) this.d);
                return;
            case 24:
                // Branches 24 and 25 pass the WebView and either its resource request or its
                // client-certificate request to the proxy client.
                WebViewClientProxyApi.WebViewClientImpl.e((WebViewClientProxyApi.WebViewClientImpl) this.b, (WebView) this.c, (WebResourceRequest) this.d);
                return;
            case 25:
                WebViewClientProxyApi.WebViewClientImpl.s((WebViewClientProxyApi.WebViewClientImpl) this.b, (WebView) this.c, (ClientCertRequest) this.d);
                return;
            case 26:
                // Branches 26 and 27 call the replay pixel-copy helpers, first with a hierarchy
                // node and its View, then with a View and an ArrayList.
                PixelCopyStrategy.a((PixelCopyStrategy) this.b, (ViewHierarchyNode) this.c, (View) this.d);
                return;
            case 27:
                PixelCopyStrategy.c((PixelCopyStrategy) this.b, (View) this.c, (ArrayList) this.d);
                return;
            case 28:
                // The Runnable is passed with the SentryOptions and a String to ExecutorsKt.a and
                // is not run directly here.
                ExecutorsKt.a((Runnable) this.b, (SentryOptions) this.c, (String) this.d);
                return;
            // The default branch handles selector 29 and any value not listed, including negative
            // values, and always treats the objects as a PersistableLinkedList, a ReplayRecording
            // and a ReplayCache.
            default:
                PersistableLinkedList.c((PersistableLinkedList) this.b, (ReplayRecording) this.c, (ReplayCache) this.d);
                return;
        }
    }
}
