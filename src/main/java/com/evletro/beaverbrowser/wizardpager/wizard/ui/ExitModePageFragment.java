/*
 * Fragment that shows one checkbox bound to the "exit" boolean in its ExitModePage's data. The
 * page key is passed as the "exitmode" argument. onAttach keeps the host as PageFragmentCallbacks,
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
import com.evletro.beaverbrowser.wizardpager.wizard.model.ExitModePage;

public final class ExitModePageFragment extends Fragment {

  private PageFragmentCallbacks callbacks;
  private ExitModePage page;
  private CheckBox exitModeCheckBox;

  public static ExitModePageFragment newInstance(String key) {
    Bundle args = new Bundle();
    args.putString("exitmode", key);

    ExitModePageFragment fragment = new ExitModePageFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle args = getArguments();
    String key = args.getString("exitmode");
    // The key must name an ExitModePage, because any other page type makes this cast throw
    // ClassCastException.
    page = (ExitModePage) callbacks.findPage(key);
  }

  @Override
  public final View onCreateView(
          LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    int id = R.layout.fragment_setexitmode;

    View v = inflater.inflate(id, container, false);

    // Set exit mode checkbox
    exitModeCheckBox = (CheckBox) v.findViewById(R.id.exitmodecheckbox);
    // A missing "exit" entry reads as false. The listener is attached later, in onViewCreated, so
    // setting the box here does not notify.
    exitModeCheckBox.setChecked(page.getData().getBoolean("exit"));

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

    exitModeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The change goes straight into the page's Bundle, so saveState on the model picks it up
        // without a separate copy.
        page.getData().putBoolean("exit", isChecked);
        page.notifyChanged();
      }
    });
  }

  @Override
  public final void setMenuVisibility(boolean menuVisible) {
    super.setMenuVisibility(menuVisible);
  }
}
