/*
 * Closes the dialog it is attached to; the gallery fragment uses it as the cancel button of the
 * delete confirmation.
 */
package com.evletro.beaverbrowser;

import android.content.DialogInterface;

final class DialogDismissListener implements DialogInterface.OnClickListener {
	private final ImageStashGalleryFragment fragment;

	DialogDismissListener(ImageStashGalleryFragment fragment) {
		this.fragment = fragment;
	}

	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
