package com.evletro.beaverbrowser.wizardpager.wizard.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.evletro.beaverbrowser.R;
import com.evletro.beaverbrowser.wizardpager.wizard.model.AccountPage;

/**
 * The password step. The password is kept as "name" and its repeat as "email" in the page's
 * data, where AccountPage.isValid reads them.
 */
public final class AccountPageFragment extends Fragment {

  private PageFragmentCallbacks callbacks;
  private AccountPage page;
  private EditText passwordText;
  private EditText repeatText;

  public static AccountPageFragment newInstance(String key) {
    Bundle args = new Bundle();
    // onCreate reads the key under this same "account" name.
    args.putString("account", key);

    AccountPageFragment fragment = new AccountPageFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle args = getArguments();
    String key = args.getString("account");
    // callbacks is set in onAttach, which runs before onCreate.
    page = (AccountPage) callbacks.findPage(key);
  }

  @Override
  public final View onCreateView(
          LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    int id = R.layout.fragment_page_account;

    // false: the pager adds the view itself.
    View v = inflater.inflate(id, container, false);

    passwordText = (EditText) v.findViewById(R.id.wizard_password);
    // Filled from the page data, so a recreated fragment shows what was typed.
    passwordText.setText(page.getData().getString("name"));
    repeatText = (EditText) v.findViewById(R.id.wizard_password_repeat);
    repeatText.setText(page.getData().getString("email"));

    return v;
  }

  @Override
  public final void onAttach(Activity activity) {
    super.onAttach(activity);
    // Fails at attach time rather than at the first findPage when the host is not a wizard
    // activity.
    if (!(activity instanceof PageFragmentCallbacks)) {
      throw new ClassCastException("Activity must implement PageFragmentCallbacks");
    }

    callbacks = (PageFragmentCallbacks) activity;
  }

  @Override
  public final void onDetach() {
    super.onDetach();
    // Dropped so a detached fragment keeps no reference to the activity.
    callbacks = null;
  }

  @Override
  public final void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Attached after the fields are filled, so only typing updates the page and notifies the model.
    passwordText.addTextChangedListener(new DataWatcher("name"));
    repeatText.addTextChangedListener(new DataWatcher("email"));
  }

  // Keeps one field's text in the page's data under key and notifies the model.
  private final class DataWatcher implements TextWatcher {
    private final String key;

    DataWatcher(String key) {
      this.key = key;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public final void afterTextChanged(Editable editable) {
      // Each keystroke stores the text and notifies, letting the activity re-check validity and
      // the cut-off.
      page.getData().putString(key, editable.toString());
      page.notifyChanged();
    }
  }
}
