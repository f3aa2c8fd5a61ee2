/*
 * Wizard page whose fragment is an ImportFolderPageFragment for this page's key. isValid returns
 * true whatever the page data holds.
 */
package com.evletro.beaverbrowser.wizardpager.wizard.model;

import android.app.Fragment;

import com.evletro.beaverbrowser.wizardpager.wizard.ui.ImportFolderPageFragment;

public final class ImportFolderPage extends Page {

    public ImportFolderPage(PageListener listener, String title) {
        super(listener, title);
    }

    @Override
    public final Fragment createFragment() {
        // The fragment stores the chosen folder's position and id in this page's data.
        return ImportFolderPageFragment.newInstance(getKey());
    }

    @Override
    public final boolean isValid() {

        return true;
    }

}
