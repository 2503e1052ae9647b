/*
 * Runs a GET request on an AsyncTask background thread and turns the response into a typed result.
 * runRequest asks the subclass for query parameters through buildParams, and connect appends them
 * to the URL given as the first execute argument. connect then opens an HTTP or HTTPS connection
 * and returns a decompressed body stream only on a 200 answer, which parseResponse reads through a
 * buffer. Failures are logged to SentryLogger, some also as toasts, and the task yields null; a
 * 403 starts an account-status check instead. The open connection sits in the conn field from
 * connect until the cleanup in runRequest.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.requests;

import android.content.Context;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.StringRes;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.HttpsURLConnection;

import ru.weltarel.wolfy.tv.appcore.utils.SentryLogger;
import ru.weltarel.wolfy.tv.microimpuls.R;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;
import ru.weltarel.wolfy.tv.microimpuls.v2.loaders.AccountStatusLoader;

public abstract class HttpRequestTask<Params, Progress, Result> extends AsyncTask<String, Progress, Result> {

    /**
     * 12 s is always the read timeout and is also the default connect timeout; 5 s is there for
     * callers that want a shorter connect phase only.
     */
    public static final int CONNECT_TIMEOUT_MILLISECONDS_LONG = 12000;
    public static final int CONNECT_TIMEOUT_MILLISECONDS_SHORT = 5000;
    protected final Context context;
    /**
     * Has package visibility and stays null when the URL scheme is neither http nor https.
     */
    HttpURLConnection conn = null;
    private int connectTimeoutMillis = CONNECT_TIMEOUT_MILLISECONDS_LONG;

    protected HttpRequestTask(Context context) {
        this.context = context;
    }

    protected abstract Map<String, String> buildParams();

    /**
     * The value is read when connect runs in the background, so it must be set before execute to
     * take effect.
     */
    protected void setConnectTimeoutMillis(int connectTimeoutMillis) {
        this.connectTimeoutMillis = connectTimeoutMillis;
    }

    private InputStream connect(String url, Map<String, String> params) throws IOException, URISyntaxException {
        InputStream stream = null;
        Uri.Builder builder = Uri.parse(url).buildUpon();

        // Values are encoded by Uri.Builder and appended in the map's iteration order; a key
        // already present in url is not replaced, so the same key can appear twice.
        for (Map.Entry<String, String> pair : params.entrySet()) {
            builder.appendQueryParameter(pair.getKey(), pair.getValue());
        }

        String requestUrl = builder.build().toString();
        // Turning the string into a URI throws URISyntaxException on a malformed address before
        // any connection is opened.
        URL urlv = new URI(requestUrl).toURL();
        String protocol = urlv.getProtocol();
        SentryLogger.debugCapture(urlv.toString());

        if ("https".equals(protocol)) {
            conn = (HttpsURLConnection) urlv.openConnection();
        } else if ("http".equals(protocol)) {
            conn = (HttpURLConnection) urlv.openConnection();
        }

        // Any other scheme, such as ftp, leaves conn null: this is logged as fatal, and null is
        // returned without throwing.
        if (conn == null) {
            Exception exception = new Exception("Http connection initialize failed");
            SentryLogger.captureException(exception, SentryLogger.ErrorLevel.FATAL);
        } else {
            conn.setDoInput(true);
            conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
            conn.setRequestProperty("User-Agent", AppVariables.getUserAgent());
            conn.setReadTimeout(CONNECT_TIMEOUT_MILLISECONDS_LONG);
            conn.setConnectTimeout(connectTimeoutMillis);
            conn.setUseCaches(false);

            // A failed connect() only logs (for https) and shows a toast; execution still reaches
            // getResponseCode, and any exception it throws is handled in openInputStream.
            try {
                conn.connect();
            } catch (Exception e) {
                if ("https".equals(protocol)) {
                    MalformedURLException newExc = new MalformedURLException("https connection to server failed");
                    newExc.initCause(e);
                    SentryLogger.captureException(newExc, SentryLogger.ErrorLevel.WARNING, url);
                }
                showToast(R.string.connectionEstablishingError, Toast.LENGTH_SHORT);
            }

            int responseCode = conn.getResponseCode();

            // Only a 200 yields a stream; its wrapper follows Content-Encoding, which may be gzip
            // or deflate because both were advertised above. Every other code returns null, which
            // the caller handles like a network failure.
            if (HttpURLConnection.HTTP_OK == responseCode) {
                InputStream input = conn.getInputStream();

                if ("gzip".equalsIgnoreCase(conn.getContentEncoding())) {
                    stream = new GZIPInputStream(input);
                } else if ("deflate".equalsIgnoreCase(conn.getContentEncoding())) {
                    stream = new InflaterInputStream(input);
                } else {
                    stream = input;
                }
            } else if (HttpURLConnection.HTTP_FORBIDDEN == responseCode) {
                // A 403 is treated as an account problem: an account-status check is started and
                // this request returns null.
                requestAccountStatus();
            } else {
                Exception exception = new ConnectException("Server response code: " + responseCode);
                SentryLogger.captureException(exception, SentryLogger.ErrorLevel.ERROR, "On URL: " + urlv.toString());
            }
        }

        return stream;
    }

    /**
     * SocketTimeoutException is a subclass of InterruptedIOException, and the specific
     * IOExceptions are subclasses of IOException, so each must be caught before its parent.
     * inputStream stays null unless connect returned a stream.
     */
    private InputStream openInputStream(String[] strings) {
        InputStream inputStream = null;
        // buildParams runs here on the background thread, so subclass implementations run there
        // too.
        Map<String, String> params = buildParams();
        try {
            inputStream = connect(strings[0], params);
        } catch (SocketTimeoutException | UnknownHostException e) {
            showErrorToast(R.string.socketTimeoutExceptionWarning);
        } catch (MalformedURLException | URISyntaxException e) {
            SentryLogger.captureException(e, SentryLogger.ErrorLevel.FATAL);
        } catch (InterruptedIOException e) {
            SentryLogger.captureException(e, SentryLogger.ErrorLevel.WARNING);
            e.printStackTrace();
        } catch (IOException e) {
            SentryLogger.captureException(e, SentryLogger.ErrorLevel.ERROR);
            e.printStackTrace();
        } catch (Exception e) {
            SentryLogger.captureException(e, SentryLogger.ErrorLevel.ERROR);
            e.printStackTrace();
            showErrorToast(R.string.asyncNetworkConnectionErrorToast);
        }

        return inputStream;
    }

    /**
     * Called on the background thread with a buffered stream; any Jackson or IO exception it
     * throws becomes a log entry, sometimes a toast, and a null result in runRequest.
     */
    protected abstract Result parseResponse(Context context, InputStream inputStream) throws IOException;

    @Override
    protected Result doInBackground(String... params) {
        return runRequest(params);
    }

    /**
     * Overridable entry point. The first string must be the URL; ParentPinRequest checks its
     * arguments before delegating here.
     */
    protected Result runRequest(String... strings) {
        Result result = null;
        InputStream inputStream = openInputStream(strings);

        // With a stream, the response is parsed and then the stream is closed and the connection
        // dropped in finally, whatever the parse outcome. Without a stream, only the connection is
        // dropped, if one was created.
        if (inputStream != null) {
            try {
                InputStream bufferStream = new BufferedInputStream(inputStream);
                result = parseResponse(context, bufferStream);
            } catch (JsonParseException e) {
                SentryLogger.captureException(e, SentryLogger.ErrorLevel.FATAL, "Json parser exception");
                showErrorToast(R.string.asyncNetworkConnectionErrorToast);
            } catch (JsonGenerationException e) {
                SentryLogger.captureException(e, SentryLogger.ErrorLevel.ERROR, "Json generation exception");
                showErrorToast(R.string.asyncNetworkConnectionErrorToast);
            } catch (SQLiteFullException e) {
                showToast(R.string.deviceMemoryIsFull, Toast.LENGTH_LONG);
            } catch (InterruptedIOException e) {
                SentryLogger.captureException(e, SentryLogger.ErrorLevel.INFO, "Json getting interrupted");
            } catch (IOException e) {
                SentryLogger.captureException(e, SentryLogger.ErrorLevel.WARNING, "Stream exception");
                showErrorToast(R.string.asyncNetworkConnectionErrorToast);
            } finally {
                try {
                    // Without a stream the connection is dropped below; conn is an instance field
                    // so one task must not run two requests at once.
                    inputStream.close();
                    // If close() throws, disconnect is skipped, and only a debug entry is logged.
                    conn.disconnect();
                } catch (IOException e) {
                    SentryLogger.debugCapture("HttpError", "conn.disconnect()");
                }
            }
        } else if (conn != null) {
            conn.disconnect();
        }

        return result;
    }

    /**
     * Goes through the main-loop toast helper because callers such as connect run on the
     * background thread. The same text is also logged at INFO level, and nothing happens when
     * context is null.
     */
    private void showToast(@StringRes int messageId, int duration) {
        if (context != null) {
            AppUtils.showMainLoopToast(context, context.getString(messageId), duration, null);
            SentryLogger.captureException(new Exception(context.getString(messageId)), SentryLogger.ErrorLevel.INFO);
        }
    }

    /**
     * The loader runs separately on the shared app executor; this task does not wait for its
     * result.
     */
    private void requestAccountStatus() {
        if (context != null) {
            String url = AppVariables.getAccountStatusUrl();
            ExecutorService appExecutor = AppVariables.getAppExecutor();
            new AccountStatusLoader(context, true).executeOnExecutor(appExecutor, url, "GET");
        }
    }

    private void showErrorToast(@StringRes int resourceId) {
        showToast(resourceId, Toast.LENGTH_SHORT);
    }

}
