/*
 * Sends a new parental code to the server and, once the server reports success, stores it locally
 * and shows a confirmation toast. The code is the third execute argument, after the URL; without
 * it the request is skipped and only a warning is logged. parseVoidResponse streams through the
 * JSON reply and sets pinSaved from an "error" field. onPinSaved checks that flag on the UI thread
 * before it touches AppVariables.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.requests;

import android.content.Context;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import ru.weltarel.wolfy.tv.appcore.utils.SentryLogger;
import ru.weltarel.wolfy.tv.microimpuls.R;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.model.ImpulsAppContext;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;

public class ParentPinRequest extends HttpRequestTask<Object, Object, Void> {
    /**
     * Assigned in the background before the request is built; buildRequestParams and onPinSaved
     * both read it.
     */
    private String parentCode;
    // Set once the server has answered the request without an error.
    private boolean pinSaved;

    public ParentPinRequest(Context context) {
        super(context);
    }

    private Map<String, String> buildRequestParams() {
        Map<String, String> params = AppUtils.getBasicApiGetRequestParams(context);
        params.put(context.getString(R.string.parentCodeParamName), parentCode);
        return params;
    }

    @Override
    protected Void parseResponse(Context context, InputStream inputStream) throws IOException {
        return parseVoidResponse(context, inputStream);
    }

    /**
     * setParentPin calls super.runRequest, not this override, so routing through it here does not
     * recurse.
     */
    @Override
    protected Void runRequest(String[] strings) {
        return setParentPin(strings);
    }

    protected Void parseVoidResponse(Context context, InputStream inputStream) throws IOException {
        JsonParser parser = new JsonFactory().createParser(inputStream);
        while (parser.nextToken() != null) {
            // pinSaved becomes true only when an "error" field holds 0. A missing field leaves it
            // false, a value not readable as an int falls back to -1, and a later "error"
            // overrides an earlier one. For example, {"error":0} gives true and {"error":2} gives
            // false.
            if ("error".equals(parser.getCurrentName()) && parser.nextToken() != null) {
                pinSaved = parser.getValueAsInt(-1) == 0;
            }
        }
        return null;
    }

    protected Void setParentPin(String... strings) {
        Void aVoid = null;

        // For example, execute(url, x, "1234") sets parentCode to "1234" and runs the request. Two
        // arguments, or a null third one, give a null result and leave pinSaved false.
        if (strings.length >= 3 && strings[2] != null) {
            this.parentCode = strings[2];
            aVoid = super.runRequest(strings);
        } else {
            SentryLogger.debugCapture("ParentPinSetter", "parameter is not specified", SentryLogger.WARNING);
        }

        return aVoid;
    }

    @Override
    protected Map<String, String> buildParams() {
        return buildRequestParams();
    }

    @Override
    protected Void doInBackground(String... params) {
        return setParentPin(params);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        onPinSaved(aVoid);
    }

    /**
     * The local pin and the toast follow only a pin that the server accepted.
     */
    protected void onPinSaved(Void aVoid) {
        super.onPostExecute(aVoid);
        if (!pinSaved) return;

        // The cast requires the application object to be an ImpulsAppContext; otherwise a
        // ClassCastException is thrown on the UI thread.
        ImpulsAppContext appContext = (ImpulsAppContext) context.getApplicationContext();
        appContext.getAppVariables();
        // Saved only here, after the server has accepted the code, so a rejected code never
        // replaces the local one.
        AppVariables.setParentCode(parentCode);
        Toast.makeText(context, context.getString(R.string.parentCodeWasChange), Toast.LENGTH_SHORT).show();
    }
}
