/*
 * Requests the channel list with the basic API GET parameters, parses it and reports success or
 * failure to an optional IChannelsListLoadedListener. parseChannelsList is the overridable parsing
 * step; parseResponse routes to it, which lets subclasses swap the parser. deliverResult runs from
 * onPostExecute after the superclass step.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.loaders;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import ru.weltarel.wolfy.tv.appcore.utils.SentryLogger;
import ru.weltarel.wolfy.tv.microimpuls.model.ApiResponseParser;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;
import ru.weltarel.wolfy.tv.microimpuls.v2.interfaces.fragments.IChannelsListLoadedListener;
import ru.weltarel.wolfy.tv.microimpuls.v2.requests.HttpRequestTask;

/**
 * Загрузчик списка каналов
 */
@Deprecated
public class LegacyChannelsListLoader extends HttpRequestTask<String, Void, Object> {

    /**
     * May be null; in that case the result is parsed but reported to nobody.
     */
    private final IChannelsListLoadedListener listener;

    public LegacyChannelsListLoader(Context context, IChannelsListLoadedListener requestDoneListener) {
        super(context);
        listener = requestDoneListener;
    }

    protected Boolean parseChannelsList(Context context, InputStream response) throws IOException {
        return ApiResponseParser.parseChannels(context, response);
    }

    @Override
    protected Map<String, String> buildParams() {
        return AppUtils.getBasicApiGetRequestParams(context);
    }

    protected void deliverResult(Boolean result) {
        super.onPostExecute(result);
        if (listener != null) {
            // Null is reported as false, so the listener gets a plain boolean.
            if (result == null) result = false;
            // An exception thrown by the listener is logged at error level and swallowed, so it
            // does not propagate out of onPostExecute.
            try {
                listener.onChannelsDataLoaded(result);
            } catch (Exception exception) {
                SentryLogger.captureException(exception, SentryLogger.ErrorLevel.ERROR);
            }
        }
    }

    @Override
    protected Object parseResponse(Context context, InputStream inStream) throws IOException {
        return this.parseChannelsList(context, inStream);
    }

    @Override
    protected void onPostExecute(Object o) {
        deliverResult((Boolean) o);
    }
}
