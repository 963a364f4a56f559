/*
 * Builds a DefaultHeartBeatController from container lookups: the Context, the result of
 * FirebaseApp.g(), the results of the container's e and f calls for HeartBeatConsumer and
 * UserAgentPublisher, and an Executor fetched with the stored qualifier.
 */
package com.google.firebase.heartbeatinfo;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.firebase.components.Qualified;
import com.google.firebase.platforminfo.UserAgentPublisher;

import java.util.concurrent.Executor;

public final class b implements ComponentFactory {
    /**
     * The qualifier is used only to pick which Executor the controller receives, through
     * componentContainer.d.
     */
    public final Qualified a;

    public b(Qualified qualified) {
        this.a = qualified;
    }

    @Override
    public final Object b(ComponentContainer componentContainer) {
        return new DefaultHeartBeatController((Context) componentContainer.get(Context.class), ((FirebaseApp) componentContainer.get(FirebaseApp.class)).g(), componentContainer.e(HeartBeatConsumer.class), componentContainer.f(UserAgentPublisher.class), (Executor) componentContainer.d(this.a));
    }
}
