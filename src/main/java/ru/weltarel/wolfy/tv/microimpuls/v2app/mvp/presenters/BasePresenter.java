/*
 * Base for presenters that call initView only once both a view and a model are present. Either
 * bindView or setModel may come first; whichever completes the pair triggers initView. The view is
 * held weakly, so if it is collected, setupDone turns false.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.ref.WeakReference;

public abstract class BasePresenter<M, V> {

    @Nullable
    protected M model;
    private WeakReference<V> view;

    public void bindView(@NonNull final V view) {
        this.view = new WeakReference<>(view);

        if (setupDone())
            initView();
    }

    protected void unbindView() {
        view = null;
    }

    protected abstract void initView();

    protected void resetState() {
    }

    public void setModel(@Nullable M model) {
        // resetState runs before the new model is stored, so subclasses clear state tied to the
        // old model.
        resetState();
        this.model = model;

        if (setupDone())
            initView();
    }

    protected boolean setupDone() {
        return view() != null && model != null;
    }

    @Nullable
    protected V view() {
        return view == null ? null : view.get();
    }
}
