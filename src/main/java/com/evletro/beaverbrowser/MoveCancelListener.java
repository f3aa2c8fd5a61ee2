/*
 * Cancel button of the move dialog; it closes the folder cursor shared with the confirm and select
 * listeners, then dismisses the dialog.
 */
package com.evletro.beaverbrowser;

import android.content.DialogInterface;
import android.database.Cursor;

final class MoveCancelListener implements DialogInterface.OnClickListener {
	private final ImageStashGalleryFragment fragment;
	private final Cursor cursor;

	MoveCancelListener(ImageStashGalleryFragment fragment, Cursor cursor) {
		this.fragment = fragment;
		this.cursor = cursor;
	}

	public void onClick(DialogInterface dialog, int which) {
		cursor.close();
		dialog.dismiss();
	}
}
