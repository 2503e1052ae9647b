/*
 * Fetches the account status with the basic API GET parameters, parses the response into an
 * AccountStatusReceivedEvent and posts it on the default bus. parseResponse produces the event as
 * an Object, and onPostExecute casts it back before passing it to deliverResult, so both must
 * agree on the event type. A null event posts nothing. When the loader is built with invalidate
 * set and the status is 0, a second event asking to invalidate the database and reload the
 * channels follows the status event.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.loaders;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import ru.weltarel.wolfy.tv.microimpuls.model.ApiResponseParser;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.AccountStatusReceivedEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.RequestInvalidateDatabaseAndReloadChannelsList;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2.requests.HttpRequestTask;

/**
 * Loads account status
 */
public final class AccountStatusLoader extends HttpRequestTask<String, Void, Object> {

    /**
     * Set once by the constructor; it decides whether a zero status also triggers the reload
     * request.
     */
    private boolean invalidateDatabase = false;

    public AccountStatusLoader(Context context, boolean invalidate) {
        super(context);
        invalidateDatabase = invalidate;
    }

    @Override
    protected Map<String, String> buildParams() {
        return AppUtils.getBasicApiGetRequestParams(context);
    }

    protected AccountStatusReceivedEvent parseAccountStatus(Context context, InputStream response) throws IOException {
        return ApiResponseParser.parseAccountStatus(context, response);
    }

    protected void deliverResult(AccountStatusReceivedEvent event) {
        super.onPostExecute(event);
        if (event != null) {
            BusProvider.postDefault(event);
            if (invalidateDatabase && event.getStatus() == 0) {
                BusProvider.postDefault(new RequestInvalidateDatabaseAndReloadChannelsList());
            }
        }
    }

    @Override
    protected Object parseResponse(Context context, InputStream response) throws IOException {
        return this.parseAccountStatus(context, response);
    }

    @Override
    protected void onPostExecute(Object o) {
        deliverResult((AccountStatusReceivedEvent) o);
    }
}
