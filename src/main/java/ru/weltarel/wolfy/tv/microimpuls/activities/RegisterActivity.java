/*
 * Collects a phone number, checks it locally and starts a registration request, then shows the
 * server's answer in a dialog. onOkButtonPress validates the text from phoneField and hands the
 * parsed number to a RegisterLoader on the app executor. The reply comes back as an
 * OnRegisterResponseEvent, which onEvent turns into a message for showDialog. The activity
 * receives events only between onStart and onStop, while it is registered on the bus.
 */
package ru.weltarel.wolfy.tv.microimpuls.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.weltarel.wolfy.tv.appcore.utils.SentryLogger;
import ru.weltarel.wolfy.tv.microimpuls.R;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.OnRegisterResponseEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.loaders.RegisterLoader;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;

public class RegisterActivity extends Activity {

    /**
     * Set in onCreate and read in onOkButtonPress, so it is valid only after the layout has been
     * inflated.
     */
    private EditText phoneField;

    private void showDialog(String message, final boolean isSuccess) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message);

        // With a null listener the OK button only dismisses the dialog. On success it also runs
        // the default back action, which finishes the activity and leaves the registration screen.
        DialogInterface.OnClickListener doOnButton = null;
        if (isSuccess) doOnButton = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                RegisterActivity.super.onBackPressed();
            }
        };

        builder.setPositiveButton(android.R.string.ok, doOnButton);
        final AlertDialog dialog = builder.show();

        // The message view exists only once the dialog has been shown, so the centering comes
        // after builder.show(). Any failure to find or cast that view is ignored, and the text
        // keeps its default alignment.
        try {
            final TextView messageTextView = ((TextView) dialog.findViewById(android.R.id.message));
            messageTextView.setGravity(Gravity.CENTER);
        } catch (Exception ignored) {}

        dialog.show();
    }

    /**
     * Checks if phone number is correct (optional leading +, then 10 to 13 digits)
     * @param inputText input
     * @return true if correct
     */
    private boolean isValidPhone(String inputText) {
        // For example, +79991234567 (11 digits) matches, while 12345 (too short) and
        // 8-999-123-45-67 (contains dashes) do not.
        Pattern correctPhone = Pattern.compile("^[+]?[0-9]{10,13}$");

        Matcher matcher = correctPhone.matcher(inputText);

        return matcher.matches();
    }

    private void showError(String errorText) {
        showDialog(errorText, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_register);

        phoneField = (EditText) findViewById(R.id.phoneTextField);
    }

    /**
     * Delivered on the main thread, so the dialog can be built here directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final OnRegisterResponseEvent event) {
        String message;
        boolean isSuccess = false;
        // Code 0 is the success path, 1 reports an already registered number, and any other code
        // gets a general retry message. Only the success path makes the dialog's OK button leave
        // the screen.
        switch (event.getResponseCode()) {
            case 0:
                // A boolean resource decides whether the success text adds the sentence saying the
                // subscription can also be used in the SmartTV app.
                final boolean isAllowedToUseForBoth = getResources().getBoolean(R.bool.isAccountAllowedToUseForBothMobileAndSTB);
                message = (isAllowedToUseForBoth ?
                        "Регистрация прошла успешно!\n\n" +
                                "На указанный номер мобильного телефона отправлено SMS-сообщение с данными аккаунта для входа."
                                + " \n\nТакже Вы можете использовать этот абонемент в приложении для SmartTV." :
                        "Регистрация прошла успешно!\n\n" +
                                "На указанный номер мобильного телефона отправлено SMS-сообщение с данными аккаунта для входа.");
                isSuccess = true;
                break;
            case 1:
                message = "Указанный номер телефона уже зарегистрирован!";
                break;
            default:
                message = "Пожалуйста, проверьте введённый номер телефона и попробуйте ещё раз.\n\n" +
                        "Возможно, такой номер мобильного телефона уже зарегистрирован.";
                break;
        }
        showDialog(message, isSuccess);
    }

    public void onOkButtonPress(View view) {
        final String inputPhoneNumber = phoneField.getText().toString();
        if (TextUtils.isEmpty(inputPhoneNumber)) {
            showError("Телефонный номер не введен.");
        } else if (inputPhoneNumber.length() < 3) {
            showError("Телефонный номер введен не полностью.");
        } else if (isValidPhone(inputPhoneNumber)) {
            // Contains numbers only
            Long phoneNumber = null;
            try {
                // The plus sign is allowed by the pattern and parsed as a sign; the digits are
                // decimal even with a leading 0. Thirteen digits always fit in a long.
                phoneNumber = Long.parseLong(inputPhoneNumber);
            } catch (Exception e) {
                SentryLogger.captureException(e);
                showError("Телефонный номер введен в неверном формате!");
            }
            // phoneNumber stays null after a parse failure, whose error dialog was already shown.
            // An all-zero input such as 0000000000 parses to 0, so it sends no request and shows
            // no dialog.
            if (phoneNumber != null && phoneNumber > 0) {
                final String url = AppVariables.getAccountRegisterUrl();
                final ExecutorService executor = AppVariables.getAppExecutor();

                final RegisterLoader request = new RegisterLoader(getApplicationContext(), "Registration from android_mobile", phoneNumber, (byte) 1);
                request.executeOnExecutor(executor, url);
            }

        } else {
            showError("Телефонный номер введен в неверном формате!");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration here is paired with unregistration in onStop, so responses reach the
        // activity only while it is started.
        BusProvider.register(this);
    }

    @Override
    protected void onStop() {
        BusProvider.unregister(this);
        super.onStop();
    }
}
