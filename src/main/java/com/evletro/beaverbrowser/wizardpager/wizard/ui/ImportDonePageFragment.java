/*
 * Fragment that inflates a fixed layout for its page and reads no page data. newInstance stores
 * the page key under the "step4" argument. onAttach keeps the host activity as
 * PageFragmentCallbacks, and onCreate passes the stored key to that host's findPage. The callback
 * reference is dropped again in onDetach.
 */
package com.evletro.beaverbrowser.wizardpager.wizard.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evletro.beaverbrowser.R;

public final class ImportDonePageFragment extends Fragment {

  private PageFragmentCallbacks callbacks;

  public static ImportDonePageFragment newInstance(String key) {
    Bundle args = new Bundle();
    args.putString("step4", key);

    ImportDonePageFragment fragment = new ImportDonePageFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // callbacks is set in onAttach, which runs before onCreate. The argument name must match
    // "step4" as written by newInstance.
    Bundle args = getArguments();
    String key = args.getString("step4");
    callbacks.findPage(key);
  }

  @Override
  public final void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }

  @Override
  public final View onCreateView(
          LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    int id = R.layout.fragment_page_importimages4;

    View v = inflater.inflate(id, container, false);

    return v;
  }

  @Override
  public final void onAttach(Activity activity) {
    super.onAttach(activity);
    // Any host activity that does not implement PageFragmentCallbacks makes the attach fail at
    // once.
    if (!(activity instanceof PageFragmentCallbacks)) {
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
  }

  @Override
  public final void setMenuVisibility(boolean menuVisible) {
    super.setMenuVisibility(menuVisible);
  }
}
