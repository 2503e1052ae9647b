/*
 * HTTP task that logs a subscriber in. buildParams sends the abonement and password together with
 * the device name, device id, client id and API key. The constructor sets a shorter connect
 * timeout. ApiResponseParser.parseLoginResponse turns the answer into an Integer code.
 * onPostExecute posts the code in an OnLoadedLoginEvent, and a missing code becomes
 * OnLoadedLoginEvent.REQUEST_FAILED.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.loaders;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import ru.weltarel.wolfy.tv.microimpuls.R;
import ru.weltarel.wolfy.tv.microimpuls.model.ApiResponseParser;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;
import ru.weltarel.wolfy.tv.microimpuls.v2.requests.HttpRequestTask;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnLoadedLoginEvent;

public class LoginRequest extends HttpRequestTask<String, Void, Object> {
    private final String abonement;
    private final String password;

    public LoginRequest(Context context, String abonement, String password) {
        super(context);
        this.abonement = abonement;
        this.password = password;
        // Uses the base class's short connect timeout constant; set here so it applies before the
        // task runs.
        super.setConnectTimeoutMillis(CONNECT_TIMEOUT_MILLISECONDS_SHORT);
    }

    /**
     * The code is returned as an Integer so that null can mark failure apart from any code the
     * server sends.
     */
    protected Integer parseResult(Context context, InputStream inputStream) throws IOException {
        return ApiResponseParser.parseLoginResponse(context, inputStream);
    }

    @Override
    protected Map<String, String> buildParams() {
        // Capacity 6 for the six parameters below. This request builds its own map instead of
        // starting from the basic GET parameters.
        Map<String, String> params = new HashMap<>(6);
        params.put(context.getString(R.string.abonementParamName), abonement);
        params.put(context.getString(R.string.passwordParamName), password);
        params.put(context.getString(R.string.deviceParamName), AppVariables.getDeviceName());
        params.put(context.getString(R.string.deviceIdParamName), AppUtils.getDeviceId(context));
        params.put(context.getString(R.string.clientIdParamName), AppVariables.getClientId(context));
        params.put(context.getString(R.string.apiKeyParamName), AppVariables.getApiKey());
        return params;
    }

    protected void postResult(Integer result) {
        super.onPostExecute(result);
        // Null means the request failed: no answer, or one that could not be read.
        BusProvider.postDefault(new OnLoadedLoginEvent(result == null ? OnLoadedLoginEvent.REQUEST_FAILED : result));
    }

    @Override
    protected Object parseResponse(Context context, InputStream inputStream) throws IOException {
        return parseResult(context, inputStream);
    }

    @Override
    protected void onPostExecute(Object result) {
        // The cast matches parseResult's Integer; null is turned into REQUEST_FAILED in
        // postResult.
        postResult((Integer) result);
    }

}
