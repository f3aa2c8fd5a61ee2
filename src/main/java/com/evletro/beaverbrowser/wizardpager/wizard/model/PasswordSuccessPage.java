/*
 * Wizard page whose fragment is a PasswordSuccessPageFragment for this page's key. isValid returns
 * true whatever the page data holds.
 */
package com.evletro.beaverbrowser.wizardpager.wizard.model;

import android.app.Fragment;

import com.evletro.beaverbrowser.wizardpager.wizard.ui.PasswordSuccessPageFragment;

public final class PasswordSuccessPage extends Page {

    public PasswordSuccessPage(PageListener listener, String title) {
        super(listener, title);
    }

    @Override
    public final Fragment createFragment() {
        // The fragment looks this page up by the key and casts it to PasswordSuccessPage.
        return PasswordSuccessPageFragment.newInstance(getKey());
    }

    @Override
    public final boolean isValid() {

        return true;
    }

}
