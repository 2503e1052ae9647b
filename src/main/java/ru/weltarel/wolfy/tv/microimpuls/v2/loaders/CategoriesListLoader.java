/*
 * Requests channel categories with the basic API GET parameters and reports the parse outcome as
 * an OnLoadedCategoriesListEvent on the default bus. parseResponse returns the Boolean from the
 * parser as an Object, and onPostExecute casts it back before deliverResult posts it.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.loaders;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import ru.weltarel.wolfy.tv.microimpuls.model.ApiResponseParser;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnLoadedCategoriesListEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.requests.HttpRequestTask;

/**
 * Загрузчик списка категорий
 */
public class CategoriesListLoader extends HttpRequestTask<String, Void, Object> {

    public CategoriesListLoader(Context context) {
        super(context);
    }

    protected Boolean parseCategories(Context context, InputStream response) throws IOException {
        return ApiResponseParser.parseChannelCategories(context, response);
    }

    @Override
    protected Map<String, String> buildParams() {
        return AppUtils.getBasicApiGetRequestParams(context);
    }

    protected void deliverResult(Boolean status) {
        super.onPostExecute(status);
        // A null result is posted as false, so each delivery sends one event with a definite
        // status.
        if (status == null) status = false;
        BusProvider.postDefault(new OnLoadedCategoriesListEvent(status));
    }

    @Override
    protected Object parseResponse(Context context, InputStream response) throws IOException {
        return this.parseCategories(context, response);
    }

    @Override
    protected void onPostExecute(Object o) {
        // The cast relies on parseResponse returning a Boolean or null.
        deliverResult((Boolean) o);
    }
}
