/*
 * Event holding a context only through a weak reference, so the event does not keep it alive;
 * getContext returns null once it is collected.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.events;

import android.content.Context;
import android.support.annotation.Nullable;

import java.lang.ref.WeakReference;

public class RequestAccountDataCheck {
    private final WeakReference<Context> contextRef;

    public RequestAccountDataCheck(final Context ctx) {
        contextRef = new WeakReference<>(ctx);
    }

    @Nullable
    public Context getContext() {
        return contextRef.get();
    }
}
