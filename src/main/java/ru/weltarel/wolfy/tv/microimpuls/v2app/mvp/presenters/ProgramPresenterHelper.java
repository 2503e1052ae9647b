/*
 * Builds a ProgramPresenter from the service's Application and, once the service is bound, gives
 * it the program module with the presenter as that module's callback, plus the common module.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters;

import android.app.Application;
import android.content.Context;

import ru.weltarel.wolfy.tv.microimpuls.v2.fragments.TvProgramFragment;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.TvService;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModuleCommon;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModuleTvProgram;

public class ProgramPresenterHelper extends PresenterHelper<ServiceModuleTvProgram, TvProgramFragment> {

    public ProgramPresenterHelper(Context context, PresenterConnectedCallback callback) {
        super(context, callback);
    }

    @Override
    protected void bindModelToPresenter(BasePresenter<ServiceModuleTvProgram, TvProgramFragment> presenter,
                                        TvService service) {
        // ProgramPresenter implements ServiceModuleTvProgram.Callback, so the presenter itself
        // receives the module's callbacks.
        presenter.setModel((ServiceModuleTvProgram) service.getProgramModule((ServiceModuleTvProgram.Callback) presenter));
        // Requested with a null callback; the cast to ProgramPresenter relies on
        // instantiatePresenter having built that type.
        ServiceModuleCommon model = service.getCommonModule(null);
        ((ProgramPresenter) presenter).setCommonModel(model);
    }

    @Override
    protected BasePresenter<ServiceModuleTvProgram, TvProgramFragment> instantiatePresenter(TvService service) {
        Application application = service.getApplication();
        return new ProgramPresenter(application);
    }
}
