/*
 * Runs in the background and hands out the modules that do the loading, each tied to this service.
 * Clients use ServiceClient, which first starts the service and then binds to it, and get this
 * instance back through the in-process LocalBinder. The common module is held strongly and created
 * in the constructor. The login, categorized TV and programme modules sit behind weak references
 * and are rebuilt after collection. Every start command reloads the channel icon cache flag from
 * the default preferences.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.MainThread;
import android.support.annotation.Nullable;

import java.lang.ref.WeakReference;

import ru.weltarel.wolfy.tv.microimpuls.R;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.model.ImpulsAppContext;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModule;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModuleCategorizedTv;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModuleCommon;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModuleLogin;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModuleTvProgram;

/**
 * Фоновый сервис приложения.
 * Модули входа, категоризированного ТВ и телепрограммы хранятся по слабым ссылкам
 * и создаются заново, если были собраны сборщиком мусора.
 */
public class TvService extends Service {

    /**
     * Режим клиента для подключения и управления сервисом
     */
    public static class ServiceClient {
        final ConnectionCallback callback;
        final Context context;
        /**
         * True only while a bind call has succeeded and disconnect has not run; connection events
         * are ignored while it is false.
         */
        boolean connected = false;
        final ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // If disconnect() already cleared the flag, a late connection is dropped instead
                // of reaching the callback.
                if (connected) {
                    TvService tvService = TvService.getService(service);
                    // getService returns null only for a null binder, and a binder of another type
                    // fails at its cast.
                    if (tvService == null) {
                        return;
                    }
                    callback.onConnected(tvService);
                }
            }
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Clearing the flag here lets connect() be called again without throwing.
                connected = false;
                callback.onDisconnected();
            }
        };

        @MainThread
        public interface ConnectionCallback {
            void onConnected(TvService service);
            void onDisconnected();
        }

        public ServiceClient(Context context, ConnectionCallback callback) {
            if (context == null || callback == null) {
                throw new IllegalArgumentException("Context and callback can't be null");
            }
            // Binding goes through the application context, so the client does not keep the passed
            // context itself.
            this.context = context.getApplicationContext();
            this.callback = callback;
        }

        static Intent createServiceIntent(Context context) {
            return new Intent(context, TvService.class);
        }

        private static void startTvService(Context context) {
            context.startService(createServiceIntent(context));
        }
        public static void stopService(Context context) {
            context.stopService(createServiceIntent(context));
        }


        /**
         * Соединение с сервисом. Не требует явного запуска.
         */
        @MainThread
        public void connect() {
            if (connected) {
                throw new IllegalStateException("already connected");
            }
            // Starting before binding keeps the service running after unbind, until stopService is
            // called, and runs onStartCommand to refresh the cache flag.
            startTvService(context);
            // A false result from bindService leaves the client unconnected, so connect() can
            // simply be retried.
            connected = context.bindService(createServiceIntent(context), connection, BIND_AUTO_CREATE);
        }
        @MainThread
        public void disconnect() {
            if (connected) {
                connected = false;
                context.unbindService(connection);
                // unbindService does not call onServiceDisconnected, so the callback is told here.
                callback.onDisconnected();
            }
        }

        @MainThread
        public boolean isConnected() {
            return connected;
        }
    }

    //region constructor & initializers

    private ServiceModuleCommon commonModule;
    /**
     * Weak references let these modules be collected when no caller holds them; each getter checks
     * for this.
     */
    private WeakReference<ServiceModuleLogin> loginModule;
    private WeakReference<ServiceModuleCategorizedTv> categorizedModule;
    private WeakReference<ServiceModuleTvProgram> programModule;

    public TvService() {
        super();
        // Creating the module here also registers it on the event bus through the ServiceModule
        // constructor.
        commonModule = new ServiceModuleCommon(this);
    }


    /**
     * Loads user preference for use cache
     * and passes this flag to the AppVariables context.
     */
    private void updateChannelIconsCacheSetting() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The flag defaults to true when the user has never set the preference.
        AppVariables.setChannelsIconsCacheEnabled(preferences.getBoolean(getString(R.string.preferenceKeyUseChannelIconsCache), true));
    }
    //endregion



    //region getters

    public AppVariables getAppVariables() {
        // The cast requires the application class to be ImpulsAppContext; any other class throws
        // ClassCastException.
        return ((ImpulsAppContext) getApplication()).getAppVariables();
    }

    public ServiceModule getCategorizedModule(ServiceModuleCategorizedTv.ServiceModuleCategorizedTvCallback callback) {
        // Covers both a module never built and one already collected.
        if (categorizedModule == null || categorizedModule.get() == null) {
            categorizedModule = new WeakReference<ServiceModuleCategorizedTv>(new ServiceModuleCategorizedTv(this));
        }
        // The local variable keeps a strong reference, so the module cannot be collected between
        // here and the return.
        ServiceModuleCategorizedTv module = categorizedModule.get();
        // Each call replaces the callback, even with null, so only the latest caller is notified.
        module.setCallback(callback);
        return module;
    }


    public ServiceModuleCommon getCommonModule(@Nullable ServiceModuleCommon.Callback callback) {
        if (commonModule == null) {
            commonModule = new ServiceModuleCommon(this);
        }
        // Unlike the other getters, a null callback keeps the one already set.
        if (callback != null) {
            commonModule.setCallback(callback);
        }
        return commonModule;
    }

    public ServiceModuleLogin getLoginModule(ServiceModuleLogin.ServiceModuleLoginCallback callback, Class<?> loginClass) {
        if (loginModule == null || loginModule.get() == null) {
            // loginClass is used only when a new module is built; later calls with another class
            // reuse the existing module.
            loginModule = new WeakReference<>(new ServiceModuleLogin(this, loginClass));
        }
        ServiceModuleLogin module = loginModule.get();
        module.setCallback(callback);
        return module;
    }

    public ServiceModule getProgramModule(ServiceModuleTvProgram.Callback callback) {
        if (programModule == null || programModule.get() == null) {
            programModule = new WeakReference<>(new ServiceModuleTvProgram(this));
        }
        ServiceModuleTvProgram module = programModule.get();
        module.setCallback(callback);
        return module;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Every bind receives the same binder, which leads to this instance.
        return binder;
    }

    public static @Nullable TvService getService(IBinder binder) {
        // Casting to LocalBinder only works for a binder from this process; any other binder
        // throws ClassCastException.
        LocalBinder localBinder = (LocalBinder) binder;
        return localBinder != null? localBinder.getTvService() : null;
    }

    private final IBinder binder = new LocalBinder();
    @SuppressWarnings("WeakerAccess")
    private class LocalBinder extends Binder {
        TvService getTvService() {
            return TvService.this;
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // при нехватке памяти отпускаем активный модуль входа
        if (loginModule != null) {
            ServiceModuleLogin module = loginModule.get();
            if (module != null && module.getState() == ServiceModuleLogin.State.ACTIVE) {
                // Dropping the only reference lets the module be collected, and the next
                // getLoginModule call builds a new one. System.gc is only a request.
                loginModule = null;
                System.gc();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        updateChannelIconsCacheSetting();
        // START_STICKY asks the system to restart the service after it is killed, possibly with a
        // null intent, which this method never reads.
        return START_STICKY;
    }

    /**
     * Stops the service.
     */
    public void stopService() {
        // stopSelf takes effect only once no clients remain bound.
        stopSelf();
    }
    //endregion
}
