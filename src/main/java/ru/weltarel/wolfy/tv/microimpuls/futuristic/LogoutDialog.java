/*
 * Dialog fragment that only sets a frameless style with DialogTheme in onCreate, before its dialog
 * is built, and adds no content of its own.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic;

import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.Nullable;

import ru.weltarel.wolfy.tv.microimpuls.R;

public class LogoutDialog extends DialogFragment {
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogTheme);
    }
}
