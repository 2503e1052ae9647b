package ru.weltarel.wolfy.tv.microimpuls.v2app.events;

import android.content.Context;

import ru.weltarel.wolfy.tv.microimpuls.R;

/**
 * Carries a login result code; the text for it is resolved later against a Context.
 */
public class OnLoadedLoginEvent {
    /**
     * The code of a login request that got no answer.
     */
    public static final int REQUEST_FAILED = Integer.MIN_VALUE;
    private int loginErrorCode;

    public OnLoadedLoginEvent(int loginErrorCode) {
        this.loginErrorCode = loginErrorCode;
    }

    /**
     * Code 0 maps to an empty string, 1 to 4 map to their own messages, a failed request to null,
     * and any other code maps to the unknown error text.
     */
    private String resolveLoginErrorText(Context context, int loginErrorCode) {
        String loginErrorText;
        switch (loginErrorCode) {
            case REQUEST_FAILED:
                loginErrorText = null;
                break;
            case 0:
                loginErrorText = "";
                break;
            case 1:
                loginErrorText = context.getString(R.string.LoginError1);
                break;
            case 2:
                loginErrorText = context.getString(R.string.LoginError2);
                break;
            case 3:
                loginErrorText = context.getString(R.string.LoginError3);
                break;
            case 4:
                loginErrorText = context.getString(R.string.LoginError4);
                break;
            default:
                loginErrorText = context.getString(R.string.LoginErrorUnknown);
        }
        return loginErrorText;
    }

    public int getLoginErrorCode() {
        return loginErrorCode;
    }

    public String getLoginResponse(Context context) {
        return resolveLoginErrorText(context, loginErrorCode);
    }
}
