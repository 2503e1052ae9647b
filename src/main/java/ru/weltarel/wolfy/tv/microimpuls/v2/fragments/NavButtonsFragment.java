/*
 * Horizontal row of toggle buttons that works as a single-choice selector behind the
 * ChannelSelector interface. onCreateView must run first, because it creates the container, the id
 * map and the margin that addItem and clear use. Checking a button, by a tap or through
 * setItemChecked, unchecks and re-enables every registered button. It then disables the chosen one
 * so it cannot be tapped off, and saves its id in the default shared preferences. Taps report the
 * id to the listener, while setItemChecked mutes the listener for its own change.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.fragments;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import ru.weltarel.wolfy.tv.appcore.utils.SentryLogger;
import ru.weltarel.wolfy.tv.microimpuls.R;
import ru.weltarel.wolfy.tv.microimpuls.fragments.adapters.IconViewWorker;
import ru.weltarel.wolfy.tv.microimpuls.v2.interfaces.ChannelSelector;

public class NavButtonsFragment extends Fragment implements CompoundButton.OnCheckedChangeListener, ChannelSelector {
    /**
     * Keys are the registered button ids, which uncheckButtons walks to find each button. The
     * stored value is the same id, because addItem sets it on the button first.
     */
    SparseIntArray buttonIds;
    private HorizontalScrollView scrollView;
    private ImageView logoView;
    private OnIndexChangedListener listener;
    private LinearLayout buttonContainer;
    private int buttonMargin;

    /**
     * apply() writes the preference in the background, so the caller does not wait for the disk.
     */
    private void markChecked(CompoundButton button) {
        button.setEnabled(false);
        button.setChecked(true);

        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .edit()
                .putInt("navButtonsSelectedButtonId", button.getId())
                .apply();
    }

    private void uncheckButtons() {
        // Does nothing until the fragment has a view. Unchecking fires onCheckedChanged with
        // false, which that method ignores.
        View selectorView = getView();

        if (selectorView != null) {
            int buttonsCount = buttonIds.size();

            for (int i = 0; i < buttonsCount; i++) {
                ToggleButton btn = (ToggleButton) selectorView.findViewById(buttonIds.keyAt(i));
                btn.setEnabled(true);
                btn.setChecked(false);
            }
        }
    }

    @Override
    public void clear() {
        // Removes the buttons and their ids together, so getItemCount matches what is shown; the
        // listener stays set.
        buttonContainer.removeAllViews();
        buttonIds.clear();
    }

    @Override
    public int getItemCount() {
        return buttonIds.size();
    }

    @Override
    public int addItem(String title, int id) {
        ToggleButton tButton = new ToggleButton(getActivity());
        // Both states get the same text, so the label does not change when the button is toggled.
        tButton.setTextOn(title);
        tButton.setTextOff(title);
        tButton.setOnCheckedChangeListener(this);
        tButton.setId(id);

        final ViewGroup.LayoutParams layoutParams =
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(layoutParams);

        // Only a right margin is set, which separates each button from the next.
        linearLayoutParams.setMargins(0, 0, buttonMargin, 0);
        buttonContainer.addView(tButton, linearLayoutParams);
        buttonIds.append(id, tButton.getId());

        return tButton.getId();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void setItemChecked(int buttonId, boolean smoothScroll) {
        // Nulling the listener stops onCheckedChanged from reporting this programmatic selection.
        // It is put back at the end, even when no button is found.
        final OnIndexChangedListener savedListener = this.listener;
        this.listener = null;

        uncheckButtons();
        ToggleButton buttonToCheck = null;
        View rootView = getView();

        if (rootView != null) {
            // A view with this id that is not a ToggleButton fails the cast, which is logged, and
            // then nothing gets checked although every button was already unchecked.
            try {
                buttonToCheck = (ToggleButton) rootView.findViewById(buttonId);
            } catch (Exception e) {
                SentryLogger.debugCapture(NavButtonsFragment.class.getSimpleName(), "incorrect button Id", SentryLogger.ERROR);
            }
        }

        if (buttonToCheck != null) {
            markChecked(buttonToCheck);

            // Scrolls to the button's left offset within the row.
            if (smoothScroll)
                scrollView.smoothScrollTo(buttonToCheck.getLeft(), buttonToCheck.getScrollY());
        }

        this.listener = savedListener;
    }

    @Override
    public void setLogoUrl(String logoUrl) {
        // The logo is loaded only when the resource flag enables portal logos. Otherwise the URL
        // is ignored.
        if (getResources().getBoolean(R.bool.useInfoLogoFromPortal)) {
            IconViewWorker loader = new IconViewWorker(getActivity().getApplicationContext(), true);
            loader.setIconFromCacheOrReload(logoView, logoUrl);
        }
    }

    @Override
    public void setListener(OnIndexChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only a change to checked has an effect; unchecking by uncheckButtons reaches here with
        // false and is skipped.
        if (isChecked) {
            uncheckButtons();
            markChecked(buttonView);

            if (listener != null)
                listener.onIndexChanged(buttonView.getId());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.v2_nav_buttons_fragment, container, false);
        scrollView = (HorizontalScrollView) rootView.findViewById(R.id.buttonScroll);
        logoView = (ImageView) rootView.findViewById(R.id.imageView);
        buttonContainer = (LinearLayout) rootView.findViewById(R.id.tabButtonsContainer);
        // Created here, so clear, getItemCount and addItem need the view to exist first.
        buttonIds = new SparseIntArray();
        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getInt("navButtonsSelectedButtonId", 0);
        // 5 dp converted to pixels and rounded: at density 1.5 this is 7.5 + 0.5, which gives 8.
        buttonMargin = (int) (getResources().getDisplayMetrics().density * 5 + 0.5f);

        return rootView;
    }
}
