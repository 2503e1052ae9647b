/*
 * HTTP task that loads the list of child clients with the basic GET parameters. The parser builds
 * the OnChildClientsListLoadedEvent itself, and onPostExecute posts that event, or an empty one
 * when there is no result.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.loaders;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import ru.weltarel.wolfy.tv.microimpuls.model.ApiResponseParser;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;
import ru.weltarel.wolfy.tv.microimpuls.v2.requests.HttpRequestTask;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnChildClientsListLoadedEvent;

public class ChildClientsListRequest extends HttpRequestTask<String, Void, Object> {

    public ChildClientsListRequest(Context context) {
        super(context);
    }

    @Override
    protected Map<String, String> buildParams() {
        return AppUtils.getBasicApiGetRequestParams(context);
    }

    /**
     * Returns the finished event rather than a flag, so postResult can post it unchanged.
     */
    protected OnChildClientsListLoadedEvent parseResult(Context context, InputStream inputStream) throws IOException {
        return ApiResponseParser.parseChildClients(inputStream);
    }

    protected void postResult(OnChildClientsListLoadedEvent result) {
        // A failed request is posted as an event without a list.
        BusProvider.postDefault(result == null ? new OnChildClientsListLoadedEvent() : result);
    }

    @Override
    protected Object parseResponse(Context context, InputStream inputStream) throws IOException {
        return parseResult(context, inputStream);
    }

    @Override
    protected void onPostExecute(Object result) {
        // The cast must match parseResult's return type; null goes on to postResult, which
        // substitutes an empty event.
        postResult((OnChildClientsListLoadedEvent) result);
    }
}
