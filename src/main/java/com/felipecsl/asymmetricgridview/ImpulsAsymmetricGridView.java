package com.felipecsl.asymmetricgridview;

import android.content.Context;
import android.util.AttributeSet;

import com.felipecsl.asymmetricgridview.library.widget.AsymmetricGridView;

/**
 * The app's card grid, inflated from its layouts.
 */
public class ImpulsAsymmetricGridView extends AsymmetricGridView {

    /**
     * Layout inflation calls this two-argument constructor, so the grid cannot be inflated without
     * it.
     */
    public ImpulsAsymmetricGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
