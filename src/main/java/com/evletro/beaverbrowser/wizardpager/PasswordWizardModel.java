/*
 * Lists the password wizard's pages in pager order. PasswordWizardActivity finds the password and
 * the exit mode choice again through the two key constants.
 */
package com.evletro.beaverbrowser.wizardpager;

import android.content.Context;

import com.evletro.beaverbrowser.wizardpager.wizard.model.AbstractWizardModel;
import com.evletro.beaverbrowser.wizardpager.wizard.model.AccountPage;
import com.evletro.beaverbrowser.wizardpager.wizard.model.ExitModePage;
import com.evletro.beaverbrowser.wizardpager.wizard.model.PageList;
import com.evletro.beaverbrowser.wizardpager.wizard.model.PasswordSuccessPage;

/**
 * The password wizard's steps: the password typed twice, the exit mode and a closing page.
 */
public final class PasswordWizardModel extends AbstractWizardModel {
    /**
     * Used both when building the pages and in findPage, so the two lookups in
     * PasswordWizardActivity hit the right pages.
     */
    static final String PASSWORD_KEY = "password";
    static final String EXITMODE_KEY = "exitmode";

    public PasswordWizardModel(Context context) {
        super(context);
    }

    @Override
    public PageList createPages() {
        // The page order is the step order. WizardActivity treats the last page as the Finish
        // step.
        return new PageList(
                new AccountPage(this, PASSWORD_KEY),
                new ExitModePage(this, EXITMODE_KEY),
                new PasswordSuccessPage(this, "passwordsuccess"));
    }
}
