/*
 * HTTP task that loads the TV channels of one category. buildParams adds the category id to the
 * basic GET parameters. parseResponse hands the stream to
 * ApiResponseParser.parseCategorizedChannels, which returns a success flag. onPostExecute then
 * posts an OnLoadedCategorizedTvChannelsEvent carrying that flag and the category id.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.loaders;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import ru.weltarel.wolfy.tv.microimpuls.R;
import ru.weltarel.wolfy.tv.microimpuls.model.ApiResponseParser;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;
import ru.weltarel.wolfy.tv.microimpuls.v2.requests.HttpRequestTask;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnLoadedCategorizedTvChannelsEvent;

public class CategorizedTvChannelsRequest extends HttpRequestTask<String, Void, Object> {
    /**
     * The value -1 means no category filter: the parameter is then left out of the request.
     */
    private final int categoryId;

    public CategorizedTvChannelsRequest(Context context, int categoryId) {
        super(context);
        this.categoryId = categoryId;
    }

    protected Boolean parseResult(Context context, InputStream inputStream) throws IOException {
        return ApiResponseParser.parseCategorizedChannels(context, inputStream, categoryId);
    }

    @Override
    protected Map<String, String> buildParams() {
        Map<String, String> params = AppUtils.getBasicApiGetRequestParams(context);
        if (categoryId != -1) {
            // ИД категории передаём только когда он не равен -1
            params.put(context.getString(R.string.categorizedTvCategoryId), String.valueOf(categoryId));
        }
        return params;
    }


    protected void postResult(Boolean result) {
        super.onPostExecute(result);
        // A null result is reported as false, so subscribers always receive an event with a
        // definite flag.
        if (result == null)
            result = false;
        BusProvider.postDefault(new OnLoadedCategorizedTvChannelsEvent(result, categoryId));
    }

    @Override
    protected Object parseResponse(Context context, InputStream inputStream) throws IOException {
        return parseResult(context, inputStream);
    }

    @Override
    protected void onPostExecute(Object result) {
        // The cast matches parseResult's Boolean; null passes through to postResult.
        postResult((Boolean) result);
    }
}
