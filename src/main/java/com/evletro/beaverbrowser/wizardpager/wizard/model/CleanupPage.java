/*
 * Wizard page whose fragment is a CleanupPageFragment for this page's key. isValid returns true
 * whatever the page data holds.
 */
package com.evletro.beaverbrowser.wizardpager.wizard.model;

import android.app.Fragment;

import com.evletro.beaverbrowser.wizardpager.wizard.ui.CleanupPageFragment;

public final class CleanupPage extends Page {

    public CleanupPage(PageListener listener, String title) {
        super(listener, title);
    }

    @Override
    public final Fragment createFragment() {
        // The fragment edits the "cleanup" boolean in this page's data and finds the page again by
        // this key.
        return CleanupPageFragment.newInstance(getKey());
    }

    @Override
    public final boolean isValid() {

        return true;
    }

}
