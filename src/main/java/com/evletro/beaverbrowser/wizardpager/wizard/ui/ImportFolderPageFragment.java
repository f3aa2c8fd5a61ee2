/*
 * Fragment that fills a spinner with folders from the application's search database and records
 * the chosen folder in its ImportFolderPage's data. The page key is passed as the "step2"
 * argument, and onCreate finds the page through the host's PageFragmentCallbacks. onCreateView
 * opens a folder cursor and restores the stored position. onViewCreated stores each new selection
 * and notifies the page's owner, and onDestroyView closes the cursor.
 */
package com.evletro.beaverbrowser.wizardpager.wizard.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;

import com.evletro.beaverbrowser.MainApplication;
import com.evletro.beaverbrowser.R;
import com.evletro.beaverbrowser.wizardpager.wizard.model.ImportFolderPage;

public final class ImportFolderPageFragment extends Fragment {

  private PageFragmentCallbacks callbacks;
  private Spinner folderSpinner;
  private ImportFolderPage page;

  public static ImportFolderPageFragment newInstance(String key) {
    Bundle args = new Bundle();
    args.putString("step2", key);

    ImportFolderPageFragment fragment = new ImportFolderPageFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle args = getArguments();
    String key = args.getString("step2");
    // The key must name an ImportFolderPage, because any other page type makes this cast throw
    // ClassCastException.
    page = (ImportFolderPage) callbacks.findPage(key);
  }

  @Override
  public final View onCreateView(
          LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    int id = R.layout.fragment_page_importimages2;

    View v = inflater.inflate(id, container, false);

    folderSpinner = (Spinner) v.findViewById(R.id.importfolder);

    // The to-array has one entry, so only "description" is shown in text1. CursorAdapter also
    // needs the cursor to carry an "_id" column. Flag 0 registers no content observer.
    SimpleCursorAdapter importsAdapter = new SimpleCursorAdapter(getActivity(),
            android.R.layout.simple_spinner_item, MainApplication.searchDatabase.getFolders(),
            new String[]{"description", "_id"}, new int[]{android.R.id.text1}, 0);

    importsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

    // Set default Folder
    folderSpinner.setAdapter(importsAdapter);
    // getInt returns 0 when "folderposition" is absent, so a new page selects the first folder
    // row.
    folderSpinner.setSelection(page.getData().getInt("folderposition"));

    return v;
  }

  /**
   * Pairs with onCreateView. Each inflated view gets its own cursor, so each one is closed when
   * its view is destroyed.
   */
  @Override
  public final void onDestroyView() {
    super.onDestroyView();
    // The folder cursor was opened for this view in onCreateView.
    ((SimpleCursorAdapter) folderSpinner.getAdapter()).getCursor().close();
  }

  @Override
  public final void onAttach(Activity activity) {
    super.onAttach(activity);
    if (!(activity instanceof PageFragmentCallbacks)) {
      // Any host activity that does not implement PageFragmentCallbacks makes the attach fail at
      // once.
      throw new ClassCastException("Activity must implement PageFragmentCallbacks");
    }

    callbacks = (PageFragmentCallbacks) activity;
  }

  @Override
  public final void onDetach() {
    super.onDetach();
    // Cleared so that the detached fragment holds no reference to the activity.
    callbacks = null;
  }

  @Override
  public final void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    folderSpinner.setOnItemSelectedListener(
            new AdapterView.OnItemSelectedListener() {
              @Override
              public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                page.getData().putInt("folderposition", position);
                // For a CursorAdapter, id is the row's "_id". It is stored as text, so an _id of 7
                // is saved as "7", and the cast keeps only the low 32 bits.
                page.getData().putString("folderid", Integer.toString((int) id));
                // Both values are written before the single notify, so listeners see the position
                // and id together.
                page.notifyChanged();
              }

              @Override
              public final void onNothingSelected(AdapterView<?> arg0) {
              }
            }
    );
  }

  @Override
  public final void setMenuVisibility(boolean menuVisible) {
    super.setMenuVisibility(menuVisible);
  }
}
