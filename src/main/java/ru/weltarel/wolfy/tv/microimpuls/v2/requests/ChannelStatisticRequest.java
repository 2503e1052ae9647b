/*
 * Sends a channel id and a channel session, both turned into strings, as query parameters on top
 * of the basic API parameters. The whole response body is read as text on the background thread.
 * On the UI thread that text goes to the optional listener, which has to be set before the task
 * finishes. A null result, for example when no stream was opened, reaches no one.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.requests;

import android.content.Context;

import java.io.InputStream;
import java.util.Map;

import ru.weltarel.wolfy.tv.microimpuls.R;
import ru.weltarel.wolfy.tv.microimpuls.model.ApiResponseParser;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;

public class ChannelStatisticRequest extends HttpRequestTask<Void, Void, String> {

    private Listener listener;
    private final String channelSession;
    private final String channelId;

    public ChannelStatisticRequest(Context context, int channelId, int channelSession) {
        super(context);
        this.channelSession = String.valueOf(channelSession);
        this.channelId = String.valueOf(channelId);

    }

    /**
     * Starts from the shared basic GET parameters and adds the two statistic values under names
     * taken from string resources; because Map.put overwrites, a resource name equal to a basic
     * key would replace that key's value.
     */
    private Map<String, String> buildRequestParams() {
        Map<String, String> params = AppUtils.getBasicApiGetRequestParams(context);
        params.put(context.getString(R.string.statisticChannelIdParamName), channelId);
        params.put(context.getString(R.string.statisticChannelSessionParamName), channelSession);
        return params;
    }

    @Override
    protected String parseResponse(Context context, InputStream inputStream) {
        return readStatistic(context, inputStream);
    }

    protected String readStatistic(Context context, InputStream inputStream) {
        return ApiResponseParser.readStreamToString(inputStream);
    }

    @Override
    protected Map<String, String> buildParams() {
        return buildRequestParams();
    }

    @Override
    protected void onPostExecute(String statistic) {
        onStatisticRead(statistic);
    }

    /**
     * super.onPostExecute runs first, then the listener; a listener set after this point never
     * hears about this task.
     */
    protected void onStatisticRead(String statistic) {
        super.onPostExecute(statistic);

        // The callback is skipped when no listener is set or when the request produced no text, so
        // a listener only ever sees a non-null statistic.
        if (listener != null && statistic != null) {
            listener.onStatisticReceived(statistic);
        }
    }

    public void setListener(ChannelStatisticRequest.Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onStatisticReceived(String statistic);
    }
}
