/*
 * Adds all three screens once, tagged by their menu item ids, and afterwards only toggles which
 * one is visible, so switching never destroys one.
 */
package com.calteto.tkbonanza;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Holds the radio, video and web screens. The menu shows one and hides the others, so the radio
 * keeps its view and its player while another screen shows.
 */
public class MainActivity extends FragmentActivity {
	/**
	 * Each id doubles as a fragment tag through String.valueOf, which is how onOptionsItemSelected
	 * finds the screens again.
	 */
	private static final int[] MENU_ITEMS = { R.id.menu_radio, R.id.menu_video, R.id.menu_web };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// On recreation the fragment manager restores the tagged fragments and their hidden state,
		// so adding them again would create duplicates.
		if (savedInstanceState == null) {
			Fragment video = new VideoFragment();
			Fragment web = new WebViewFragment();
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new RadioPlayerFragment(), String.valueOf(R.id.menu_radio))
					.add(R.id.container, video, String.valueOf(R.id.menu_video))
					.add(R.id.container, web, String.valueOf(R.id.menu_web))
					.hide(video).hide(web)
					.commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		// Shows the fragment whose tag matches the chosen item and hides the other two in one
		// transaction. An id outside MENU_ITEMS hides all three, and true is returned either way.
		for (int id : MENU_ITEMS) {
			Fragment screen = manager.findFragmentByTag(String.valueOf(id));
			if (id == item.getItemId()) {
				transaction.show(screen);
			} else {
				transaction.hide(screen);
			}
		}
		transaction.commit();
		return true;
	}
}
