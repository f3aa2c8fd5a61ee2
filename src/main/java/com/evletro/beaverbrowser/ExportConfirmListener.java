/*
 * Starts an export of the selected images. The fragment's string ids are parsed into a new integer
 * list and the shared selection is emptied. A progress dialog sized to that list is shown, and the
 * list is handed to ExportImagesTask.
 */
package com.evletro.beaverbrowser;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.Iterator;

final class ExportConfirmListener implements DialogInterface.OnClickListener {
	private final ImageStashGalleryFragment fragment;

	ExportConfirmListener(ImageStashGalleryFragment fragment) {
		this.fragment = fragment;
	}

	public void onClick(DialogInterface dialog, int which) {
		ArrayList<Integer> toBeExported = new ArrayList<Integer>();
    	// Draining selectedIds here gives the task its own list, so later changes to the selection
    	// do not reach it; a non-numeric id makes parseInt throw before any dialog appears.
    	Iterator<String> idIterator = fragment.selectedIds.iterator();
    	while (idIterator.hasNext()) {
    		toBeExported.add(Integer.parseInt(idIterator.next()));
    		idIterator.remove();
    	}
    	fragment.progressDialog = new ProgressDialog(fragment.activity);
		fragment.progressDialog.setTitle(fragment.getString(R.string.exportingimgs));
		fragment.progressDialog.setMessage(fragment.getString(R.string.dontclose));
		fragment.progressDialog.setIndeterminate(false);
		fragment.progressDialog.setMax(toBeExported.size());
		fragment.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		fragment.progressDialog.setCancelable(false);
		fragment.progressDialog.show();
		fragment.new ExportImagesTask().execute(toBeExported);
	}
}
