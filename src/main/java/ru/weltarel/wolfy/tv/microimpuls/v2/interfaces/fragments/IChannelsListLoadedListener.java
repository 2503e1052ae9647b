package ru.weltarel.wolfy.tv.microimpuls.v2.interfaces.fragments;

/**
 * Told when a channel list load has ended.
 */
public interface IChannelsListLoadedListener {
    /**
     * @param result true when the list was loaded and stored
     */
    void onChannelsDataLoaded(boolean result);
}
