/*
 * Loads the program list of one channel for one date and reports the count of programs added to an
 * IProgramsListLoader. Callers pass request params in which index 2 is the channel id and index 3
 * is the date. loadPrograms stores these in fields before the request runs, so buildParams and
 * parseProgramsList can read them. Both doInBackground and runRequest route to loadPrograms.
 * cancelLoading stops the task and silences the listener.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.loaders;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import ru.weltarel.wolfy.tv.appcore.utils.SentryLogger;
import ru.weltarel.wolfy.tv.microimpuls.R;
import ru.weltarel.wolfy.tv.microimpuls.model.ApiResponseParser;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;
import ru.weltarel.wolfy.tv.microimpuls.v2.interfaces.fragments.IProgramsListLoader;
import ru.weltarel.wolfy.tv.microimpuls.v2.requests.HttpRequestTask;

/**
 * Загрузчик программ каналов
 */
public class ProgramListLoader extends HttpRequestTask<String, Void, Object> {

    private IProgramsListLoader listener;
    /**
     * Filled by loadPrograms before the request runs; buildParams adds these values to the basic
     * API parameters.
     */
    private String date;
    private String channelId;
    /**
     * Set by cancelLoading; once it is true, deliverResult no longer notifies the listener.
     */
    private boolean cancelled = false;

    public ProgramListLoader(Context context, IProgramsListLoader requestDoneListener) {
        super(context);
        listener = requestDoneListener;
    }

    protected Integer parseProgramsList(Context context, InputStream response) throws IOException {
        return ApiResponseParser.parseProgramsList(context, channelId, date, response);
    }

    /**
     * Expects the channel id at index 2 and the date at index 3; returns -1 if they are missing.
     */
    protected Integer loadPrograms(String... params) {
        // Stays -1 when the params are incomplete, so the listener receives -1 rather than a
        // count.
        Integer result = -1;
        // For example, params of length 3 fail the first check and are logged without sending a
        // request.
        if (params.length < 4 || params[2] == null || params[3] == null) {
            SentryLogger.captureException(
                    new Exception("ProgramListLoader: parameter is not specified"));
        } else {
            channelId = params[2];
            date = params[3];
            // Calls the superclass directly, because this class's own runRequest routes back here
            // and would recurse without end.
            result = (Integer) super.runRequest(params);
        }
        return result;
    }

    @Override
    protected Map<String, String> buildParams() {
        Map<String, String> params = AppUtils.getBasicApiGetRequestParams(context);
        params.put(context.getString(R.string.channelIdParamName), channelId);
        params.put(context.getString(R.string.dateParamName), date);
        return params;
    }

    protected void deliverResult(Integer response) {
        super.onPostExecute(response);
        if (!cancelled && listener != null) listener.onProgramsListLoaded(response);
    }

    @Override
    protected Object parseResponse(Context context, InputStream response) throws IOException {
        return this.parseProgramsList(context, response);
    }

    @Override
    protected Object runRequest(String... params) {
        return loadPrograms(params);
    }

    public void cancelLoading() {
        // cancel(true) is called first; the flag then guards deliverResult.
        cancel(true);
        cancelled = true;
    }

    @Override
    protected Object doInBackground(String... params) {
        return loadPrograms(params);
    }

    @Override
    protected void onPostExecute(Object o) {
        deliverResult((Integer) o);
    }
}
