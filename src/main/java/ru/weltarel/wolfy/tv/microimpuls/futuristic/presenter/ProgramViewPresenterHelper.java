/*
 * Supplies the two presenter hooks for the programme view. instantiatePresenter makes a
 * ProgramViewPresenter from the service's application. bindModelToPresenter asks the service for
 * the programme module, passing the presenter itself as the module's callback, and sets the
 * returned module as the presenter's model.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic.presenter;

import ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments.ProgramFragment;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.BasePresenter;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.PresenterHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.TvService;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModuleTvProgram;

/**
 * Builds a ProgramViewPresenter for the service's application and wires it to the programme
 * module.
 */
public class ProgramViewPresenterHelper extends PresenterHelper<ServiceModuleTvProgram, ProgramFragment> {

    public ProgramViewPresenterHelper(PresenterConnectedCallback callback) {
        super(callback);
    }

    @Override
    protected void bindModelToPresenter(BasePresenter<ServiceModuleTvProgram, ProgramFragment> presenter, TvService service) {
        // The presenter must implement ServiceModuleTvProgram.Callback, or this cast throws
        // ClassCastException. ProgramViewPresenter from instantiatePresenter is the one expected
        // here, and it is handed to the module as its callback.
        presenter.setModel((ServiceModuleTvProgram) service.getProgramModule((ServiceModuleTvProgram.Callback) presenter));
    }

    @Override
    protected BasePresenter<ServiceModuleTvProgram, ProgramFragment> instantiatePresenter(TvService service) {
        return new ProgramViewPresenter(service.getApplication());
    }
}
