package ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules;

import android.support.annotation.Nullable;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.DBHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.ConnectivityStatusChangeEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.OnChannelsAndCategoriesListStateSetsActiveEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.loaders.CategoriesListLoader;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnCategorizedTvCategoriesLoadingError;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnChannelsListLoadedEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnHandledLoginCompleteEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnLoadedCategoriesListEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnLoadedPortalSettingsEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.RequestLoadingCategoriesListEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.RequestLoadingChannelsListEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.RequestLogoutEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.loaders.ChannelsListRequest;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.TvService;

/**
 * Служба общих задач
 *
 */
public class ServiceModuleCommon extends ServiceModule<ServiceModuleCommon.Callback> {
    public enum State {
        INIT,
        LOADING,
        ACTIVE,
        UPDATING,
        DIED
    }

    /**
     * Диалог, который нужно показать
     */
    public enum DialogState {
        NONE,
        PORTAL_SETTINGS_NO_CONNECTION,
        PORTAL_SETTINGS_LOADING,
        MANUAL_RELOAD_CHANNELS_AND_CATEGORIES,
        ACCOUNT_STATUS_OUTDATED,
        ACCOUNT_STATUS_INACTIVE,
        CATEGORIZED_TV_CATEGORIES_LOAD_ERROR
    }

    /**
     * Callback интерфейс для классов, которые хотят управлять поведением модуля
     */
    public interface Callback {
        void updateDialogs();
        void onPortalSettingsUpdated();
    }

    /**
     * These states are static, so they are shared by every instance and outlive the module when it
     * is recreated.
     */
    private static State channelsState = State.INIT;
    private static State categoriesState = State.INIT;
    private DialogState dialogState = DialogState.NONE;
    @Nullable
    private ChannelsListRequest channelsListLoader;
    @Nullable
    private CategoriesListLoader categoriesListLoader;

    /**
     * Создаем общую службу
     * @param service TvService родительский сервис
     */
    public ServiceModuleCommon(TvService service) {
        super(service);
    }


    /**
     * Проверяем статус списка телеканалов и категорий
     * и уведомляем клиентов
     */
    private void notifyIfChannelsAndCategoriesActive() {
        if (getChannelsAndCategoriesStatus() == State.ACTIVE) {
            BusProvider.postDefault(new OnChannelsAndCategoriesListStateSetsActiveEvent());
        }
    }

    /**
     * Запрашиваем перезагрузку списка категорий
     */
    private void requestCategoriesReload() {
        cancelCategoriesLoading();
        BusProvider.postDefault(new RequestLoadingCategoriesListEvent());
    }

    /**
     * Отменяем загрузку списка категорий
     */
    private void cancelCategoriesLoading() {
        if (categoriesListLoader != null) {
            categoriesListLoader.cancel(true);
        }
    }

    /**
     * Запрашиваем перезагрузку списка телеканалов
     */
    private void requestChannelsReload() {
        cancelChannelsLoading();
        BusProvider.postDefault(new RequestLoadingChannelsListEvent());
    }

    /**
     * Отменяем загрузку списка телеканалов
     */
    private void cancelChannelsLoading() {
        if (channelsListLoader != null) {
            channelsListLoader.cancel(true);
        }
    }

    /**
     * Получение статуса списков категорий и каналов
     * @return состояние загрузки
     */
    public State getChannelsAndCategoriesStatus() {
        // Anything short of both lists being ACTIVE, including INIT after a failure, is reported
        // as LOADING.
        return (channelsState == State.ACTIVE && categoriesState == State.ACTIVE) ? State.ACTIVE : State.LOADING;
    }

    /**
     * Возвращает код диалога, который должен быть показан при данном состоянии выполнения.
     * @return код состояния диалога
     */
    public DialogState getDialogState() {
        return dialogState;
    }


