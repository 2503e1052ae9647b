/*
 * Hosts one PlayerFragment in R.id.video_container. It creates the fragment on first launch and,
 * after a recreation, finds the one the fragment manager restored. It stops playback when the
 * system cancels visible-behind mode.
 */
package ru.weltarel.wolfy.tv.vlc.player.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import im.micro.dimm.R;

@Deprecated
public class PlayerActivity extends FragmentActivity {
	public static final String LOCATION = "com.compdigitec.libvlcandroidsample.VideoActivity.location";

	public static final String TAG = "VideoActivity";
	private PlayerFragment playerFragment;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		setContentView(R.layout.fragment_palyer_activity);
		// After a recreation the manager has restored the fragment.
		if (savedInstanceState == null) {
			playerFragment = PlayerFragment.newInstance();
			showFragment(playerFragment, R.id.video_container);
		} else {
			playerFragment = (PlayerFragment) getSupportFragmentManager().findFragmentById(R.id.video_container);
		}
	}

   /**
    * Adds the fragment without a tag; commit() is asynchronous, so the fragment is attached only
    * after the transaction runs.
    */
   protected void showFragment(Fragment newFragment, int container) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(container, newFragment);
        fragmentTransaction.commit();
    }

	@Override
	public void onVisibleBehindCanceled() {
		super.onVisibleBehindCanceled();
		// The command is passed as a plain string that the fragment matches by name.
		playerFragment.fragmentCommand("stopPlayback");
	}

}
