/*
 * Makes sure portal settings exist for the main screen: when the view is set up and AppVariables
 * holds none, it marks the common module's dialog state as loading and starts the load. When the
 * module reports that settings were updated, initView runs again and repeats the check. The
 * Application is kept only to start that load.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic.presenter;

import android.app.Application;
import android.os.Bundle;

import ru.weltarel.wolfy.tv.microimpuls.futuristic.MainScreenActivity;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.BasePresenter;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModuleCommon;

/**
 * Presenter for {@link MainScreenActivity}
 */
public class MainScreenPresenter extends BasePresenter<ServiceModuleCommon, MainScreenActivity> implements ServiceModuleCommon.Callback {

    private Application application;

    public MainScreenPresenter(Application application) {
        this.application = application;
    }

    @Override
    protected void initView() {
        // load portal settings if they are not available yet
        Bundle portalSettings = AppVariables.getPortalSettings();
        // Only a missing Bundle starts a load; settings already stored are left as they are.
        if (portalSettings == null) {
            loadPortalSettings();
        }
    }

    @Override
    public void updateDialogs() {
        final MainScreenActivity mainActivity = view();
        // The module's dialog state is read only while both model and view are bound; no state
        // currently leads to a dialog here.
        if (model != null && mainActivity != null) {
            switch (model.getDialogState()) {
                default:
                    break;
            }
        }
    }

    @Override
    public void onPortalSettingsUpdated() {
        // Repeats the initView check; once settings are stored, nothing is loaded again.
        initView();
    }

    /**
     * Perform loading of settings
     */
    private void loadPortalSettings() {
        // The dialog state is set only if a model is bound, but the load is started either way.
        if (model != null) {
            model.updateDialogState(ServiceModuleCommon.DialogState.PORTAL_SETTINGS_LOADING);
        }
        AppUtils.loadPortalSettings(application);
    }
}