    /**
     * Событие, возникшее после неудачной загрузки списка категорий телеканалов
     * @param event событие
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(OnCategorizedTvCategoriesLoadingError event) {
        updateDialogState(DialogState.CATEGORIZED_TV_CATEGORIES_LOAD_ERROR);
    }


    /**
     * Событие, возникшее после загрузки списка телеканалов
     * @param event событие
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(OnChannelsListLoadedEvent event) {
        // Clearing the reference stops later cancel calls from hitting a request that has already
        // finished.
        channelsListLoader = null;

        final Boolean isLoaded = event.getChannelsListLoaded();
        final DBHelper instance = DBHelper.getInstance();
        // A missing database, a failed load and an empty table all lead to the manual reload
        // dialog.
        if (instance == null
                || !isLoaded
                || instance.getChannelsCount() <= 0) {
            channelsState = ServiceModuleCommon.State.INIT;
            updateDialogState(DialogState.MANUAL_RELOAD_CHANNELS_AND_CATEGORIES);
            return;
        }
        channelsState = ServiceModuleCommon.State.ACTIVE;
        notifyIfChannelsAndCategoriesActive();
    }


    /**
     * Событие завершения входа: сбрасываем состояния и перезагружаем списки
     * @param event событие
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(OnHandledLoginCompleteEvent event) {
        // Both states are reset before the reloads, so no stale ACTIVE can fire the combined event
        // early.
        categoriesState = State.INIT;
        channelsState = State.INIT;
        // Each reload cancels a request still running from before the login.
        requestCategoriesReload();
        requestChannelsReload();
    }

    /**
     * Событие, возникшее после загрузки списка категорий
     * @param event событие
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(OnLoadedCategoriesListEvent event) {
        categoriesListLoader = null;

        final Boolean isLoaded = event.getCategoriesListLoaded();
        final DBHelper instance = DBHelper.getInstance();
        if (instance == null
                || !isLoaded
                || instance.getCategoriesCount() <= 0) {
            categoriesState = ServiceModuleCommon.State.INIT;
            updateDialogState(DialogState.MANUAL_RELOAD_CHANNELS_AND_CATEGORIES);
            return;
        }
        // иначе можно продолжать работу в обычном режиме работы
        categoriesState = ServiceModuleCommon.State.ACTIVE;
        notifyIfChannelsAndCategoriesActive();
    }


    /**
     * Событие загрузки настроек портала
     * @param event Событие получения настроек
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(OnLoadedPortalSettingsEvent event) {
        // The dialog is cleared first; only the default branch sets a new dialog.
        updateDialogState(DialogState.NONE);
        // Code 0 means the settings were applied, 1 and 2 clear the settings and request logout,
        // and any other code shows the no-connection dialog.
        switch (event.getPortalSettingsErrorCode()) {
            case 0:
                if (service != null) {
                    AppVariables.setPortalSettings(event.getPortalSettingsBundle());
                }
                if (callback != null) {
                    callback.onPortalSettingsUpdated();
                }
                break;
            case 1:
            case 2:
                if (service != null) {
                    AppVariables.setPortalSettings(null);
                }
                BusProvider.postDefault(new RequestLogoutEvent());
                break;
            default:
                updateDialogState(DialogState.PORTAL_SETTINGS_NO_CONNECTION);
                break;
        }
    }


    /**
     * Запрос на загрузку списка категорий
     * @param event событие запроса
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RequestLoadingCategoriesListEvent event) {
        String url = AppVariables.getCategoriesListUrl();
        categoriesListLoader = new CategoriesListLoader(service);
        categoriesListLoader.executeOnExecutor(AppVariables.getAppExecutor(), url);
    }

    /**
     * Запрос на загрузку списка телеканалов
     * @param event событие запроса
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RequestLoadingChannelsListEvent event) {
        String channelsUri = AppVariables.getChannelsListUrl();

        channelsListLoader = new ChannelsListRequest(service);
        channelsListLoader.executeOnExecutor(AppVariables.getAppExecutor(), channelsUri);
        // categoriesState is not set to LOADING here, so it keeps its previous value until the
        // load result arrives.
        channelsState = State.LOADING;
    }

    /**
     * Изменение состояния сети; не обрабатывается
     * @param connectivityStatusChangeEvent событие изменения состояния сети
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ConnectivityStatusChangeEvent connectivityStatusChangeEvent) {
    }

    /**
     * Обновляем сообщение об ошибке, которое показываем пользователю
     * и уведомляем об этом вызывающий класс.
     * @param messageType код ошибки.
     */
    public void updateDialogState(DialogState messageType) {
        // Callers rely on updateDialogs() to read the new dialog state through getDialogState().
        this.dialogState = messageType;
        if (callback != null) {
            callback.updateDialogs();
        }
    }
}
