/*
 * Places a PlayerFragment and a HudFragment as child fragments and connects them to each other.
 * The HUD gets the player as its MessagePlayer, and the player gets the HUD's IMessageHud adapter.
 * The children are added once in onCreateView and are wired on every onResume, after the add
 * transaction has run.
 */
package ru.weltarel.wolfy.tv.vlc.player.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import im.micro.dimm.R;

import java.util.List;

@Deprecated
public class SplitControlPlayerFragment extends Fragment {

    /**
     * Both listener fields stay null until setListeners finds both children.
     */
    IMessageHud hudMessagesListener;
    HudFragment.MessagePlayer playerMessagesListener;

    private static final String PLAYER_TAG = "playerFragment";
    private static final String HUD_TAG = "hudFragment";

    /**
     * Looks up both children by tag and wires them only when both exist; if either is missing,
     * nothing changes and the next onResume tries again.
     */
    private void setListeners() {
        HudFragment hud = (HudFragment) getChildFragmentManager().findFragmentByTag(HUD_TAG);
        PlayerFragment player = (PlayerFragment) getChildFragmentManager().findFragmentByTag(PLAYER_TAG);
        if (player != null && hud != null) {
            hudMessagesListener = hud.getChangesListener();
            playerMessagesListener = player;
            hud.setMessagePlayerListener(playerMessagesListener);
            player.setHudMessageInterface(hudMessagesListener);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.split_player_controls, container, false);

        PlayerFragment playerFragment;
        HudFragment hudFragment;

        FragmentManager childFragMan = getChildFragmentManager();
        List<Fragment> fragments = childFragMan.getFragments();

        // Children that were restored or already added are not created again.
        if (childFragMan.findFragmentByTag(PLAYER_TAG) != null) {
            // The children already exist, so only the fragment count is logged.
            Log.e("FRAGMENTS Length", String.valueOf(fragments.size()));
        } else {

            playerFragment = new PlayerFragment();
            hudFragment = new HudFragment();

            // Both adds share one transaction, so the HUD and the player are attached together.
            FragmentTransaction childFragTrans = childFragMan.beginTransaction();
            childFragTrans.add(R.id.hudPlaceholder, hudFragment, HUD_TAG);
            childFragTrans.addToBackStack("C");
            childFragTrans.add(R.id.playerPlaceholder, playerFragment, PLAYER_TAG);
            childFragTrans.addToBackStack("B");
            childFragTrans.commit();
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Wiring runs here and not right after commit in onCreateView, because commit() is
        // asynchronous and findFragmentByTag would not yet find the children.
        setListeners();
    }
}
