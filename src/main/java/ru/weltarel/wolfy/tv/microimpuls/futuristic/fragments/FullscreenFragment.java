package ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments;

import android.support.v4.app.Fragment;
import android.view.KeyEvent;

/**
 * A main-screen fragment that takes the remote's key presses: OK that nothing else took switches
 * its player between the preview and full screen.
 */
public abstract class FullscreenFragment extends Fragment {

    /**
     * Both D-pad centre and Enter count as OK, and every PlayerFragment among the children
     * toggles. Other keys are ignored.
     */
    public void onKeyDown(int keyCode) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            for (Fragment child : getChildFragmentManager().getFragments()) {
                if (child instanceof PlayerFragment) ((PlayerFragment) child).toggleFullscreen();
            }
        }
    }
}
