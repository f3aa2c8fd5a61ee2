/*
 * Wizard page whose fragment is an AppPackagePageFragment for this page's key. isValid returns
 * true whatever the page data holds.
 */
package com.evletro.beaverbrowser.wizardpager.wizard.model;

import android.app.Fragment;

import com.evletro.beaverbrowser.wizardpager.wizard.ui.AppPackagePageFragment;

public final class AppPackagePage extends Page {
    public AppPackagePage(PageListener listener, String key) {
        super(listener, key);
    }

    @Override
    public final Fragment createFragment() {
        // getKey gives the parent-qualified key, which the fragment later uses to find this page
        // again.
        return AppPackagePageFragment.newInstance(getKey());
    }

    @Override
    public final boolean isValid() {

        return true;
    }

}
