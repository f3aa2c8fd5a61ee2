/*
 * Shows the images of one stash folder in a grid and runs batch delete, move and export on them. A
 * cursor loader queries the gallery provider for the activity's folder and feeds the grid adapter.
 * Tapping a cell opens the viewer with every image id in the folder, and long-press selection
 * collects ids in selectedIds. The delete, move and export actions open dialogs whose listener
 * classes build progressDialog and start one of the inner AsyncTasks. Each task walks its ids in
 * the background, updates that dialog and then dismisses it; delete and move also clear the
 * selection and reload the grid.
 */
package com.evletro.beaverbrowser;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v7.app.AlertDialog;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.evletro.beaverbrowser.support.BrowserDatabase;
import com.evletro.beaverbrowser.support.ImageUtils;
import com.evletro.beaverbrowser.support.StorageUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

public final class ImageStashGalleryFragment extends android.support.v4.app.Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
	ImageStashGalleryAdapter adapter;
	private GridView gridView;
	/**
	 * Shared with the dialog listeners: they create and show it, and the running task sets its
	 * progress, dismisses it and sets it back to null.
	 */
	public ProgressDialog progressDialog;
	/**
	 * Ids of checked cells, as strings from the "_id" column; the delete and move tasks remove
	 * each id as they process it, and ExportConfirmListener drains the list before exporting.
	 */
	ArrayList<String> selectedIds = new ArrayList<String>();
	ImageStashGalleryActivity activity;
	/**
	 * Folder id chosen in the move dialog; it is set to null whenever that dialog opens and filled
	 * by FolderSelectListener.
	 */
	String destinationFolder;
	/**
	 * Holds this fragment so the inner tasks can pass it to restartLoader as the loader callbacks.
	 */
	private ImageStashGalleryFragment loaderCallbacks;

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		loaderCallbacks = this;
		gridView = new GridView(getActivity());
		gridView.setHorizontalSpacing(4);
		// Three is only the starting count; onActivityCreated() replaces it with the activity's column count.
		gridView.setNumColumns(3);
		gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		gridView.setVerticalSpacing(4);
		gridView.setPadding(4, 4, 4, 4);
		gridView.setGravity(Gravity.CENTER);
		gridView.setFastScrollEnabled(true);
		return gridView;
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The host must be an ImageStashGalleryActivity, which supplies folderId, the column count
		// and startViewer; any other host throws ClassCastException here.
		activity = (ImageStashGalleryActivity)getActivity();

		gridView.setNumColumns(activity.getColumnCount());
		
		final String[] from = new String[] {};  
        final int[] to = new int[] {}; 
		adapter = new ImageStashGalleryAdapter(getActivity(), from, to);
		gridView.setAdapter(adapter);
		// Multiple modal choice starts an action mode on long-press, driven by the listener set
		// below.
		gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
		// The id 5 here must match the one used in onResume() and in the delete and move tasks.
		getLoaderManager().initLoader(5, null, this);
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A separate query lists every image id in the folder for the viewer; the tapped
				// position is passed unchanged as an index into this list.
				Cursor cursor = MainApplication.searchDatabase.getImagesInFolder(activity.folderId);
				ArrayList<Integer> ids = new ArrayList<Integer>();
				// On an empty folder moveToFirst fails and isAfterLast is already true, so the
				// list stays empty.
				cursor.moveToFirst();
				
				while (!cursor.isAfterLast()) {
					ids.add(cursor.getInt(cursor.getColumnIndex("_id")));
					cursor.moveToNext();
				}
				
				cursor.close();
				
				activity.viewerIntent = new Intent(activity, ImageStashViewerActivity.class);
				activity.viewerIntent.putExtra("position", position);
				activity.viewerIntent.putExtra("idlist", ids);			
				activity.startViewer();
			}
		});
		
		gridView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
			public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
				updateTitle(mode);
				// The row comes from the adapter's cursor; adding on check and removing on uncheck
				// keeps selectedIds in step, and remove takes out only the first matching string.
				Cursor item = (Cursor)adapter.getItem(position);
				String itemId = item.getString(item.getColumnIndex("_id"));
				if(checked) {
					if (itemId != null) { selectedIds.add(itemId); }
				} else {
					if (itemId != null) { selectedIds.remove(itemId); }
				}
				updateTitle(mode);
				// Invalidating makes the framework call onPrepareActionMode, which refreshes the
				// title again.
				mode.invalidate();
			}

			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				mode.getMenuInflater().inflate(R.menu.imagestash_gallery_context, menu);
				// Each new action mode starts from an empty selection.
				selectedIds.clear();
				return true;
			}

			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				boolean handled = true;
				switch(item.getItemId()) {
					case R.id.galleryActionBar_selectall:
						// The selection list is emptied before every cell is marked checked; this
						// case returns false and leaves the action mode open.
						handled = false;
						selectedIds.clear();
						for (int i = 0; i < gridView.getAdapter().getCount(); i++) {
							gridView.setItemChecked(i, true);
						}
						break;
					case R.id.galleryActionBar_delete:
						new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle)
							.setTitle(getString(R.string.delete))
							.setMessage(getString(R.string.imgdelconfirm))
							.setPositiveButton(R.string.delete, new DeleteConfirmListener(ImageStashGalleryFragment.this))
							.setNegativeButton(R.string.cancel, new DialogDismissListener(ImageStashGalleryFragment.this))
							.create().show();
						// Ending the mode does not clear selectedIds, because onDestroyActionMode
						// is empty and the delete task reads the list after confirmation.
						mode.finish();
						break;
					case R.id.galleryActionBar_move:
						// One folder cursor feeds the list and is shared by the three listeners,
						// and destinationFolder is reset so an earlier pick is not reused.
						Cursor cursor = MainApplication.searchDatabase.getFolders();
						destinationFolder = null;
						AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle);
						builder.setTitle(getString(R.string.movetofolder));
						// Not cancelable, so the dialog closes only through cancel or move, and
						// both of those listeners close the cursor.
						builder.setCancelable(false);
						builder.setNegativeButton(R.string.cancel, new MoveCancelListener(ImageStashGalleryFragment.this, cursor));
						builder.setPositiveButton(R.string.move, new MoveConfirmListener(ImageStashGalleryFragment.this, cursor));
						FolderSelectListener folderListener = new FolderSelectListener(ImageStashGalleryFragment.this, cursor);
						// Passing -1 leaves no row pre-checked, and the "description" column
						// supplies each row's label.
						builder.setSingleChoiceItems(cursor, -1, "description", folderListener);
						builder.create().show();
						mode.finish();
						break;
					case R.id.galleryActionBar_export:
						LayoutInflater inflater = LayoutInflater.from(activity);
						View exportDialogView = inflater.inflate(R.layout.dialog_export_images, null);
						TextView exportPackageView = (TextView)exportDialogView.findViewById(R.id.exapppackagename);
						// The layout's existing text is extended with the application's package
						// name and a slash.
						exportPackageView.setText(exportPackageView.getText() + MainApplication.packageName + "/");
						new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle)
							.setTitle(R.string.imageexport)
							.setView(exportDialogView)
							.setPositiveButton(R.string.export, new ExportConfirmListener(ImageStashGalleryFragment.this))
							.setNegativeButton(R.string.cancel, new ExportCancelListener(ImageStashGalleryFragment.this))
							.create().show();
						mode.finish();
						break;
					default: handled = false; break;
				}
				return handled;
			}

			public void onDestroyActionMode(ActionMode mode) {}

			private void updateTitle(ActionMode mode) {
				mode.setTitle(selectedIds.size() + " " + activity.getString(R.string.selected));
			}

			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				updateTitle(mode);
				return false;
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The column count is taken from the activity again after a configuration change such as
		// rotation.
		gridView.setNumColumns(activity.getColumnCount());
	} 

	@Override
	public final void onResume() {
		super.onResume();
		
		//Empty cache
		((ImageStashGalleryAdapter)gridView.getAdapter()).clearCache();
		
		// Same id 5 as in onActivityCreated().
		getLoaderManager().restartLoader(5, null, this);
	}

	@Override
	public final android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The folder id goes only as a selection argument with a null selection, so
		// ImageStashGalleryProvider decides how to apply it.
		String[] projection = {"_id"};
		android.support.v4.content.CursorLoader d = new android.support.v4.content.CursorLoader(getActivity(), 
	              ImageStashGalleryProvider.CONTENT_URI, 
	              projection, null, 
	              new String[] {activity.folderId}, null);
	      return d;
	}

	@Override
	public final void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor data) {
		// swapCursor returns the old cursor without closing it; the loader owns its cursors and
		// closes them.
		adapter.swapCursor(data);
	}

	@Override
	public final void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
		// The adapter drops its cursor when the loader resets, so it holds no reference to data
		// about to be closed.
		adapter.swapCursor(null);
	}
	
	/**
	 * Deletes each selected image, both its database row and the file named by its id in the app
	 * directory, reporting one progress step per id.
	 */
	final class DeleteImagesTask extends AsyncTask<Void, Integer, Integer> {
		@Override
		public void onProgressUpdate(Integer... progress) {
			progressDialog.setProgress(progress[0]);
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			progressDialog.dismiss();
			progressDialog = null;
			// The result counts processed ids, so an empty selection gives 0, shows the cancel
			// toast and skips the reload.
			if (result > 0) {
				Toast.makeText(activity, getString(R.string.imgdeletedone), Toast.LENGTH_SHORT).show();
				selectedIds.clear();
				getLoaderManager().restartLoader(5, null, loaderCallbacks);
			} else {
				Toast.makeText(activity, getString(R.string.imgdeletecancel), Toast.LENGTH_SHORT).show();
			}
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			int i = 0;
			Iterator<String> itr = selectedIds.iterator();
			
			// All row deletes share one transaction: if parseInt or deleteImage throws,
			// endTransaction runs without success and the rows roll back, but files already
			// deleted stay deleted.
			MainApplication.searchDatabase.database.beginTransaction();
			try {
				while (itr.hasNext()) {
					i++;
					int imageId = Integer.parseInt(itr.next());
					MainApplication.searchDatabase.deleteImage(imageId);
					// File.delete returns false instead of throwing when the file is absent, so a
					// missing file does not stop the loop.
					new File(StorageUtils.getAppDirectory(activity).getAbsolutePath() + "/" + imageId).delete();
					publishProgress(i);
					// Each id is removed once processed, so if the loop stops early only the
					// unprocessed ids remain selected.
					itr.remove();
				}
				
				MainApplication.searchDatabase.database.setTransactionSuccessful();
			} finally {
				MainApplication.searchDatabase.database.endTransaction();
			}
			return i;
		}
	}
	
	/**
	 * Moves each selected image by setting its "folder" column to destinationFolder, one update
	 * per id inside a single transaction.
	 */
	final class MoveImagesTask extends AsyncTask<Void, Integer, Integer> {
		@Override
		public void onProgressUpdate(Integer... progress) {
			progressDialog.setProgress(progress[0]);
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			progressDialog.dismiss();
			progressDialog = null;
			if (result > 0) {
				Toast.makeText(activity, getString(R.string.movingdone), Toast.LENGTH_SHORT).show();
				selectedIds.clear();
				getLoaderManager().restartLoader(5, null, loaderCallbacks);
			} else {
				Toast.makeText(activity, getString(R.string.movingcancel), Toast.LENGTH_SHORT).show();
			}
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			int i = 0;
			Iterator<String> itr = selectedIds.iterator();
			
			MainApplication.searchDatabase.database.beginTransaction();
			try {
				while (itr.hasNext()) {
					i++;
					BrowserDatabase dbHelper = MainApplication.searchDatabase;
					String imageId = itr.next();
					// For example, with three ids selected and folder "7" chosen, three rows get
					// folder "7", progress goes 1, 2, 3, and the result is 3.
					String folder = destinationFolder;
					ContentValues values = new ContentValues();
					values.put("folder", folder);
					dbHelper.database.update("images", values, "_id=?", new String[] {imageId});
					publishProgress(i);
					itr.remove();
				}
				
				MainApplication.searchDatabase.database.setTransactionSuccessful();
			} finally {
				MainApplication.searchDatabase.database.endTransaction();
			}
			return i;
		}
	}
	
	/**
	 * Copies each image in the list given by ExportConfirmListener into the export folder; it does
	 * not read selectedIds.
	 */
	final class ExportImagesTask extends AsyncTask<ArrayList<Integer>, Integer, Integer> {
		@Override
		public void onProgressUpdate(Integer... progress) {
			progressDialog.setProgress(progress[0]);
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			progressDialog.dismiss();
			progressDialog = null;
			if (result > 0) {
				Toast.makeText(activity, getString(R.string.exportdone), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(activity, getString(R.string.exportcancel), Toast.LENGTH_SHORT).show();
			}
			// The selection is cleared whichever toast is shown.
			selectedIds.clear();
		}
		
		@Override
		protected Integer doInBackground(ArrayList<Integer>... params) {
			int i = 0;
			boolean failed = false;
			Iterator<Integer> itr = params[0].iterator();
			while (itr.hasNext()) {
				i++;
				int current = (int)itr.next();
				
				Cursor cursor = MainApplication.searchDatabase.getImage(current);
				
				cursor.moveToFirst();
				
				// The blob from the "image" column decides the file extension and is also the
				// first data written to the export file.
				byte[] imageBytes = cursor.getBlob(cursor.getColumnIndex("image"));
				cursor.close();
				
				File imageFile = new File(StorageUtils.getAppDirectory(activity).getAbsolutePath() + "/" + current);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// An id is skipped without error when its file is absent or the export folder is
				// null or not writable, yet it is still counted and reported as progress.
				if (imageFile.exists()) {
					try {
						byte[] buffer = new byte[1024];
						
						File exportFolder = StorageUtils.getExportFolder(activity);
						if (exportFolder != null && exportFolder.canWrite()) {
							File exportFile;
							// The extension follows the stored blob: .gif when ImageUtils.isGif is
							// true, otherwise .jpg. The name is the current time in milliseconds and
							// the image id.
							if (ImageUtils.isGif(imageBytes)) {
								exportFile = new File(exportFolder, String.valueOf(Calendar.getInstance().getTimeInMillis()) + "_" + current + ".gif");
							} else {
								exportFile = new File(exportFolder, String.valueOf(Calendar.getInstance().getTimeInMillis()) + "_" + current + ".jpg");
							}
							
							FileOutputStream fos = new FileOutputStream(exportFile);
							FileInputStream fis = new FileInputStream(imageFile);
							try {
								// The export file receives the stored blob followed by every byte
								// of the app-directory file.
								fos.write(imageBytes, 0, imageBytes.length);
								
								int len;
								while ((len = fis.read(buffer)) > 0) {
									fos.write(buffer, 0, len);
								}
							} finally {
								// Both streams are closed even when a write fails; an IOException
								// from writing or closing reaches the catch below.
								fis.close();
								fos.close();
							}
						}
					} catch (IOException ioe) {
						// One failure makes the whole result 0, but the loop still goes on to the
						// remaining ids.
						failed = true;
					}
				}
				
				publishProgress(i);
			}
			
			// Counts every id, skipped ones included, so the result is above 0 whenever the list
			// was non-empty and nothing failed to write.
			return failed ? 0 : i;
		}
	}
}
