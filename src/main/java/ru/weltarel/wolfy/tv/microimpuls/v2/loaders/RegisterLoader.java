/*
 * Sends a registration request with a comment, a phone number and an SMS flag, plus the client id,
 * the API key and the default activation period. It parses the reply into an
 * OnRegisterResponseEvent and posts it on the default bus. Every delivery posts an event, so
 * subscribers see both success and failure through the same event type.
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
import ru.weltarel.wolfy.tv.microimpuls.v2.events.OnRegisterResponseEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2.requests.HttpRequestTask;

/**
 * Загрузчик регистрации
 */
public class RegisterLoader extends HttpRequestTask<String, Void, Object> {

    private final String comment;
    /**
     * A long carries no leading zeros, so the number is sent in its plain decimal form.
     */
    private final long phoneNumber;
    /**
     * Kept as a byte and sent with String.valueOf, so a value of 1 is sent as "1".
     */
    private final byte sendSms;

    public RegisterLoader(Context context, String userComment, long number, byte sendSms) {
        super(context);
        comment = userComment;
        phoneNumber = number;
        this.sendSms = sendSms;
    }

    @Override
    protected Map<String, String> buildParams() {
        // The capacity of 6 matches the six entries put below.
        Map<String, String> postParams = new HashMap<>(6);
        postParams.put(context.getString(R.string.comment), comment);
        postParams.put(context.getString(R.string.phoneNumber), String.valueOf(phoneNumber));
        // The activation period comes from AppVariables when buildParams runs, not from the
        // constructor.
        postParams.put(context.getString(R.string.signupAutoActivationPeriod) ,
                String.valueOf(AppVariables.getDefaultActivationDays()));
        postParams.put(context.getString(R.string.sendSms), String.valueOf(sendSms));
        postParams.put(context.getString(R.string.clientIdParamName),
                AppVariables.getClientId(context));
        postParams.put(context.getString(R.string.apiKeyParamName), AppVariables.getApiKey());
        return postParams;
    }

    protected OnRegisterResponseEvent parseRegisterResponse(Context context,
                                                            InputStream registerData) throws IOException {
        return ApiResponseParser.parseRegisterResponse(registerData);
    }

    protected void deliverResult(OnRegisterResponseEvent registerResponse) {
        super.onPostExecute(registerResponse);
        // A failed request is posted as the response code -1.
        if (registerResponse == null) {
            registerResponse = new OnRegisterResponseEvent();
            registerResponse.setResponseCode(-1);
        }
        BusProvider.postDefault(registerResponse);
    }

    @Override
    protected Object parseResponse(Context context, InputStream response) throws IOException {
        return this.parseRegisterResponse(context, response);
    }

    @Override
    protected void onPostExecute(Object o) {
        deliverResult((OnRegisterResponseEvent) o);
    }
}
