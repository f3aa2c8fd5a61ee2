/*
 * Closes the export dialog when its cancel button is pressed and leaves the fragment's selection
 * untouched.
 */
package com.evletro.beaverbrowser;

import android.content.DialogInterface;

final class ExportCancelListener implements DialogInterface.OnClickListener {
	private final ImageStashGalleryFragment fragment;

	ExportCancelListener(ImageStashGalleryFragment fragment) {
		this.fragment = fragment;
	}

	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
