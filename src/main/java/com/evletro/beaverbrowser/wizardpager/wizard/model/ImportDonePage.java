/*
 * Wizard page whose fragment is an ImportDonePageFragment for this page's key. isValid returns
 * true whatever the page data holds.
 */
package com.evletro.beaverbrowser.wizardpager.wizard.model;

import android.app.Fragment;

import com.evletro.beaverbrowser.wizardpager.wizard.ui.ImportDonePageFragment;

public final class ImportDonePage extends Page {

    public ImportDonePage(PageListener listener, String title) {
        super(listener, title);
    }

    @Override
    public final Fragment createFragment() {
        // The key handed over is getKey, which includes the parent key when one is set.
        return ImportDonePageFragment.newInstance(getKey());
    }

    @Override
    public final boolean isValid() {

        return true;
    }

}
