/*
 * Shows the interface settings screen, stored in the "BrowserPreferences" file, and pushes some
 * changes straight to the running main activity. While resumed, it listens for preference changes.
 * Each handled key calls the matching MainActivity setup method, but only when
 * MainActivity.instance is non-null, so an edit made with no main activity alive is only saved.
 */
package com.evletro.beaverbrowser;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.View;

public final class InterfacePreferenceFragment extends PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener {
	private BrowserPreferenceActivity settingsActivity;

	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		getPreferenceManager().setSharedPreferencesName("BrowserPreferences");
		setPreferencesFromResource(R.xml.preferences_interface, rootKey);
		// The host must be a BrowserPreferenceActivity, whose action bar takes the screen's title;
		// any other host throws ClassCastException.
		settingsActivity = (BrowserPreferenceActivity) getActivity();
		settingsActivity.getSupportActionBar().setTitle(getPreferenceScreen().getTitle());
	}
	
	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The preference list gets a light material background color.
		view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.background_material_light));
	}

	@Override
	public final void onResume() {
		super.onResume();
		if (this != null) {
			// Registered here and unregistered in onPause(), so changes are only heard between the two
			// calls.
			getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public final void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Both drawer side keys reapply the lock mode for the current orientation, so changing
		// either one updates the drawer whichever orientation is active.
		if (key.equals("menuSidePortraitPref")) {
			if (MainActivity.instance != null) {
				MainActivity.applyDrawerLockMode(getResources().getConfiguration().orientation);
			}
		} else if (key.equals("menuSideLandscapePref")) {
			if (MainActivity.instance != null) {
				MainActivity.applyDrawerLockMode(getResources().getConfiguration().orientation);
			}
		} else if (key.equals("menuHotspotPref")) {
			if (MainActivity.instance != null) {
				MainActivity.setupDrawerEdgeSizes();
			}
		} else if (key.equals("autohidetabsPref")) {
			if (MainActivity.instance != null) {
				MainActivity.instance.setupToolbar();
			}
		} else if (key.equals("tabswipePref")) {
			if (MainActivity.instance != null) {
				// The new swipe setting is read from the changed preferences, with true used when
				// the key is unset.
				MainActivity.tabPager.setPagingEnabled(sharedPreferences.getBoolean(key, true));
			}
		}
	}
}
