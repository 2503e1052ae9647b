/*
 * Builds the account info screen. It inflates the info layout, optionally loads a logo supplied by
 * the portal, and fills in the login, name, account id and paid period from saved preferences and
 * app-wide model values. A hidden tap sequence on the logo reveals the developer name. Every value
 * is read once when the view is created, so later changes show only after the view is rebuilt.
 */
package ru.weltarel.wolfy.tv.microimpuls.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ru.weltarel.wolfy.tv.appcore.model.Variables;
import ru.weltarel.wolfy.tv.microimpuls.R;
import ru.weltarel.wolfy.tv.microimpuls.fragments.adapters.IconViewWorker;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;

public class InfoFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        SharedPreferences preferences= PreferenceManager.getDefaultSharedPreferences(getActivity());
        final View rootView = inflater.inflate(R.layout.layout_info, container, false);
        final ImageView logo = (ImageView) rootView.findViewById(R.id.imageViewLogo);
        final TextView login = (TextView) rootView.findViewById(R.id.textViewLogin);
        final TextView fio = (TextView) rootView.findViewById(R.id.textViewFirstName);
        final TextView accountId = (TextView) rootView.findViewById(R.id.textViewAccountId);
        final TextView payFor = (TextView) rootView.findViewById(R.id.textViewPayFor);
        final TextView developerName = (TextView) rootView.findViewById(R.id.developerName);
        Bundle portalSettings =AppVariables.getPortalSettings();

        //logo url provided by the portal
        if(getResources().getBoolean(R.bool.useInfoLogoFromPortal) && portalSettings!=null)
        {
            // Bundle.getString gives null when the portal sent no client_logo_url, and the URL is
            // handed to the worker as it is.
            String logoURL=portalSettings.getString("client_logo_url");
            // This runs only when the bool resource allows it and portal settings exist; the
            // worker is given R.drawable.logo as its default image.
            new IconViewWorker(getActivity(), true)
                    .setDefaultImage(R.drawable.logo)
                    .setIconFromCacheOrReload(logo,logoURL);
        }

        // The click sound is turned off so the hidden tap sequence is silent.
        logo.setSoundEffectsEnabled(false);
        logo.setOnClickListener(new View.OnClickListener() {
            // The counter and timestamp are fields of the listener, so they persist across clicks
            // for the life of this view.
            private short clickCount = 0;
            private long lastClickTime = 0;
            @Override
            public void onClick(View v) {

                long currentDate = System.currentTimeMillis();
                if(currentDate > lastClickTime + 500) { //clicks within 500 ms count as one sequence
                    clickCount=0;

                } else {
                    // The check comes before the increment. The first click of a run resets the
                    // count to 0 and each later click adds 1, so the developer name appears on the
                    // eighth click made within 500 ms of the one before it, and nothing here hides
                    // it again.
                    if(clickCount>5) {
                        developerName.setVisibility(View.VISIBLE);
                    }
                    clickCount++;
                }
                // Each gap is measured from the previous click, not from the first click of the
                // run.
                lastClickTime = System.currentTimeMillis();
            }
        });

        // Falls back to the notSpecified string when no login has been saved.
        String lastLogin=preferences.getString("userLastLogin", getResources().getString(R.string.notSpecified));
        String nameSurName = AppVariables.getLastName()+" "+AppVariables.getFirstName();
        int accountIdVariable=Variables.getAccountIdVariable();
        int activationDayLeft=AppVariables.getActivationDayLeft();
        // A negative day count means no payment is needed. Otherwise 12, for example, gives "12 "
        // followed by the short days word, and zero shows as 0.
        String accountActivation=activationDayLeft<0?getString(R.string.accountPaymentNotRequired):activationDayLeft+" "+getString(R.string.daysShort);

        login.setText(lastLogin);
        fio.setText(nameSurName);
        accountId.setText(String.valueOf(accountIdVariable));
        payFor.setText(accountActivation);
        return rootView;
    }
}
