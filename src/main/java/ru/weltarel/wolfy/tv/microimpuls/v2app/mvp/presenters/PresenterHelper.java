/*
 * Connects a presenter, its model from TvService and its view across the view's lifecycle and the
 * service connection, in whichever order they arrive. When the service is connected, onResume
 * binds the view at once; otherwise it parks weak references to the view and saved state until
 * onConnected binds them. onPause and onDisconnected unbind the view, and onDisconnected parks it
 * for the next connection. The presenter outlives these steps: it is created or taken from
 * PresenterCache, stored back by onSaveInstanceState, and subclasses supply how it is built and
 * which model it gets.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.ref.WeakReference;

import ru.weltarel.wolfy.tv.microimpuls.mvp.PresenterCache;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.SubscribeToActivityHelperRequestEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.UnsubscribeFromActivityHelperRequestEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.TvService;

/**
 * Base presenter helper to handle rotation and android lifecycle, as well as setting all dependencies to presenter as soon as they become available
 * @param <Model> Target model
 * @param <ViewType> Target view
 */
public abstract class PresenterHelper<Model, ViewType> implements TvService.ServiceClient.ConnectionCallback {
    /**
     * Non-null only between onConnected and onDisconnected; onResume attaches at once only while
     * it is set.
     */
    private TvService service;
    @Nullable
    private BasePresenter<Model, ViewType> presenter;
    /**
     * Weak, so a parked view can be collected; if it is, the next connection binds only the model.
     */
    private WeakReference<ViewType> viewRef;
    private WeakReference<Bundle> bundleRef;
    private PresenterConnectedCallback callback;

    @SuppressWarnings("unused")
    @Deprecated
    public PresenterHelper(Context context, PresenterConnectedCallback callback) {
        this.callback = callback;
    }

    public PresenterHelper(PresenterConnectedCallback callback) {
        this.callback = callback;
    }

    private BasePresenter<Model, ViewType> restoreOrInstantiatePresenter(@Nullable Bundle savedInstanceState, TvService service) {
        BasePresenter<Model, ViewType> presenter = null;
        if (savedInstanceState != null)
            presenter = PresenterCache.getInstance().takePresenter(savedInstanceState);
        if (presenter == null) presenter = instantiatePresenter(service);
        return presenter;
    }

    private void unbindPresenterView() {
        if (presenter != null) presenter.unbindView();
        viewRef = null;
    }

    private void attachPresenter(@Nullable ViewType view, @Nullable Bundle savedInstanceState,
                                 @NonNull TvService service) {
        // An existing presenter is kept, while the model is rebound on every attach to the current
        // service.
        if (presenter == null) presenter = restoreOrInstantiatePresenter(savedInstanceState, service);
        bindModelToPresenter(presenter, service);
        if (view != null && presenter != null) bindViewToPresenter(view, presenter);
    }

    private void bindViewToPresenter(@NonNull ViewType view, @NonNull BasePresenter<Model, ViewType> presenter) {
        // The callback sees the presenter before bindView gives it the view.
        if (callback != null) callback.onViewBounded(presenter);
        presenter.bindView(view);
    }

    protected abstract void bindModelToPresenter(BasePresenter<Model, ViewType> presenter, TvService service);

    protected abstract BasePresenter<Model, ViewType> instantiatePresenter(TvService service);

    @Override
    public void onConnected(TvService connectedService) {
        service = connectedService;
        if (service != null && viewRef != null && bundleRef != null) {
            ViewType view = viewRef.get();
            Bundle bundle = bundleRef.get();
            viewRef = null;
            bundleRef = null;
            attachPresenter(view, bundle, service);
        }
    }

    @Override
    public void onDisconnected() {
        // The bound view is kept, so that the next connection binds it again.
        ViewType view = presenter != null ? presenter.view() : null;
        unbindPresenterView();
        if (view != null) {
            viewRef = new WeakReference<>(view);
            // A reference to null rather than null itself, because onConnected only attaches when
            // both references are non-null.
            bundleRef = new WeakReference<>(null);
        }
        service = null;
    }

    @Deprecated
    public void onStart() {

    }

    @Deprecated
    public void onStop() {

    }

    public void onPause() {
        BusProvider.postDefault(new UnsubscribeFromActivityHelperRequestEvent(this));
        unbindPresenterView();
    }

    public void onResume(ViewType view, @Nullable Bundle savedInstanceState,
                         @Nullable BasePresenter<Model, ViewType> defaultPresenter) {
        BusProvider.postDefault(new SubscribeToActivityHelperRequestEvent(this));
        if (service != null) {
            // defaultPresenter is used only when none is held; being non-null, it then also skips
            // the PresenterCache lookup in attachPresenter.
            if (presenter == null) presenter = defaultPresenter;
            attachPresenter(view, savedInstanceState, service);
            // Clears any parked view, so a later onConnected does not bind it a second time.
            viewRef = null;
            bundleRef = null;
        } else {
            viewRef = new WeakReference<>(view);
            bundleRef = new WeakReference<>(savedInstanceState);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        // Nothing is cached when no presenter exists yet or the bundle is null.
        if (presenter != null && outState != null) PresenterCache.getInstance().savePresenter(presenter, outState);
    }

    public interface PresenterConnectedCallback {
        void onViewBounded(BasePresenter presenter);
    }
}
