/*
 * Confirm button of the move dialog. When a folder was chosen, it shows a progress dialog sized to
 * the selection and starts MoveImagesTask, which reads destinationFolder and selectedIds from the
 * fragment; otherwise it shows a toast saying no destination was chosen.
 */
package com.evletro.beaverbrowser;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.Toast;

final class MoveConfirmListener implements DialogInterface.OnClickListener {
	private final ImageStashGalleryFragment fragment;
	private final Cursor cursor;

	MoveConfirmListener(ImageStashGalleryFragment fragment, Cursor cursor) {
		this.fragment = fragment;
		this.cursor = cursor;
	}

	public void onClick(DialogInterface dialog, int which) {
		// destinationFolder is reset to null whenever the move dialog opens, so null here means no
		// row was clicked.
		if (fragment.destinationFolder != null) {
			String destinationFolder = fragment.destinationFolder;
			fragment.progressDialog = new ProgressDialog(fragment.activity);
			fragment.progressDialog.setTitle(fragment.getString(R.string.movingimgs));
			fragment.progressDialog.setMessage(fragment.getString(R.string.dontclose));
			fragment.progressDialog.setIndeterminate(false);
			fragment.progressDialog.setMax(fragment.selectedIds.size());
			fragment.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			fragment.progressDialog.setCancelable(false);
			fragment.progressDialog.show();
			fragment.new MoveImagesTask().execute();
		} else {
			Toast.makeText(fragment.activity, fragment.getString(R.string.nodestinationfolder), Toast.LENGTH_SHORT).show();
		}
		// The folder cursor is closed on both paths, since pressing this button ends the dialog.
		cursor.close();
	}
}
