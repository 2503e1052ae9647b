/*
 * Requests the categorized TV categories with the basic API GET parameters, parses them through
 * ApiResponseParser and announces the Boolean outcome as an OnLoadedCategorizedTvCategoriesEvent
 * on the default bus. parseResponse and onPostExecute pass the result as Object, so the cast in
 * onPostExecute depends on parseCategorizedCategories returning a Boolean.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.loaders;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import ru.weltarel.wolfy.tv.microimpuls.model.ApiResponseParser;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnLoadedCategorizedTvCategoriesEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.requests.HttpRequestTask;

/**
 * Загрузчик у красивых категорий и списков каналов
 */
public class CategorizedTvCategoriesLoader extends HttpRequestTask<String, Void, Object> {

    public CategorizedTvCategoriesLoader(Context context) {
        super(context);
    }

    protected Boolean parseCategorizedCategories(Context context, InputStream response) throws IOException {
        return ApiResponseParser.parseCategorizedTvCategories(context, response);
    }

    @Override
    protected Map<String, String> buildParams() {
        return AppUtils.getBasicApiGetRequestParams(context);
    }

    protected void deliverResult(Boolean status) {
        super.onPostExecute(status);
        // Null becomes false, so subscribers can read the status without a null check, and each
        // delivery posts exactly one event.
        if (status == null) status = false;
        BusProvider.postDefault(new OnLoadedCategorizedTvCategoriesEvent(status));
    }

    @Override
    protected Object parseResponse(Context context, InputStream response) throws IOException {
        return this.parseCategorizedCategories(context, response);
    }

    @Override
    protected void onPostExecute(Object o) {
        deliverResult((Boolean) o);
    }
}
