/*
 * Fragment that shows a layout and appends the application's package name and a slash to one of
 * its text views. newInstance stores the page key under the "step1" argument. onAttach keeps the
 * host activity as PageFragmentCallbacks, and onCreate passes the stored key to that host's
 * findPage.
 */
package com.evletro.beaverbrowser.wizardpager.wizard.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evletro.beaverbrowser.MainApplication;
import com.evletro.beaverbrowser.R;

public final class AppPackagePageFragment extends Fragment {

  private PageFragmentCallbacks callbacks;

  public static AppPackagePageFragment newInstance(String key) {
    Bundle args = new Bundle();
    args.putString("step1", key);

    AppPackagePageFragment fragment = new AppPackagePageFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // callbacks is set in onAttach, which the framework calls before onCreate. The argument name
    // must match the one newInstance wrote.
    Bundle args = getArguments();
    String key = args.getString("step1");
    callbacks.findPage(key);
  }

  @Override
  public final View onCreateView(
          LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    int id = R.layout.fragment_page_importimages1;

    View v = inflater.inflate(id, container, false);
    TextView text = (TextView) v.findViewById(R.id.apppackagename);

    // Each call inflates a fresh view, so the suffix is added once per view. For example, the text
    // "ab" with package name "p" becomes "abp/".
    text.setText(text.getText() + MainApplication.packageName + "/");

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
