/*
 * Runs one of three deferred tasks, chosen by the selector a, on the two objects stored in c and
 * b. Selector 0 hands a Provider to an OptionalProvider once and clears its pending handler.
 * Selector 1 adds a Provider to a LazySet. Any other selector delivers an Event to the
 * EventHandler that is the key of a map entry. The first two branches change their target only
 * while holding the target's own lock.
 */
package com.google.firebase.components;

import chip.devicecontroller.u0;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.inject.Provider;

import java.util.Map;

public final class d_2 implements Runnable {
    public final int a;
    public final Object c;
    public final Object b;

    /**
     * The second argument goes to c and the third to b. run() treats c as the target and b as the
     * payload, so callers must pass the target before the payload.
     */
    public d_2(int i, Object obj, Object obj2) {
        this.a = i;
        this.c = obj;
        this.b = obj2;
    }

    @Override
    public final void run() {
        switch (this.a) {
            case 0:
                OptionalProvider optionalProvider = (OptionalProvider) this.c;
                Provider provider = (Provider) this.b;
                // OptionalProvider.d is held in b until a provider is supplied. Any other value
                // means a provider was already set, so a second run for the same target throws.
                Object obj = OptionalProvider.d;
                if (optionalProvider.b != obj) {
                    throw new IllegalStateException("provide() can be called only once.");
                }
                u0 handler;
                // The handler is taken and cleared and the provider is stored in one locked step.
                // Another thread holding the same lock sees either the old state or the new one,
                // never a mix.
                synchronized (optionalProvider) {
                    handler = optionalProvider.a;
                    optionalProvider.a = null;
                    optionalProvider.b = provider;
                }
                // Null check on the taken handler.
                handler.getClass();
                break;
            case 1:
                LazySet lazySet = (LazySet) this.c;
                Provider provider2 = (Provider) this.b;
                synchronized (lazySet) {
                    // While b is null, the provider itself is queued in a. Once b exists, the
                    // provider's value is fetched with get() and added to b instead.
                    if (lazySet.b == null) {
                        lazySet.a.add(provider2);
                    } else {
                        lazySet.b.add(provider2.get());
                    }
                }
                break;
            // Any selector other than 0 or 1 comes here. Only the entry's key is used, and the
            // entry's value is never read.
            default:
                Map.Entry entry = (Map.Entry) this.c;
                Event event = (Event) this.b;
                ((EventHandler) entry.getKey()).a(event);
                break;
        }
    }
}
