/*
 * Stand-in for the VLC Android application's PlaybackService. It decodes nothing: it reports the
 * position in the media it was given (advancing with the clock while it plays) and its length,
 * which for an archive programme is the span between its Unix begin and end times.
 */
package org.videolan.vlc;

import android.net.Uri;
import android.os.SystemClock;

public class PlaybackService {

    private long position;
    private long startedAt = -1;
    private long utsBeginTime, utsEndTime;
    private boolean hasArchive;

    /**
     * Ignores the URI, unlike VLC's service, which opens and plays it.
     */
    public void load(Uri uri) {
        position = 0;
        startedAt = SystemClock.uptimeMillis();
    }

    public long getTime() {
        return startedAt < 0 ? position : position + SystemClock.uptimeMillis() - startedAt;
    }

    public void setTime(long time) {
        position = time;
        if (startedAt >= 0) startedAt = SystemClock.uptimeMillis();
    }

    public long getLength() {
        return hasArchive ? (utsEndTime - utsBeginTime) * 1000 : 0;
    }

    public void setUTSBeginTime(long utsBeginTime) {
        this.utsBeginTime = utsBeginTime;
    }

    public void setUTSEndTime(long utsEndTime) {
        this.utsEndTime = utsEndTime;
    }

    public void setHasArchive(boolean hasArchive) {
        this.hasArchive = hasArchive;
    }
}
