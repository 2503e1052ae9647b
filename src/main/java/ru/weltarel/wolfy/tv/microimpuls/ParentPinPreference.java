/*
 * Sends the PIN typed in this preference's dialog to the settings URL once the dialog is
 * confirmed.
 */
package ru.weltarel.wolfy.tv.microimpuls;

import android.content.Context;
import android.preference.EditTextPreference;
import android.text.TextUtils;
import android.util.AttributeSet;

import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.v2.requests.ParentPinRequest;

/**
 * Asks for a new parental PIN and saves it on the server.
 */
public class ParentPinPreference extends EditTextPreference {

    public ParentPinPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // Read after super, from the dialog's field; nothing is sent when the dialog was cancelled
        // or the field was left empty.
        String pin = getEditText().getText().toString();
        if (positiveResult && !TextUtils.isEmpty(pin)) {
            // Runs on the app executor with the URL, the method and the PIN as its arguments.
            new ParentPinRequest(getContext()).executeOnExecutor(AppVariables.getAppExecutor(),
                    AppVariables.getSettingsSaveUrl(), "GET", pin);
        }
    }
}
