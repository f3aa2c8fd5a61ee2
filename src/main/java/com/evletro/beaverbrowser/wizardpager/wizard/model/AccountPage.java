package com.evletro.beaverbrowser.wizardpager.wizard.model;

import android.app.Fragment;

import com.evletro.beaverbrowser.wizardpager.wizard.ui.AccountPageFragment;

/**
 * A page asking for a name and an email.
 */
public final class AccountPage extends Page {

    public AccountPage(PageListener listener, String title) {
        super(listener, title);
    }

    @Override
    public final Fragment createFragment() {
        return AccountPageFragment.newInstance(getKey());
    }

    /**
     * Returns false when data is null or when name or email is missing. The name (the password)
     * must equal the email (its repeat) and be longer than three characters.
     */
    @Override
    public final boolean isValid() {
        if(data == null) {
            return false;
        }

        String name = data.getString("name");
        String email = data.getString("email");
        boolean valid = (name != null) && (email != null) && name.equals(email) && name.length() > 3;
        return valid;
    }

}
