package ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments;

import android.support.v4.app.Fragment;

/**
 * A main-screen fragment that takes the remote's key presses, for example to go full screen.
 */
public abstract class FullscreenFragment extends Fragment {

    public void onKeyDown(int keyCode) {
    }
}
