/*
 * Requests the URL for one program of a channel at a given play time and hands the parsed String
 * to an optional IOnProgramUrlRequestDoneListener. Unlike the other loaders, it builds its own
 * parameters from the stored auth key and AppVariables rather than from the basic API parameters.
 * All request values are fixed in the constructor.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.loaders;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import ru.weltarel.wolfy.tv.microimpuls.R;
import ru.weltarel.wolfy.tv.microimpuls.model.ApiResponseParser;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.model.ImpulsAppContext;
import ru.weltarel.wolfy.tv.microimpuls.v2.interfaces.IOnProgramUrlRequestDoneListener;
import ru.weltarel.wolfy.tv.microimpuls.v2.requests.HttpRequestTask;

/**
 * Загрузчик ссылки на передачу
 */
public class ProgramUrlLoader extends HttpRequestTask<String, Void, Object> {

    private final IOnProgramUrlRequestDoneListener listener;
    private final int channelId;
    private final String authKey;
    private final long time;
    private final long programId;

    public ProgramUrlLoader(Context context, int channel, String auth, long program, long playTime,
                            IOnProgramUrlRequestDoneListener requestDoneListener) {
        // Keeps the application context rather than the context that was passed in.
        super(context.getApplicationContext());
        channelId = channel;
        authKey = auth;
        programId = program;
        time = playTime;
        listener = requestDoneListener;
    }

    protected String parseUrl(Context context, InputStream parsedData) throws IOException {
        return ApiResponseParser.parseProgramUrl(parsedData);
    }

    @Override
    protected Map<String, String> buildParams() {
        // A fresh map: the auth key, device name, client id and API key are set here rather than
        // taken from the shared basic parameters.
        Map<String, String> params = new HashMap<>();
        ((ImpulsAppContext) context.getApplicationContext()).getAppVariables();
        params.put(context.getString(R.string.authkey), authKey);
        params.put(context.getString(R.string.deviceParamName), AppVariables.getDeviceName());
        params.put(context.getString(R.string.clientIdParamName), AppVariables.getClientId(context));
        params.put(context.getString(R.string.apiKeyParamName), AppVariables.getApiKey());
        // These four keys are literal strings, while the others are read from string resources.
        // Each numeric value is sent in decimal, so a channel of 5 becomes "5".
        params.put("cid", String.valueOf(channelId));
        params.put("pid", String.valueOf(programId));
        params.put("time", String.valueOf(time));
        params.put("redirect", "0");
        return params;
    }

    protected void deliverResult(String url) {
        super.onPostExecute(url);
        // The listener may be null, in which case the URL is dropped.
        if (listener != null) listener.onProgramRequestDone(url);
    }

    @Override
    protected Object parseResponse(Context context, InputStream response) throws IOException {
        return this.parseUrl(context, response);
    }

    @Override
    protected void onPostExecute(Object o) {
        deliverResult((String) o);
    }
}
