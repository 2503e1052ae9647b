/*
 * Sends a logout GET with only the basic API parameters and ignores the response body. Building
 * those parameters also clears the portal settings and the in-memory and stored client id. This
 * happens on the background thread before the request leaves, so the local logout stands even if
 * the server never answers.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.requests;

import android.content.Context;

import java.io.InputStream;
import java.util.Map;

import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;

public class LogOutRequest extends HttpRequestTask<Void, Void, Void> {

    public LogOutRequest(Context context) {
        super(context);
    }

    @Override
    protected Map<String, String> buildParams() {
        return buildRequestParams();
    }

    /**
     * The basic parameters are fetched before the reset, so any value they take from the client
     * state is captured before that state is cleared.
     */
    private Map<String, String> buildRequestParams() {
        Map<String, String> params = AppUtils.getBasicApiGetRequestParams(context);
        AppVariables.removePortalSettings();
        AppVariables.setClientId(null);
        AppUtils.resetClientIdPrefs(context);

        return params;
    }

    @Override
    protected Void parseResponse(Context context, InputStream inputStream) {
        return parseVoidResponse(context, inputStream);
    }

    protected Void parseVoidResponse(Context context, InputStream inputStream) {
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        onLoggedOut(aVoid);
    }

    protected void onLoggedOut(Void aVoid) {
        super.onPostExecute(aVoid);
    }

}
