package ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules;

import android.support.annotation.Nullable;

import org.greenrobot.eventbus.Subscribe;

import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.DBHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2.loaders.CategorizedTvCategoriesLoader;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnCategorizedTvCategoriesLoadingError;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnLoadedCategorizedTvCategoriesEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnLoadedCategorizedTvChannelsEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.RequestLoadCategorizedTvCategoriesEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.RequestLoadCategorizedTvChannelCategoryEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.loaders.CategorizedTvChannelsRequest;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.TvService;

/**
 * Служба категоризации телеканалов.
 */
public class ServiceModuleCategorizedTv extends ServiceModule<ServiceModuleCategorizedTv.ServiceModuleCategorizedTvCallback> {
    /**
     * Интерфейс обратного вызова модуля
     */
    public interface ServiceModuleCategorizedTvCallback {
        /**
         * Уведомляем о начале загрузки телеканалов указанной категории
         * @param showLoadingCovers признак отображения обложки загрузки
         */
        void onChannelsListLoadingStart(boolean showLoadingCovers);
        /**
         * Уведомляем о завершении загрузки телеканалов указанной категории
         * @param categoryId ID категории
         */
        void onChannelsListLoaded(int categoryId);
        /**
         * Уведомляем о полной загрузке списка категорий
         */
        void onCategoriesListLoaded();
    }

    /**
     * Состояния модуля
     */
    public enum State {
        INIT, //только был создан
        DISCARD, //были запрошены данные, полученные - повреждены или недоступны
        LOADING, //идет загрузка данных
        /**
         * Categories have arrived and channels have not yet.
         */
        CATEGORIES_LIST_LOADED, //был затребован список телеканалов, но он не получен
        /**
         * Channels have arrived and categories have not yet.
         */
        CHANNELS_LIST_LOADED, //был затребован список категорий, но он не получен
        ACTIVE, //телеканалы и категории получены
        UPDATING, //идет перезагрузка данных
        DIED //работа завершена, можно удалять объект
    }

    @Nullable
    private CategorizedTvChannelsRequest channelsLoader = null;

    private State state = State.INIT;
    private int categoryPosition = 0;


    /**
     * Создаем объект модуля
     * @param service родительский сервис
     */
    public ServiceModuleCategorizedTv(TvService service) {
        super(service);
    }



    /**
     * Текущий номер страницы, где показываем каналы
     * @return номер страницы
     */
    public int getCurrentCategoryPosition() {
        return categoryPosition;
    }

    /**
     * Текущее состояние модуля
     * @return состояние
     */
    public State getState() {
        return state;
    }

    @Subscribe
    public void onEvent(OnLoadedCategorizedTvCategoriesEvent event) {
        // The module reaches ACTIVE only when both lists have arrived, whatever order they come
        // in.
        if (event.getCategorizedCategoriesListLoaded()) {
            if (getState() == State.CHANNELS_LIST_LOADED) {
                state = State.ACTIVE;
            } else {
                state = State.CATEGORIES_LIST_LOADED;
            }

            ServiceModuleCategorizedTvCallback callback = getCallback();
            if (callback != null) {
                callback.onCategoriesListLoaded();
            }

            // An empty categories table is treated as an error even if loading reported success.
            if (DBHelper.getInstance(service).getCategorizedTvCategoriesCount() > 0) {
                return;
            }
        }
        // Reached on a failed load or an empty table; ServiceModuleCommon turns this event into an
        // error dialog.
        BusProvider.postDefault(new OnCategorizedTvCategoriesLoadingError());
    }

    /**
     * Событие, возникшее после загрузки списка телеканалов
     * @param event событие
     */
    @Subscribe
    public void onEvent(OnLoadedCategorizedTvChannelsEvent event) {
        if (event.isChannelsListLoaded()) {
            if (getState() == State.CATEGORIES_LIST_LOADED) {
                this.state = State.ACTIVE;
            } else {
                this.state = State.CHANNELS_LIST_LOADED;
            }
        } else {
            // A failed channel load discards the state even when categories had already loaded.
            this.state = State.DISCARD;
        }

        if (callback != null) {
            callback.onChannelsListLoaded(event.getCategoryId());
        }
    }


    /**
     * Запрос на загрузку всех категорий телеканалов
     * @param event событие
     */
    @Subscribe
    public void onEvent(RequestLoadCategorizedTvCategoriesEvent event) {
        // Categories are reloaded while an already loaded channels list is kept, so the state does
        // not fall back to LOADING.
        if (getState() == State.ACTIVE || getState() == State.CHANNELS_LIST_LOADED) {
            this.state = State.CHANNELS_LIST_LOADED;
        } else {
            this.state = State.LOADING;
        }

        String categoriesUrl = AppVariables.getProgramCategoryListUrl();
        new CategorizedTvCategoriesLoader(service)
            .executeOnExecutor(AppVariables.getAppExecutor(), categoriesUrl);
    }

    /**
     * Запрос на загрузку каналов указанной категории
     * @param event событие
     */
    @Subscribe
    public void onEvent(RequestLoadCategorizedTvChannelCategoryEvent event) {
        if (this.getState() == State.ACTIVE || this.getState() == State.CATEGORIES_LIST_LOADED) {
            this.state = State.CATEGORIES_LIST_LOADED;
        } else {
            this.state = State.LOADING;
        }

        final int categoryId = event.getCategoryId();
        // Every category id, including -1, starts a request.
        final String channelsUrl = AppVariables.getProgramCategoryChannelsListUrl();
        if (channelsLoader != null) {
            // Cancelling the previous request stops it from delivering an outdated category
            // after the new one.
            channelsLoader.cancel(true);
        }
        channelsLoader = new CategorizedTvChannelsRequest(this.service, categoryId);
        channelsLoader.executeOnExecutor(AppVariables.getAppExecutor(), channelsUrl);
        if (callback != null) {
            callback.onChannelsListLoadingStart(event.isShowLoadingAnim());
        }
    }

    /**
     * Устанавливаем номер текущей подкатегории
     * @param position номер страницы
     */
    public void setCurrentCategoryPosition(int position) {
        this.categoryPosition = position;
    }

}
