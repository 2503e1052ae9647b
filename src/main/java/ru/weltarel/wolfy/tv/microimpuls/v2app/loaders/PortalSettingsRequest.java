/*
 * HTTP task that fetches the portal settings, sending only the device name, client id and API key.
 * ApiResponseParser.parsePortalSettings returns the settings as a Bundle, which onPostExecute
 * posts in an OnLoadedPortalSettingsEvent.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.loaders;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import ru.weltarel.wolfy.tv.microimpuls.R;
import ru.weltarel.wolfy.tv.microimpuls.model.ApiResponseParser;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.model.ImpulsAppContext;
import ru.weltarel.wolfy.tv.microimpuls.v2.requests.HttpRequestTask;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnLoadedPortalSettingsEvent;

public final class PortalSettingsRequest extends HttpRequestTask<String, Void, Object> {

    public PortalSettingsRequest(Context context) {
        super(context);
    }

    @Nullable
    protected Bundle parseResult(Context context, InputStream inputStream) throws IOException {
        return ApiResponseParser.parsePortalSettings(inputStream);
    }

    @Override
    protected Map<String, String> buildParams() {
        ((ImpulsAppContext) context.getApplicationContext()).getAppVariables();
        // Capacity 3 for the three parameters added below.
        Map<String, String> params = new HashMap<>(3);
        params.put(context.getString(R.string.deviceParamName), AppVariables.getDeviceName());
        params.put(context.getString(R.string.clientIdParamName), AppVariables.getClientId(context));
        params.put(context.getString(R.string.apiKeyParamName), AppVariables.getApiKey());
        return params;
    }

    protected void postResult(Bundle result) {
        super.onPostExecute(result);
        // The Bundle may be null and is posted as it is; unlike the flag-based requests, no
        // failure value is put in its place, so subscribers must check for null.
        BusProvider.postDefault(new OnLoadedPortalSettingsEvent(result));
    }

    @Override
    @Nullable
    protected Object parseResponse(Context context, InputStream inputStream) throws IOException {
        return parseResult(context, inputStream);
    }

    @Override
    protected void onPostExecute(Object result) {
        // The cast matches parseResult's Bundle; a null result stays null.
        postResult((Bundle) result);
    }

}
