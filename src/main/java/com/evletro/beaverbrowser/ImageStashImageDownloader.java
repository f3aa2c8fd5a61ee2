package com.evletro.beaverbrowser;

import android.content.Context;
import android.database.Cursor;

import com.evletro.beaverbrowser.support.BrowserDatabase;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ImageStashImageDownloader extends BaseImageDownloader {
	public ImageStashImageDownloader(Context context) {
		super(context);
	}
	
	@Override
	protected final InputStream getStreamFromOtherSource(String imageUri, Object extra) throws IOException {
		InputStream result;
		byte[] imageBytes = null;
		
		if (imageUri.startsWith("db://FORIMAGE/")) {
			int beginIndex = "db://FORIMAGE/".length();
			// The text after the prefix must be an integer, or parseInt throws
			// NumberFormatException to the loader.
			int imageId = Integer.parseInt(imageUri.substring(beginIndex));
			imageBytes = MainApplication.searchDatabase.getThumbnail(imageId);
			result = new ByteArrayInputStream(imageBytes);
		} else if (imageUri.startsWith("db://FORFOLDER/")) {
			int beginIndex = "db://FORFOLDER/".length();
			String folderId = imageUri.substring(beginIndex);
			BrowserDatabase dbHelper = MainApplication.searchDatabase;
			// Sort preference 0 orders descending and 1, the default, ascending; any other value
			// leaves the ordering empty, which SQLite treats as ascending.
			int sortPref = MainApplication.galleryPrefs.getInt("imggallerysortPref", 1);
			String ordering = "";
			switch (sortPref) {
			case 0:
				ordering = " DESC";
				break;
				
			case 1:
				ordering = " ASC";
				break;
			}
			
			//Get thumbnail for the first image of the folder
			Cursor thumbnailCursor = dbHelper.database.rawQuery(
					"SELECT thumbnail from images WHERE folder=? ORDER BY _id" + ordering + " LIMIT 1", 
					new String[] { folderId });
			// A folder with no images gives an empty cursor, so imageBytes stays null and the
			// drawable is used below.
			if (thumbnailCursor.moveToFirst()) {
				imageBytes = thumbnailCursor.getBlob(thumbnailCursor.getColumnIndex("thumbnail"));
				thumbnailCursor.close();
			} else {
				thumbnailCursor.close();
				imageBytes = null;
			}
			
			if (imageBytes == null) {
				//Get empty thumbnail if no images in folder
				result = getStreamFromDrawable("drawable://" + R.drawable.empty_folder, extra);
			} else {
				result = new ByteArrayInputStream(imageBytes);
			}
		} else {
			result = super.getStreamFromOtherSource(imageUri, extra);
		}
		
		return result;
	}
}
