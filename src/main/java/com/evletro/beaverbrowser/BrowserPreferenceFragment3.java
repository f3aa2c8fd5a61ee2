package com.evletro.beaverbrowser;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

/**
 * Settings screen that pushes some preference changes straight into MainActivity.
 */
public final class BrowserPreferenceFragment3 extends android.support.v7.preference.e
		implements SharedPreferences.OnSharedPreferenceChangeListener {
	private BrowserPreferenceActivity settingsActivity;

	@Override
	public final void a(String rootKey) {
		a.a("BrowserPreferences");
		b(rootKey);
		settingsActivity = (BrowserPreferenceActivity)h();
		settingsActivity.e().a().a(b().o);
	}
	
	@Override
	public final void a(View view, Bundle savedInstanceState) {
		super.a(view, savedInstanceState);
		view.setBackgroundColor(android.support.v4.content.c.c(g(), R.color.background_material_light));
	}

	@Override
	public final void q() {
		super.q();
		if (this != null) {
			// Registered here and unregistered in r(), so changes are only heard between the two
			// calls.
			b().j().registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public final void r() {
		super.r();
		b().j().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (key.equals("menuSidePortraitPref")) {
			// Each branch checks MainActivity.instance first, so a change made with no main
			// activity is only stored.
			if (MainActivity.instance != null) {
				MainActivity.applyDrawerLockMode(i().getConfiguration().orientation);
			}
		} else if (key.equals("menuSideLandscapePref")) {
			if (MainActivity.instance != null) {
				MainActivity.applyDrawerLockMode(i().getConfiguration().orientation);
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
				// Reads the new value, using true when the key is absent.
				MainActivity.tabPager.setPagingEnabled(sharedPreferences.getBoolean(key, true));
			}
		}
	}
}
