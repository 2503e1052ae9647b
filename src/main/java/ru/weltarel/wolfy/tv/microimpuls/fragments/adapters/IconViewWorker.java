/*
 * Loads an image into an ImageView through Picasso. When the worker is built with fromCache set,
 * it first tries the local cache only and falls back to a network load if that fails. The public
 * entry setIconFromCacheOrReload drops null or empty URLs and turns a path starting with "/" into
 * a full portal URL, then loadImage picks the cache or network route. The drawable in
 * defaultImageRes is shown when the network load fails. Call setDefaultImage before loading, since
 * it only changes that field and returns the same worker so calls can be chained.
 */
package ru.weltarel.wolfy.tv.microimpuls.fragments.adapters;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import ru.weltarel.wolfy.tv.appcore.utils.SentryLogger;
import ru.weltarel.wolfy.tv.microimpuls.R;
import ru.weltarel.wolfy.tv.microimpuls.ServerEndpoints;

public class IconViewWorker {

    private final Context context;
    /**
     * Fallback drawable for a failed or empty network load; setDefaultImage replaces it for later
     * loads only.
     */
    private int defaultImageRes = R.drawable.channel_blank_icon;
    /**
     * Fixed at construction and decides for every call whether the cache is tried before the
     * network.
     */
    private final boolean fromCache;

    public IconViewWorker(Context c, boolean fromCache) {
        context = c;
        this.fromCache = fromCache;
    }

    /**
     * Failures thrown while the Picasso request is built are reported to Sentry:
     * IllegalArgumentException as a debug event, anything else as an error. Errors raised later
     * inside callbacks are outside this try.
     */
    private void loadImage(final ImageView view, final String url) {
        try {
            if (fromCache) {
                loadFromCache(view, url);
            } else {
                loadFromNetwork(view, url);
            }
        } catch (IllegalArgumentException ex) {
            SentryLogger.debugCapture("ImageView destroyed before loading done", ex.getMessage());
        } catch (Exception ex) {
            SentryLogger.captureException(ex, SentryLogger.ErrorLevel.ERROR, "Pic file loading fail");
        }
    }

    private void loadFromCache(final ImageView view, final String url) {
        if (context != null && view != null) {
            // OFFLINE restricts this request to cached data. A cache miss lands in onError, which
            // starts a second, network request for the same URL and view.
            Picasso.with(context).load(url).networkPolicy(NetworkPolicy.OFFLINE).into(view, new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError() {
                            loadFromNetwork(view, url);
                        }
                    }
            );
        }
    }

    private void loadFromNetwork(final ImageView view, final String url) {
        if (context != null && view != null) {
            Callback callback = new Callback() {

                @Override
                public void onSuccess() {

                }

                @Override
                public void onError() {
                    Log.v("Picasso", "Could not fetch image");
                }
            };

            // TextUtils.isEmpty treats both null and "" as empty, so such a URL shows the default
            // drawable instead of starting a request.
            if (TextUtils.isEmpty(url)) {
                Picasso.with(context).load(defaultImageRes).into(view, callback);
            } else {
                // error() makes Picasso show the default drawable when the download fails; the
                // callback then only logs.
                Picasso.with(context).load(url).error(defaultImageRes).into(view, callback);
            }
        }
    }

    public IconViewWorker setDefaultImage(@DrawableRes final int res) {
        defaultImageRes = res;

        return this;
    }

    /**
     * Подгрузить картинку по URL: при включённом кэше сначала пытаемся получить
     * её из кэша, а если не выйдет - то с сервера.
     * view - View куда подставить картинку, url - URL картинки на сервере
     * (относительный URL дополняется адресом портала).
     */
    public void setIconFromCacheOrReload(final ImageView view, final String url) {
        // Rejected input returns before any load, so the view keeps whatever image it already had.
        if (view == null || url == null || "".equals(url)) return;

        // A leading "/" means a path on the portal: with portal address P, "/img/a.png" becomes P
        // + "/img/a.png". If the portal address is empty the path is passed on unchanged.
        final String resultUrl = url.startsWith("/") && !"".equals(ServerEndpoints.getPortalUrl())
                ? ServerEndpoints.getPortalUrl() + url
                : url;

        loadImage(view, resultUrl);
    }
}
