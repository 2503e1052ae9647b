/*
 * Keeps one TvService connection per activity and passes its connect and disconnect notifications
 * on to callbacks that other components add or remove by posting subscribe and unsubscribe events
 * on the event bus. onActivityStart creates the ServiceClient once, wired to serviceCallback, and
 * connects it; onActivityStop disconnects it. The helper is registered on the bus from start or
 * resume until pause, so bus requests only arrive in that window. The service field is the shared
 * state: it is set while connected, which lets late subscribers get onConnected at once and lets
 * removed ones get onDisconnected.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.activities;

import android.content.Context;
import android.support.annotation.MainThread;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.SubscribeToActivityHelperRequestEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.UnsubscribeFromActivityHelperRequestEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.TvService;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.TvService.ServiceClient;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.TvService.ServiceClient.ConnectionCallback;

/** Хелпер для работы с {@link TvService}. Используется в активити */
public class ActivityTvHelper {
    /**
     * Set only between serviceCallback.onConnected and onDisconnected; addCallback and
     * unregisterPresenterHelper check it to decide whether to notify a callback at once.
     */
    private TvService service;
    private ServiceClient serviceClient;
    /**
     * Holds each callback at most once, because addCallback checks indexOf (equals) before adding.
     */
    private ArrayList<ConnectionCallback> callbacks = new ArrayList<>();

    @MainThread
    public void onActivityStart(Context context) {
        if (serviceClient == null) {
            serviceClient = new ServiceClient(context, serviceCallback);
        }
        if (!serviceClient.isConnected())
            serviceClient.connect();

        // registerIfNotExists lets both start and resume register without registering twice.
        BusProvider.registerIfNotExists(this);
    }

    @MainThread
    public void onActivityStop() {
        // Requires onActivityStart to have run first, since serviceClient is only created there.
        serviceClient.disconnect();
    }

    @MainThread
    private void addCallback(ConnectionCallback callback) {
        if (callback == null)
            throw new IllegalArgumentException("callback can't be null");
        if (callbacks.indexOf(callback) < 0) {
            callbacks.add(callback);
        }
        // A repeated subscription is not added again but, when connected, still receives
        // onConnected again.
        if (service != null) {
            // сервис уже подключён, поэтому сразу вызываем только этот колбэк
            callback.onConnected(service);
        }
    }

    @MainThread
    public void unregisterPresenterHelper(ConnectionCallback callback) {
        // Only when connected is the callback told it is disconnected before removal; otherwise it
        // is removed silently.
        if (service != null)
            callback.onDisconnected();
        callbacks.remove(callback);
    }

    private ConnectionCallback serviceCallback = new ConnectionCallback() {
        @Override
        public void onConnected(TvService tvService) {
            // Set before notifying so callbacks added during delivery get onConnected right away.
            // A copy is walked, since a callback may subscribe or unsubscribe another meanwhile.
            service = tvService;
            for (ConnectionCallback cb : new ArrayList<>(callbacks)) {
                cb.onConnected(service);
            }
        }

        @Override
        public void onDisconnected() {
            service = null;
            for (ConnectionCallback cb : new ArrayList<>(callbacks)) {
                cb.onDisconnected();
            }
        }
    };

    public void onActivityResume() {
        BusProvider.registerIfNotExists(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SubscribeToActivityHelperRequestEvent event) {
        addCallback(event.getCallback());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(UnsubscribeFromActivityHelperRequestEvent event) {
        unregisterPresenterHelper(event.getCallback());
    }

    public void onActivityPause() {
        // отписываемся от шины. При resume или start подпишемся обратно
        BusProvider.unregister(this);
    }

    @Deprecated
    public void onActivityCreate() {
        // do nothing
    }

    @Deprecated
    public void onActivityDestroy() {
        // do nothing
    }
}
