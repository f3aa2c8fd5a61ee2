/*
 * Handles the delete confirmation's positive button. It shows a non-cancelable horizontal progress
 * dialog on the gallery fragment, sized to the current selection, and then starts the fragment's
 * DeleteImagesTask, which advances that dialog and dismisses it.
 */
package com.evletro.beaverbrowser;

import android.app.ProgressDialog;
import android.content.DialogInterface;

final class DeleteConfirmListener implements DialogInterface.OnClickListener {
	private final ImageStashGalleryFragment fragment;

	DeleteConfirmListener(ImageStashGalleryFragment fragment) {
		this.fragment = fragment;
	}

	public void onClick(DialogInterface dialog, int which) {
		fragment.progressDialog = new ProgressDialog(fragment.activity);
		fragment.progressDialog.setTitle(fragment.getString(R.string.deletingimgs));
		fragment.progressDialog.setMessage(fragment.getString(R.string.dontclose));
		fragment.progressDialog.setIndeterminate(false);
		// The maximum is the selected id count because the task publishes one step for each
		// deleted id.
		fragment.progressDialog.setMax(fragment.selectedIds.size());
		fragment.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		fragment.progressDialog.setCancelable(false);
		fragment.progressDialog.show();
		fragment.new DeleteImagesTask().execute();
	}
}
