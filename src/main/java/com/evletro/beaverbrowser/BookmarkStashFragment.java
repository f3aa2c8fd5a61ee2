/*
 * Shows one level of a bookmark tree, read through BookmarkStashProvider, and lets the user open a
 * bookmark, enter a folder, or edit, move and delete checked rows. The activity's folderStack
 * holds the current folder id at its head, and onCreateLoader passes that head as the query
 * argument. Tapping a folder pushes its id and restarts loader 1. In multi-choice mode, the
 * checked rows are collected into checkedBookmarks and checkedFolders; each action writes to
 * MainApplication.searchDatabase and then restarts the loader so the list matches the database.
 */
package com.evletro.beaverbrowser;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v7.app.AlertDialog;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.evletro.beaverbrowser.support.AdHelper;
import com.evletro.beaverbrowser.support.BrowserDatabase;

import java.util.ArrayList;
import java.util.Iterator;

public class BookmarkStashFragment extends ListFragment
implements LoaderManager.LoaderCallbacks<Cursor>
{
	/**
	 * Created in onActivityCreated. Its cursor is replaced on every load and cleared on reset.
	 */
	BookmarkStashAdapter cursorAdapter;
	/**
	 * Points at this fragment so the anonymous dialog listeners can pass it to restartLoader.
	 */
	BookmarkStashFragment loaderCallbacks;
	BookmarkStashActivity activity;

	/**
	 * Selection state for the current action mode. Rows with a bookmarkID go to checkedBookmarks,
	 * the rest to checkedFolders, and each list is cleared when a new mode starts.
	 */
	ArrayList<BookmarkItem> checkedBookmarks = new ArrayList<BookmarkItem>();
	ArrayList<BookmarkItem> checkedFolders = new ArrayList<BookmarkItem>();

	@Override
	public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor data)
	{
		// swapCursor, not changeCursor, because the loader owns the cursor and closes it itself.
		cursorAdapter.swapCursor(data);
		// Fades the list in when the fragment is resumed; otherwise it is shown at once with no
		// animation.
		if(isResumed())
		{
			super.setListShown(true);
		} else {
			super.setListShownNoAnimation(true);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		activity = ((BookmarkStashActivity) getActivity());
		loaderCallbacks = this;
		
		setEmptyText("Empty");
		String[] from = new String[] { "title", "url" };
		int[] to = new int[]{ R.id.bookmarkstashTitle, R.id.bookmarkstashUrl };
		cursorAdapter = new BookmarkStashAdapter(getActivity(), from, to);
		setListAdapter(cursorAdapter);

		// Hides the list until the first load delivers data.
		super.setListShown(false);

		// onCreateLoader reads folderStack.getFirst(), so the stack must hold an entry before
		// initLoader; a null entry stands for the starting level.
		if(activity.folderStack.size() == 0)
		{
			activity.folderStack.addFirst(null);
		}

		// initLoader reuses a loader that already exists, such as after a configuration change,
		// instead of querying again.
		getLoaderManager().initLoader(1, null, this);

		ListView listView = getListView();
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		listView.setFastScrollEnabled(true);

		final BookmarkStashFragment fragment = this;

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> adapter, View v, int pos, long id)
			{
				TextView tv = (TextView) v.findViewById(R.id.bookmarkstashUrl);
				// A visible url view marks a bookmark row. Otherwise the row is treated as a
				// folder, and the text in its url view is pushed as the folder id.
				if(tv.isShown())
				{
					String url = tv.getText().toString();
					MainActivity.loadUrlInCurrentTab(url, false);
					// An interstitial is shown only if it exists, is ready and AdHelper allows it;
					// in every other case the activity finishes at once.
					if(activity.interstitialAd != null && activity.interstitialAd.isReady() && AdHelper.shouldShowInterstitial())
					{
						activity.interstitialAd.show();
					} else {
						activity.finish();
					}
				} else {
					// a folder was tapped: descend into it
					activity.folderStack.addFirst((((TextView) v.findViewById(R.id.bookmarkstashUrl))).getText().toString());

					((BookmarkStashActivity) getActivity()).getDelegate().getSupportActionBar().setTitle(((TextView) v.findViewById(R.id.bookmarkstashTitle)).getText().toString());
					// restartLoader rather than initLoader, because the query argument (the new
					// stack head) has changed.
					getLoaderManager().restartLoader(1, null, fragment);
				}
			}
		});

		listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener()
		{
			@Override
			public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked)
			{
				// A null bookmarkID marks a folder row, identified by folderID. Unchecking removes
				// every stored item with that id, so unchecking bookmark "5" drops each entry
				// whose id is "5".
				Cursor cursor = (Cursor) cursorAdapter.getItem(position);
				String bid = cursor.getString(cursor.getColumnIndex("bookmarkID"));
				String fid = cursor.getString(cursor.getColumnIndex("folderID"));
				String title = cursor.getString(cursor.getColumnIndex("title"));


				if(checked)
				{
					if(bid != null)
					{
						String url = cursor.getString(cursor.getColumnIndex("url"));
						checkedBookmarks.add(new BookmarkItem(bid, title, url));
					} else {
						checkedFolders.add(new BookmarkItem(fid, title));
					}
				} else {
					if(bid != null)
					{
						for(Iterator<BookmarkItem> itr = checkedBookmarks.iterator(); itr.hasNext();)
						{
							BookmarkItem item = itr.next();
							if(item.bookmarkId.equals(bid)) itr.remove();
						}
					} else {
						for(Iterator<BookmarkItem> itr = checkedFolders.iterator(); itr.hasNext();)
						{
							BookmarkItem item = itr.next();
							if(item.bookmarkId.equals(fid)) itr.remove();
						}
					}
				}
				// invalidate makes onPrepareActionMode run again, so the edit item's visibility
				// follows the new count.
				updateTitle(mode);
				mode.invalidate();
			}

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu)
			{
				MenuInflater inflater = mode.getMenuInflater();
				inflater.inflate(R.menu.bookmarkstash_context, menu);

				// The lists are fields that outlive a mode, so they are emptied here to drop
				// selections from a previous mode.
				checkedBookmarks.clear();
				checkedFolders.clear();
				return true;
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu)
			{
				updateTitle(mode);
				// Edit is offered only for exactly one selection: one bookmark plus one folder
				// gives 2 and hides it.
				if(checkedBookmarks.size() + checkedFolders.size() == 1)
				{
					menu.findItem(R.id.editbookmarkstash).setVisible(true);
				} else {
					menu.findItem(R.id.editbookmarkstash).setVisible(false);
				}
				return true;
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item)
			{
				switch(item.getItemId())
				{
					case R.id.editbookmarkstash:
						// Edit is visible only with a single selection, so an empty folder list
						// means that one item is a bookmark.
						if(checkedFolders.isEmpty())
						{
							final BookmarkItem bookmark = checkedBookmarks.get(0);

							final LayoutInflater inflater = LayoutInflater.from(activity);
							final View newView = inflater.inflate(R.layout.dialog_bookmark_addedit, null);
							((EditText) newView.findViewById(R.id.bk_inputdescription)).setText(bookmark.title);
							((EditText) newView.findViewById(R.id.bk_inputurl)).setText(bookmark.url);

							// The folder picker is hidden because this dialog edits only the title
							// and url.
							newView.findViewById(R.id.bookmarkstashSpinner).setVisibility(View.GONE);
							newView.findViewById(R.id.bookmarkstashSpinnerLabel).setVisibility(View.GONE);

							new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle)
							.setView(newView)
							.setTitle(R.string.editbookmark)
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									EditText descr = (EditText) ((AlertDialog) dialog).findViewById(R.id.bk_inputdescription);
									EditText url = (EditText) ((AlertDialog) dialog).findViewById(R.id.bk_inputurl);
									if(descr.getText() != null && url.getText() != null)
									{
										BrowserDatabase db = MainApplication.searchDatabase;
										String newUrl = url.getText().toString();
										String newDescription = descr.getText().toString();
										ContentValues values = new ContentValues();
										values.put("description", newDescription);
										values.put("url", newUrl);
										// The title is written to the "description" column, and
										// the row is matched by the stored bookmark id.
										db.database.update("bookmarks", values, "_id=?", new String[]{ bookmark.bookmarkId });
									}
									// Reloads after every confirm, including when no update ran.
									getLoaderManager().restartLoader(1, null, loaderCallbacks);
								}
							})
							.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									dialog.dismiss();
								}
							}).create().show();
						} else {
							final BookmarkItem folder = checkedFolders.get(0);

							final LayoutInflater inflater = LayoutInflater.from(activity);
							final View newView = inflater.inflate(R.layout.dialog_bookmark_folder_addedit, null);
							((EditText) newView.findViewById(R.id.folder_inputdescription)).setText(folder.title);
							
							AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle)
							.setTitle((folder.bookmarkId == null ? R.string.foldernew : R.string.folderedit))
							.setView(newView)
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									EditText descr = (EditText) ((AlertDialog) dialog).findViewById(R.id.folder_inputdescription);
									if(descr.getText() != null)
									{
										BrowserDatabase db = MainApplication.searchDatabase;
										db.renameFolder(folder.bookmarkId, descr.getText().toString());
										// Reloads the fragment tagged "listviewFrag", found
										// through the fragment manager, rather than using this
										// instance directly.
										BookmarkStashFragment target = (BookmarkStashFragment) getFragmentManager().findFragmentByTag("listviewFrag");
										target.getLoaderManager().restartLoader(1, null, target);
									}
								}
							})
							.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									dialog.dismiss();
								}
							});
							AlertDialog folderDialog = builder.create();
							// Forces the soft keyboard open so the name can be typed at once.
							folderDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
							folderDialog.show();
						}
						// Ends the mode right away. The open dialog keeps its own final reference
						// to the selected item.
						mode.finish();
						return true;
					case R.id.movebookmarkstash:
						// These alias the live selection lists rather than copying them; the
						// confirm handler empties them as it writes.
						final ArrayList<BookmarkItem> bookmarksToMove = checkedBookmarks;
						final ArrayList<BookmarkItem> foldersToMove = checkedFolders;

						LayoutInflater moveInflater = LayoutInflater.from(activity);
						View moveView = moveInflater.inflate(R.layout.dialog_bookmark_move, null);
						final Spinner spinner = (Spinner) moveView.findViewById(R.id.bookmarkstashMoveSpinner);

						// folders being moved cannot be their own destination
						ArrayList<String> fids = new ArrayList<String>();
						for(BookmarkItem bi : foldersToMove)
						{
							fids.add(bi.bookmarkId);
						}
						
						// The folder list is queried with the current folder id and the ids of the
						// folders being moved.
						SimpleCursorAdapter spinnerAdapter = new SimpleCursorAdapter(activity,
							android.R.layout.simple_spinner_item,
							MainApplication.searchDatabase.getFoldersExcluding(activity.folderStack.getFirst(), fids),
							new String[] { "description", "_id" },
							new int[] { android.R.id.text1 },
							0);
						spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						spinner.setAdapter(spinnerAdapter);

						// With no destination no dialog opens, so the spinner cursor is closed
						// here; otherwise the dismiss listener closes it.
						if(spinner.getAdapter().getCount() == 0)
						{
							Toast.makeText(activity, "Move cancelled, no where to move.", Toast.LENGTH_SHORT).show();
							spinnerAdapter.getCursor().close();
						} else {
							new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle)
							.setView(moveView)
							.setTitle(R.string.movetofolder)
							.setPositiveButton(R.string.move, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									Spinner spinner = (Spinner) ((AlertDialog) dialog).findViewById(R.id.bookmarkstashMoveSpinner);
									Cursor cursor = (Cursor) spinner.getSelectedItem();
									// The destination is the "_id" of the folder row selected in
									// the spinner, read before that cursor is closed.
									String destination = cursor.getString(cursor.getColumnIndex("_id"));
									cursor.close();

									// Bookmarks are moved through their "folder" column, and each
									// is removed from the selection once written.
									for(Iterator<BookmarkItem> itr = bookmarksToMove.iterator(); itr.hasNext();)
									{
										BookmarkItem bi = itr.next();
										ContentValues values = new ContentValues();
										values.put("folder", destination);
										MainApplication.searchDatabase.database.update("bookmarks", values, "_id=?", new String[]{ bi.bookmarkId });
										itr.remove();
									}
									// Folders are moved through "parentfolder" in bookmarkfolders
									// instead.
									for(Iterator<BookmarkItem> itr = foldersToMove.iterator(); itr.hasNext();)
									{
										BookmarkItem bi = itr.next();
										ContentValues values = new ContentValues();
										values.put("parentfolder", destination);
										MainApplication.searchDatabase.database.update("bookmarkfolders", values, "_id=?", new String[]{ bi.bookmarkId });
										itr.remove();
									}
									getLoaderManager().restartLoader(1, null, loaderCallbacks);
									Toast.makeText(activity, getString(R.string.movingdone), Toast.LENGTH_SHORT).show();
								}
							})
							.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
							{

								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									dialog.dismiss();
								}
							})
							.setOnDismissListener(new DialogInterface.OnDismissListener()
							{
								@Override
								public void onDismiss(DialogInterface dialog)
								{
									// Runs on both confirm and cancel, so the spinner cursor is
									// released either way.
									spinnerAdapter.getCursor().close();
								}
							}).create().show();
						}
						mode.finish();
						return true;
					case R.id.deletebookmarkstash:
						new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle)
						.setTitle(R.string.deletebookmark)
						.setMessage(R.string.delconfirm)
						.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Bookmarks are deleted row by row. Folders go through
								// deleteFolder, and each item is removed from its list after its
								// delete.
								for(Iterator<BookmarkItem> itr = checkedBookmarks.iterator(); itr.hasNext();)
								{
									BookmarkItem bi = itr.next();
									MainApplication.searchDatabase.database.delete("bookmarks", "_id=?", new String[]{ bi.bookmarkId });
									itr.remove();
								}
								for(Iterator<BookmarkItem> itr = checkedFolders.iterator(); itr.hasNext();)
								{
									BookmarkItem bi = itr.next();
									MainApplication.searchDatabase.deleteFolder(bi.bookmarkId);
									itr.remove();
								}
								getLoaderManager().restartLoader(1, null, loaderCallbacks);
								Toast.makeText(activity, getString(R.string.bookmarkdeleted), Toast.LENGTH_SHORT).show();
							}
						})
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{ 
								dialog.dismiss();
							}
						})
						.create().show();
						mode.finish();
						return true;
				}
				// Returning false leaves unrecognised items unhandled.
				return false;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode)
			{
			}

			private void updateTitle(ActionMode mode)
			{
				// The count covers both lists, e.g. two bookmarks and one folder give "3 "
				// followed by the selected string.
				mode.setTitle((checkedBookmarks.size() + checkedFolders.size()) + " " + activity.getString(R.string.selected));
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// Only delegates; no state is rebuilt here.
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		// Both bookmarkID and folderID are requested because the checked-state handler tells row
		// kinds apart by which one is null.
		String[] projection = new String[]{
				"_id",
				"bookmarkID",
				"folderID",
				"title",
				"url",
				"parentfolder"
				};
		// The selection is null and the only selection argument is the current stack head, which
		// can itself be null at the starting level; the provider decides how that argument filters
		// rows.
		android.support.v4.content.Loader<Cursor> cursorLoader = new android.support.v4.content.CursorLoader(getActivity(), BookmarkStashProvider.CONTENT_URI, projection, null, new String[]{activity.folderStack.getFirst()}, null);
		return cursorLoader;
	}

	@Override
	public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader)
	{
		// Drops the adapter's reference before the loader's cursor goes away.
		cursorAdapter.swapCursor(null);
	}

	/**
	 * A checked row. bookmarkId holds a bookmark id or a folder id, and url is set only by the
	 * three-argument constructor, so it stays null for folders.
	 */
	final class BookmarkItem
	{
		public BookmarkItem(String bookmarkId, String title)
		{
			this.bookmarkId = bookmarkId;
			this.title = title;
		}
		
		public BookmarkItem(String bookmarkId, String title, String url)
		{
			this(bookmarkId, title);
			this.url = url;
		}
		
		String bookmarkId;
		String title;
		String url;
	}
}
