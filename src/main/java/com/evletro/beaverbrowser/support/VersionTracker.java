/*
 * Reads the version name stored at the previous launch into lastVersion, which is empty on the
 * first run. It reads the installed version name into appVersion, using "?" when the package
 * lookup fails. It then saves appVersion under the same key at once, so only this instance's
 * fields show a change; a tracker built later in the same run sees the two equal.
 */
package com.evletro.beaverbrowser.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.evletro.beaverbrowser.MainApplication;

public final class VersionTracker {
    private final Context context;

	public String lastVersion;
	public String appVersion;

	public VersionTracker(Context ctx) {
		this(ctx, PreferenceManager.getDefaultSharedPreferences(ctx));
	}
	
	private VersionTracker(Context ctx, SharedPreferences prefs) {
		context = ctx;
		lastVersion = prefs.getString("PREFS_VERSION_KEY", "");
		
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(MainApplication.packageName, 0);
			appVersion = pInfo.versionName;
			
		} catch (PackageManager.NameNotFoundException e) {
			appVersion = "?";
			Log.getStackTraceString(e);
		}
		
		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("PREFS_VERSION_KEY", appVersion);
		editor.commit();
	}
}
