/*
 * HTTP task that loads the full channel list using only the basic GET parameters.
 * ApiResponseParser.parseChannels turns the response into a success flag. onPostExecute posts it
 * as an OnChannelsListLoadedEvent.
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
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnChannelsListLoadedEvent;

public class ChannelsListRequest extends HttpRequestTask<String, Void, Object> {

    public ChannelsListRequest(Context context) {
        super(context);
    }

    protected Boolean parseResult(Context context, InputStream inputStream) throws IOException {
        return ApiResponseParser.parseChannels(context, inputStream);
    }

    @Override
    protected Map<String, String> buildParams() {
        return AppUtils.getBasicApiGetRequestParams(context);
    }

    protected void postResult(Boolean result) {
        super.onPostExecute(result);
        // A null result becomes false, so listeners always get an event with a definite outcome.
        if (result == null)
            result = false;
        BusProvider.postDefault(new OnChannelsListLoadedEvent(result));
    }

    @Override
    protected Object parseResponse(Context context, InputStream inputStream) throws IOException {
        return parseResult(context, inputStream);
    }

    @Override
    protected void onPostExecute(Object result) {
        // The cast matches parseResult's Boolean return; null is handled in postResult.
        postResult((Boolean) result);
    }
}
