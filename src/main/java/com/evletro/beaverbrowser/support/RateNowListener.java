/*
 * Handles the rate-now button: stores "dontshowagain" as true through the editor when one is
 * given, then asks the activity to view the store page from StoreUrls.getStoreUrl(false). The
 * preference is committed first, so it stays set even when no app can open the link. In that case
 * a short marketerror toast is shown instead. The dialog is dismissed after either outcome.
 */
package com.evletro.beaverbrowser.support;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import com.evletro.beaverbrowser.MainActivity;
import com.evletro.beaverbrowser.R;

public final class RateNowListener implements DialogInterface.OnClickListener {
	final SharedPreferences.Editor editor;
	final MainActivity activity;
	
	public RateNowListener(SharedPreferences.Editor editor, MainActivity activity) {
		this.editor = editor;
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		if (editor != null) {
			editor.putBoolean("dontshowagain", true);
			editor.commit();
		}

		Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri
				.parse(StoreUrls.getStoreUrl(false)));
		try {
			activity.startActivity(goToMarket);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(activity, activity.getString(R.string.marketerror),
					Toast.LENGTH_SHORT).show();
		}
		dialog.dismiss();
	}
}
