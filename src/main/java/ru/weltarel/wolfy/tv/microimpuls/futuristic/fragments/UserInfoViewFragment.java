/*
 * Shows the account number and the saved login, and asks for confirmation before logging out. The
 * logout button opens a dialog built from its own layout. "No" closes it, while "yes" clears the
 * stored password, closes the dialog and posts a logout request on the bus. One dialog field is
 * shared by all of these paths: it is replaced on each open, nulled on each dismissal, and closed
 * when the view is destroyed.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments;

import android.app.AlertDialog;
import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.micro.dimm.R;

import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.RequestLogoutEvent;

public class UserInfoViewFragment extends Fragment {
    /**
     * Holds the open confirmation dialog, or null once it has been dismissed.
     */
    private AlertDialog dialog;
/**
 * Captured while the fragment is attached, so the "yes" handler can clear the password through the
 * application context.
 */
private Application application;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.user_info, container, false);
        final TextView number  = (TextView) rootView.findViewById(R.id.textViewNumber);
        final TextView login = (TextView) rootView.findViewById(R.id.textViewLogin);
        Button logoutButton = (Button) rootView.findViewById(R.id.logoutButton);
        final int accountIdInt = AppVariables.getAccountId();
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        final String loginString = AppUtils.restoreLogin(getActivity(),sharedPreferences);
        // The account id and the login are formatted into string resources and rendered with
        // Html.fromHtml, so markup in those resources shows as styling.
        Spanned accountNumberString = Html.fromHtml(getString(R.string.userInfoScreenAccountNumberLabel,accountIdInt));
        Spanned loginInfoString = Html.fromHtml(getString(R.string.userInfoScreenLoginLabel,loginString));
        number.setText(accountNumberString);
        login.setText(loginInfoString);
        application = getActivity().getApplication();
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayExitDialog();


            }
        });
        return rootView;
    }
    /**
     * This method display exit dialog to assure user about exit.
     */
    private void displayExitDialog() {
        // Dismissing any earlier dialog first keeps the field pointing at the only open one, for
        // example after two quick clicks on logout.
        dismissDialog();

        LinearLayout dialogLayout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.dialog_account_logout, null);
        dialog = new AlertDialog.Builder(getActivity()).setView(dialogLayout).create();
        // The custom layout is installed when the dialog is first shown, so the window and both
        // buttons are looked up only after show.
        dialog.show();
        Window window = dialog.getWindow();
        if(window != null) {
            // A transparent window background leaves only the inflated layout's own drawing
            // visible.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        Button buttonNo = (Button) dialog.findViewById(R.id.button_logout_no);
        Button buttonYes = (Button) dialog.findViewById(R.id.button_logout_yes);

        //The user does not want to exit
        buttonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                    dialog = null;
                }
            }
        });

        //The user agree to exit
        buttonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The password is cleared before the dialog closes and before the logout event is
                // posted.
                AppUtils.clearPassword(application);

                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                    dialog = null;
                }

                BusProvider.postDefault(new RequestLogoutEvent());
            }
        });
    }
    /**
     * A dialog still open goes with the view, so its window does not outlive the activity.
     */
    @Override
    public void onDestroyView() {
        dismissDialog();
        super.onDestroyView();
    }

    private void dismissDialog() {
        // Failures from dismiss are swallowed; in that case the field keeps its reference because
        // the null assignment is skipped.
        if(dialog != null) {
            try {
                dialog.dismiss();
                dialog = null;
            } catch (Exception ignored){}
        }
    }
}
