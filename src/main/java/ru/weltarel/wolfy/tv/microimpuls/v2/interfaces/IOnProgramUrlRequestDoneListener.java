package ru.weltarel.wolfy.tv.microimpuls.v2.interfaces;

import android.support.annotation.Nullable;

/**
 * Told the programme URL that the server gave, or null when the request failed.
 */
public interface IOnProgramUrlRequestDoneListener {
    /**
     * A null url means the request failed, so check it before use.
     */
    void onProgramRequestDone(@Nullable String url);
}
