/*
 * Connects a ChannelsPresenter to the TvService's common module. instantiatePresenter builds the
 * presenter from the service's Application. bindModelToPresenter fetches the common module with a
 * null callback argument rather than the presenter and passes it to setModel. Unlike the
 * categorized helper, its constructor takes only the connected callback and no context.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters;

import android.app.Application;

import ru.weltarel.wolfy.tv.microimpuls.mvp.channels.ChannelsPresenter;
import ru.weltarel.wolfy.tv.microimpuls.mvp.views.CategorizedChannelsListViewContent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.TvService;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModuleCommon;

public class ChannelsPresenterHelper extends PresenterHelper<ServiceModuleCommon, CategorizedChannelsListViewContent> {

    public ChannelsPresenterHelper(PresenterHelper.PresenterConnectedCallback presenterConnectedCallback) {
        super(presenterConnectedCallback);
    }

    @Override
    protected void bindModelToPresenter(BasePresenter<ServiceModuleCommon, CategorizedChannelsListViewContent> presenter, TvService service) {
        ServiceModuleCommon commonModule
                = service.getCommonModule(null);
        presenter.setModel(commonModule);
    }

    @Override
    protected BasePresenter<ServiceModuleCommon, CategorizedChannelsListViewContent> instantiatePresenter(TvService service) {
        Application application = service.getApplication();
        return new ChannelsPresenter(application);
    }
}
