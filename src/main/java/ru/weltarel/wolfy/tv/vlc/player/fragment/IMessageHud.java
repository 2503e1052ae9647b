/*
 * Commands a player sends to its HUD: progress, seek and pause availability, play icon, system UI
 * listener setup, overlay showing, and whether progress may be pushed now.
 */
package ru.weltarel.wolfy.tv.vlc.player.fragment;

@Deprecated
public interface IMessageHud {

    void cleanUI();
    void updateSeekableEnabled(boolean seekable);
    void updatePausable(boolean pausable);
    void updateOverlayProgress(int length, int time);
    void updateOverlayPausePlay(boolean isPlaying);
    void initUI();
    void showOverlayHud(boolean forceCheck);
    void showOverlayHudTimeout(int timeout);
    boolean isProgressShowAble();
}
