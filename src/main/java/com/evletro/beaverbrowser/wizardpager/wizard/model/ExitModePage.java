/*
 * Wizard page whose fragment is an ExitModePageFragment for this page's key. isValid returns true
 * whatever the page data holds.
 */
package com.evletro.beaverbrowser.wizardpager.wizard.model;

import android.app.Fragment;

import com.evletro.beaverbrowser.wizardpager.wizard.ui.ExitModePageFragment;

public final class ExitModePage extends Page {

    public ExitModePage(PageListener listener, String title) {
        super(listener, title);
    }

    @Override
    public final Fragment createFragment() {
        // The fragment edits the "exit" boolean in this page's data and finds the page again by
        // this key.
        return ExitModePageFragment.newInstance(getKey());
    }

    @Override
    public final boolean isValid() {

        return true;
    }

}
