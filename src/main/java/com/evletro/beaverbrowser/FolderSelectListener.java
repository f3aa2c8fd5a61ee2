/*
 * Records the folder picked in the move dialog: the clicked position selects a row of the shared
 * folder cursor, and that row's "_id" becomes the fragment's destinationFolder, which
 * MoveConfirmListener reads.
 */
package com.evletro.beaverbrowser;

import android.content.DialogInterface;
import android.database.Cursor;

final class FolderSelectListener implements DialogInterface.OnClickListener {
	private final ImageStashGalleryFragment fragment;
	private final Cursor cursor;

	FolderSelectListener(ImageStashGalleryFragment fragment, Cursor cursor) {
		this.fragment = fragment;
		this.cursor = cursor;
	}

	public void onClick(DialogInterface dialog, int position) {
		cursor.moveToPosition(position);
		fragment.destinationFolder = cursor.getString(cursor.getColumnIndex("_id"));
	}
}
