/*
 * Presents the main screen. It applies portal settings, starting their load when absent and
 * setting the navigation logo when present. It turns account status and other bus events into
 * dialog states or view actions, and resets the screen on logout. The common module calls back
 * through updateDialogs, which maps its dialog state onto the view's dialogs, and through
 * onPortalSettingsUpdated, which rebuilds the tabs and reapplies the settings. The handlers here
 * set no threadMode, so EventBus runs them on the thread that posts the event.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters;

import android.app.Application;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import org.greenrobot.eventbus.Subscribe;

import ru.weltarel.wolfy.tv.appcore.utils.SentryLogger;
import ru.weltarel.wolfy.tv.microimpuls.activities.mainActivity.MainActivity;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.DBHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.AccountStatusReceivedEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.OnCallChannelContextMenuEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.requests.LogOutRequest;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnPlayActionStartEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.RequestLogoutEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModuleCommon;

/**
 * Presenter for main screen of the app
 */
public class MainActivityPresenter extends BasePresenter<ServiceModuleCommon, MainActivity> implements ServiceModuleCommon.Callback {
    private final Application application;
    /**
     * Taken from the application context; read only by getPortalSettings.
     */
    private final AppVariables appVariables;

    public MainActivityPresenter(Application application, AppVariables appVariables) {
        this.application = application;
        this.appVariables = appVariables;
    }

    private void showPopUpMessage() {
        final MainActivity view = view();
        // A pop-up is not shown while any other dialog state is active, and it is only tried from
        // account status events.
        if (view != null && model != null && model.getDialogState() == ServiceModuleCommon.DialogState.NONE) {
            final DBHelper dbHelper = DBHelper.getInstance(application);
            String[] data = dbHelper.getLastPopUpMessage();
            // data[0] is required, and an empty second field is passed as null: for example {"a",
            // ""} gives showWebDialog("a", null, listener).
            if (data != null) {
                if (!TextUtils.isEmpty(data[0])) {
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The stored message is deleted only on a click, not when the dialog
                            // is shown.
                            dbHelper.deleteLastPopUpMessage();
                        }
                    };
                    if (!TextUtils.isEmpty(data[1])) {
                        view.showWebDialog(data[0], data[1], listener);
                    } else view.showWebDialog(data[0], null, listener);
                }
            }
        }
    }

    public Bundle getPortalSettings() {
        return appVariables.getPortalSettings();
    }

    @Override
    protected void initView() {
        // Without settings a load is started, and the logo is applied later, when
        // onPortalSettingsUpdated calls back into this method.
        Bundle portalSettings = AppVariables.getPortalSettings();
        if (portalSettings == null) {
            loadPortalSettings();
        } else {
            String logoUrl = portalSettings.getString("client_logo_url");
            // A null or empty client_logo_url leaves the navigation logo as it is.
            if (logoUrl != null && !"".equals(logoUrl)) {
                MainActivity view = view();
                if (view != null) view.setNavButtonsLogo(logoUrl);
            }
        }
    }

    /**
     * The wait dialog state needs a model, but the load itself starts even without one.
     */
    public void loadPortalSettings() {
        if (model != null) {
            model.updateDialogState(ServiceModuleCommon.DialogState.PORTAL_SETTINGS_LOADING);
        }
        AppUtils.loadPortalSettings(application);
    }

    @Subscribe
    public void onEvent(AccountStatusReceivedEvent event) {
        // Status 1 and 2 map to the outdated and inactive account dialogs; 0 and every other value
        // try the pop-up message instead.
        switch (event.getStatus()) {
            case 1:
                if (model != null) {
                    model.updateDialogState(ServiceModuleCommon.DialogState.ACCOUNT_STATUS_OUTDATED);
                }
                break;
            case 2:
                if (model != null) {
                    model.updateDialogState(ServiceModuleCommon.DialogState.ACCOUNT_STATUS_INACTIVE);
                }
                break;
            case 0:
            default:
                showPopUpMessage();
                break;
        }
    }

    @Subscribe
    public void onEvent(OnCallChannelContextMenuEvent event) {
        MainActivity view = view();
        if (view != null) view.showChannelContextMenu(event.getChannelId());
    }

    @Subscribe
    public void onEvent(OnPlayActionStartEvent event) {
        // Only logs the channel id; no view or model change follows.
        SentryLogger.debugCapture("start play channel id " + event.getChannelId());
    }

    @Subscribe
    public void onEvent(RequestLogoutEvent event) {
        // Only a log out ends the session on the server; an exit keeps it. The logout request runs
        // on the app executor and is not awaited; the UI resets at once.
        if (event.isNeedApiLogoutRequest()) {
            new LogOutRequest(application).executeOnExecutor(AppVariables.getAppExecutor(), AppVariables.getLogoutUrl());
        }
        if (model != null) {
            model.updateDialogState(ServiceModuleCommon.DialogState.NONE);
        }
        MainActivity view = view();
        if (view != null) {
            view.setLogoShown(false);
            view.handleBackPressed();
        }
    }

    /**
     * If settings are still missing at this point, initView starts another load.
     */
    @Override
    public void onPortalSettingsUpdated() {
        MainActivity view = view();
        if (view != null) {
            view.setupTabs();
        }
        initView();
    }

    @Override
    public void updateDialogs() {
        MainActivity view = view();
        if (model != null && view != null) {
            // Dialog states without a case here leave the current dialog untouched.
            switch (model.getDialogState()) {
                case NONE:
                    view.dismissDialog();
                    break;
                case PORTAL_SETTINGS_NO_CONNECTION:
                    view.showNoConnectionDialog();
                    break;
                case PORTAL_SETTINGS_LOADING:
                    view.showPortalSettingsWaitDialog();
                    break;
                case ACCOUNT_STATUS_OUTDATED:
                    view.showAuthKeyOutdatedDialog();
                    break;
                case ACCOUNT_STATUS_INACTIVE:
                    view.showAccountInactiveDialog();
                    break;
                case CATEGORIZED_TV_CATEGORIES_LOAD_ERROR:
                    view.showCategorizedTvRetryDialog();
                    break;
                case MANUAL_RELOAD_CHANNELS_AND_CATEGORIES:
                    view.showChannelsAndCategoriesRetryDialog();
                    break;
                default:
                    break;
            }
        }
    }
}
