/*
 * Hands a presenter across re-creation of its view by keeping it briefly in an in-memory Guava
 * cache (10 entries, 30 s after write). savePresenter stores it under a fresh id written into the
 * Bundle, and takePresenter reads that id back and removes the entry.
 */
package ru.weltarel.wolfy.tv.microimpuls.mvp;

import android.os.Bundle;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.BasePresenter;

public class PresenterCache {

    private static PresenterCache instance;
    private final Cache<Long, BasePresenter<?, ?>> cache;
    private final AtomicLong idCounter = new AtomicLong();

    PresenterCache(long maxSize, long expireTimeout, TimeUnit expireTimeoutUnit) {
        cache = CacheBuilder.newBuilder()
                .maximumSize(maxSize)
                .expireAfterWrite(expireTimeout, expireTimeoutUnit)
                .build();
    }

    public static PresenterCache getInstance() {
        if (instance == null) {
            instance = new PresenterCache(10, 30, TimeUnit.SECONDS);
        }
        return instance;
    }

    public <P extends BasePresenter<?, ?>> P takePresenter(Bundle arguments) {
        // A bundle without the key yields id 0, which is never issued because ids start at 1, so
        // the result is then null. An entry that has expired or been evicted also gives null.
        Long presenterId = arguments.getLong("presenter_id");
        @SuppressWarnings("unchecked") P presenter = (P) cache.getIfPresent(presenterId);
        cache.invalidate(presenterId);
        return presenter;
    }

    public void savePresenter(BasePresenter<?, ?> presenter, Bundle arguments) {
        long id = idCounter.incrementAndGet();
        cache.put(id, presenter);
        arguments.putLong("presenter_id", id);
    }
}
