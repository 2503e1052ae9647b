/*
 * Supplies the two steps that the PresenterHelper base needs for the main screen. It creates a
 * MainScreenPresenter on the service's application, then hands the presenter the service's common
 * module, with the presenter as that module's callback.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic.presenter;

import android.content.Context;

import ru.weltarel.wolfy.tv.microimpuls.futuristic.MainScreenActivity;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.BasePresenter;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.PresenterHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.TvService;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModuleCommon;

/**
 * Builds a MainScreenPresenter for the service's application and wires it to the common module.
 */
public class MainScreenPresenterHelper extends PresenterHelper<ServiceModuleCommon, MainScreenActivity> {

    public MainScreenPresenterHelper(Context context, PresenterConnectedCallback callback) {
        super(context, callback);
    }

    @Override
    protected void bindModelToPresenter(BasePresenter<ServiceModuleCommon, MainScreenActivity> presenter, TvService service) {
        // The cast requires the presenter to implement ServiceModuleCommon.Callback; otherwise it
        // throws ClassCastException.
        presenter.setModel(service.getCommonModule((ServiceModuleCommon.Callback) presenter));
    }

    @Override
    protected BasePresenter<ServiceModuleCommon, MainScreenActivity> instantiatePresenter(TvService service) {
        // Built on the application, not on an activity.
        return new MainScreenPresenter(service.getApplication());
    }
}
