/*
 * Fragment that inflates a fixed layout for its PasswordSuccessPage and reads no page data.
 * newInstance stores the page key under the "key2" argument. onAttach keeps the host activity as
 * PageFragmentCallbacks, onCreate looks the page up through it, and onDetach drops the reference.
 */
package com.evletro.beaverbrowser.wizardpager.wizard.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evletro.beaverbrowser.R;
import com.evletro.beaverbrowser.wizardpager.wizard.model.PasswordSuccessPage;

public final class PasswordSuccessPageFragment extends Fragment {

  private PageFragmentCallbacks callbacks;
  private PasswordSuccessPage page;

  public static PasswordSuccessPageFragment newInstance(String key) {
    Bundle args = new Bundle();
    args.putString("key2", key);

    PasswordSuccessPageFragment fragment = new PasswordSuccessPageFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle args = getArguments();
    String key = args.getString("key2");
    // callbacks is set in onAttach, which runs earlier. The key must name a PasswordSuccessPage,
    // or the cast throws ClassCastException.
    page = (PasswordSuccessPage) callbacks.findPage(key);
  }

  @Override
  public final View onCreateView(
          LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    int id = R.layout.fragment_page_passwordsuccess;

    View v = inflater.inflate(id, container, false);

    return v;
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
  }

  @Override
  public final void setMenuVisibility(boolean menuVisible) {
    super.setMenuVisibility(menuVisible);
  }
}
