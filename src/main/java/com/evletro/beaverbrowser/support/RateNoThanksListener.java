/*
 * Click handler that commits "dontshowagain" as true through the given editor, skipping the write
 * when the editor is null, then dismisses the dialog.
 */
package com.evletro.beaverbrowser.support;

import android.content.DialogInterface;
import android.content.SharedPreferences;

public final class RateNoThanksListener implements DialogInterface.OnClickListener {
	final SharedPreferences.Editor editor;
	
	public RateNoThanksListener(SharedPreferences.Editor editor) {
		this.editor = editor;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		if (editor != null) {
			editor.putBoolean("dontshowagain", true);
			editor.commit();
		}
		dialog.dismiss();
	}
}
