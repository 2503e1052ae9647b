package ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules;

import android.support.annotation.Nullable;

import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.TvService;

/**
 * Module of the background service.
 */
public abstract class ServiceModule<CallbackType>{
    protected final TvService service;
    @Nullable
    protected CallbackType callback;

    /**
     * Initializes service module with a service reference
     * @param service TvService to use at module initialization (non-null)
     */
    public ServiceModule (TvService service) {
        if (service == null) {
            throw new IllegalStateException("Service can not be null");
        }
        this.service = service;
        // Every module subscribes to the bus as soon as it is built, so it receives events even
        // before a callback is set.
        BusProvider.register(this);
    }

    @Nullable protected CallbackType getCallback() { return callback; }

    @Override
    protected void finalize() throws Throwable {
        // The module is unsubscribed only when it is finalized. While the bus holds it, the object
        // may stay reachable, so weakly held modules can keep receiving events.
        BusProvider.unregister(this);
        super.finalize();
    }

    public void setCallback(@Nullable CallbackType callback) {
        this.callback = callback;
    }
}
