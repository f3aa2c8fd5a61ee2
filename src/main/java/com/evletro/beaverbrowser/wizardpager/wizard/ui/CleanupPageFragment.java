/*
 * Fragment that shows one checkbox bound to the "cleanup" boolean in its CleanupPage's data. The
 * page key is passed as the "step3" argument. onAttach keeps the host as PageFragmentCallbacks,
 * and onCreate looks the page up by key. onCreateView sets the box from the page data, and
 * onViewCreated attaches a listener that writes each change back and notifies the page's owner.
 */
package com.evletro.beaverbrowser.wizardpager.wizard.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.evletro.beaverbrowser.R;
import com.evletro.beaverbrowser.wizardpager.wizard.model.CleanupPage;

public final class CleanupPageFragment extends Fragment {

  private PageFragmentCallbacks callbacks;
  private CleanupPage page;
  private CheckBox cleanupCheckBox;

  public static CleanupPageFragment newInstance(String key) {
    Bundle args = new Bundle();
    args.putString("step3", key);

    CleanupPageFragment fragment = new CleanupPageFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle args = getArguments();
    String key = args.getString("step3");
    // The key must name a CleanupPage, because a page of any other type makes this cast throw
    // ClassCastException.
    page = (CleanupPage) callbacks.findPage(key);
  }

  @Override
  public final View onCreateView(
          LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    int id = R.layout.fragment_page_importimages3;

    View v = inflater.inflate(id, container, false);

    cleanupCheckBox = (CheckBox) v.findViewById(R.id.deletecheckbox);
    // getBoolean returns false when the entry is absent, so a new page starts unchecked. The
    // listener is not attached yet, so setting the box here does not write back or notify.
    cleanupCheckBox.setChecked(page.getData().getBoolean("cleanup"));

    return v;
  }

  @Override
  public final void onAttach(Activity activity) {
    super.onAttach(activity);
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
    cleanupCheckBox.setOnCheckedChangeListener(
            new CompoundButton.OnCheckedChangeListener() {
              @Override
              public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The value is written into the page's own Bundle, and notifyChanged then passes
                // the page on to its owner.
                page.getData().putBoolean("cleanup", isChecked);
                page.notifyChanged();
              }
            });
  }

  @Override
  public final void setMenuVisibility(boolean menuVisible) {
    super.setMenuVisibility(menuVisible);
  }
}
