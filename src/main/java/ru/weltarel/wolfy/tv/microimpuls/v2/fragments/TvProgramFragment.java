/*
 * Screen for a TV program guide with category and channel spinners, a program list, a date label
 * and previous and next day buttons. onCreateView builds a ProgramPresenterHelper once per
 * fragment; the helper hands over a ProgramPresenter through onViewBounded, and user actions are
 * then forwarded to it. The public setters replace the spinner adapters, the list content and the
 * date text. Each spinner's tag holds its last accepted position, so selection callbacks reach the
 * presenter only when the position really changes. The tags, the presenter state and the list
 * scroll state go into the saved bundle and are read back on recreation.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.fragments;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import ru.weltarel.wolfy.tv.microimpuls.R;
import ru.weltarel.wolfy.tv.microimpuls.activities.mainActivity.Dialogs;
import ru.weltarel.wolfy.tv.microimpuls.fragments.adapters.ProgramsListAdapter;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.BasePresenter;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.PresenterHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.ProgramPresenter;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.ProgramPresenterHelper;

public class TvProgramFragment extends Fragment implements PresenterHelper.PresenterConnectedCallback {
    private ListView programsList;
    private TextView dateText;
    private Spinner channelSpinner;
    private Spinner categorySpinner;
    /**
     * Null until onViewBounded supplies one; every forwarded UI event checks it, so events before
     * then are dropped.
     */
    @Nullable
    private ProgramPresenter presenter;
    @Nullable
    private ProgramPresenterHelper presenterHelper;
    /**
     * The bundle given to onCreateView, kept to restore the list scroll state and to pass to the
     * presenter and the helper.
     */
    @Nullable
    private Bundle savedState;
    private Dialogs dialogs;

    /**
     * Runs from onViewCreated, after onCreateView has set both tags to -1. Saved positions replace
     * them, defaulting to 0 when a key is missing, and without a bundle the tags stay -1.
     */
    private void restoreSpinnerTags(@Nullable Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            int categoriesPosition = savedInstanceState.getInt("lastSelectedCategoryPosition", 0);

            if (categorySpinner != null)
                categorySpinner.setTag(categoriesPosition);

            int channelsPosition = savedInstanceState.getInt("lastSelectedChannelPosition", 0);

            if (channelSpinner != null)
                channelSpinner.setTag(channelsPosition);
        }
    }

    /**
     * Called when the view is destroyed, so spinner changes during teardown do not reach the
     * presenter.
     */
    private void clearSpinnerListeners() {
        categorySpinner.setOnItemSelectedListener(null);
        channelSpinner.setOnItemSelectedListener(null);
    }

    public void showCategoryEmpty() {
        // Either answer resets the category spinner to its first entry, and that selection then
        // passes through the category listener like any other pick.
        Dialogs.showCategoryEmptyDialog(getActivity(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        categorySpinner.setSelection(0);
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        categorySpinner.setSelection(0);
                    }
                }
        );
    }

    public void showConnectionError(DialogInterface.OnClickListener retryListener) {
        // The Dialogs helper is made once and kept; without an attached activity nothing is shown.
        if (dialogs == null) {
            FragmentActivity fAct = getActivity();

            if (fAct == null)
                return;

            dialogs = new Dialogs(fAct);
        }

        dialogs.showConnectionErrorDialog(retryListener, getString(R.string.noConnection));
    }

    public void setCategories(SpinnerAdapter categoriesSpinnerAdapter, int selectedPosition) {
        // The listener is detached while the adapter and selection change, so these are not taken
        // for user picks; the tag then records the selected position.
        categorySpinner.setOnItemSelectedListener(null);
        categorySpinner.setAdapter(categoriesSpinnerAdapter);
        categorySpinner.setSelection(selectedPosition);
        categorySpinner.setTag(selectedPosition);
        categorySpinner.setSelected(true);
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // The first callback after attaching is always skipped, since setting the adapter and
            // selection can still deliver one. Later callbacks reach the presenter only for a
            // position other than the tag: with tag 2, picking 4 updates the tag and reports 4,
            // and picking 4 again does nothing.
            int selectionCount = 0;

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position,
                                       long id) {
                if (selectionCount++ > 0 && parentView.getTag() != null
                        && (Integer) parentView.getTag() != position) {
                    parentView.setTag(position);

                    if (presenter != null)
                        presenter.onCategoriesListItemSelected(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
    }

    public void showPlaceholder(String message) {
        // The message becomes the only row, and the click listener is removed, so tapping it does
        // nothing.
        String[] pArr = new String[]{message};
        ArrayAdapter<String> placeHolderAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, pArr);
        programsList.setAdapter(placeHolderAdapter);
        programsList.setOnItemClickListener(null);
    }

    public void setProgramsAdapter(ProgramsListAdapter adapter) {
        programsList.setAdapter(adapter);

        // Applied after setAdapter, which would otherwise reset the restored position.
        if (savedState != null) {
            Parcelable state = savedState.getParcelable("programListState");

            if (state != null) {
                programsList.onRestoreInstanceState(state);
            }
        }

        programsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                if (presenter != null)
                    presenter.onProgramListItemClick(adapterView, position);
            }
        });
    }

    public void setChannels(SpinnerAdapter channelsSpinnerAdapter, int position) {
        // Same approach as setCategories but without skipping the first callback, so only the tag
        // comparison filters out repeats.
        channelSpinner.setOnItemSelectedListener(null);
        channelSpinner.setAdapter(channelsSpinnerAdapter);

        // -1 means there is no channel to select. The spinner's selection is left as it is and the
        // tag becomes -1, so the first callback the spinner then delivers differs from the tag and
        // is reported.
        if (position != -1) {
            // false turns off the selection animation.
            channelSpinner.setSelection(position, false);
            channelSpinner.setSelected(true);
        }

        channelSpinner.setTag(position);
        channelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position,
                                       long id) {
                if (parentView.getTag() != null && (Integer) parentView.getTag() != position) {
                    parentView.setTag(position);
                    // The item is read as a Cursor and closed right after the call, so the
                    // presenter must take what it needs from it during onChannelsListItemSelected.
                    Cursor cur = (Cursor) parentView.getItemAtPosition(position);

                    if (presenter != null)
                        presenter.onChannelsListItemSelected(cur);

                    cur.close();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
    }

    public void setDateText(String text) {
        dateText.setText(text);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        savedState = savedInstanceState;
        View rootView = inflater.inflate(R.layout.layout_tvprogram, container, false);

        // The helper outlives view recreation within the same fragment instance and is built only
        // once.
        if (presenterHelper == null)
            presenterHelper = new ProgramPresenterHelper(getContext(), this);

        categorySpinner = (Spinner) rootView.findViewById(R.id.spinnerDropDownCategories);
        channelSpinner = (Spinner) rootView.findViewById(R.id.spinner);
        programsList = (ListView) rootView.findViewById(R.id.listViewPrograms);
        dateText = (TextView) rootView.findViewById(R.id.dateTextView);
        ImageButton prevDay = (ImageButton) rootView.findViewById(R.id.imageButtonPrev);
        ImageButton nextDay = (ImageButton) rootView.findViewById(R.id.imageButtonNext);

        // -1 marks that no selection has been accepted yet; restoreSpinnerTags may replace it with
        // saved positions.
        categorySpinner.setTag(-1);
        channelSpinner.setTag(-1);

        prevDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (presenter != null)
                    presenter.onPrevDayButtonClick();
            }
        });
        nextDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (presenter != null)
                    presenter.onNextDayButtonClick();
            }
        });

        dateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (presenter != null)
                    presenter.onDateTextClick();
            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        clearSpinnerListeners();

        if (dialogs != null)
            dialogs.dismissDialog();

        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // The helper is paused before the fragment's own pause.
        if (presenterHelper != null)
            presenterHelper.onPause();

        super.onPause();
    }

    @Override
    public void onResume() {
        // The helper resumes after super and gets this fragment, the saved bundle and the current
        // presenter, which may still be null.
        super.onResume();

        if (presenterHelper != null)
            presenterHelper.onResume(this, savedState, presenter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Tags hold Integer positions and are set only by this class; -1 is saved too, meaning no
        // selection.
        Object catTag = categorySpinner.getTag();
        Object channelTag = channelSpinner.getTag();

        if (catTag != null) {
            outState.putInt("lastSelectedCategoryPosition", (Integer) catTag);
        }

        if (channelTag != null) {
            outState.putInt("lastSelectedChannelPosition", (Integer) channelTag);
        }

        if (presenter != null) {
            presenter.saveState(outState);
        }

        if (presenterHelper != null) {
            presenterHelper.onSaveInstanceState(outState);
        }

        // Read back as programListState in setProgramsAdapter.
        outState.putParcelable("programListState", programsList.onSaveInstanceState());

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewBounded(BasePresenter presenter) {
        // The cast requires a ProgramPresenter. The presenter is registered on the event bus only
        // if it is not already there, and is then given the saved bundle.
        this.presenter = (ProgramPresenter) presenter;

        if (this.presenter != null) {
            BusProvider.registerIfNotExists(this.presenter);
            this.presenter.setSavedStateBundle(savedState);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        restoreSpinnerTags(savedInstanceState);
        super.onViewCreated(view, savedInstanceState);
    }
}
