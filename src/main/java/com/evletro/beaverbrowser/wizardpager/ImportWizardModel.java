/*
 * Defines the import wizard's pages in the order the pager shows them. ImportWizardActivity reads
 * the chosen folder and the cleanup flag back through the two key constants.
 */
package com.evletro.beaverbrowser.wizardpager;

import android.content.Context;

import com.evletro.beaverbrowser.wizardpager.wizard.model.AbstractWizardModel;
import com.evletro.beaverbrowser.wizardpager.wizard.model.AppPackagePage;
import com.evletro.beaverbrowser.wizardpager.wizard.model.CleanupPage;
import com.evletro.beaverbrowser.wizardpager.wizard.model.ImportDonePage;
import com.evletro.beaverbrowser.wizardpager.wizard.model.ImportFolderPage;
import com.evletro.beaverbrowser.wizardpager.wizard.model.PageList;

/**
 * The import wizard's steps: where to put the files, the destination folder, the cleanup choice
 * and a closing page.
 */
public final class ImportWizardModel extends AbstractWizardModel {
    /**
     * Lookup keys for findPage in ImportWizardActivity; each must stay equal to the key its page
     * is built with below.
     */
    static final String FOLDER_KEY = "importfolder";
    static final String CLEANUP_KEY = "cleanup";

    public ImportWizardModel(Context context) {
        super(context);
    }

    @Override
    public PageList createPages() {
        // The last entry becomes the finish step, because WizardActivity runs onFinishWizard when
        // Next is pressed on the last page.
        return new PageList(
                new AppPackagePage(this, "apppackage"),
                new ImportFolderPage(this, FOLDER_KEY),
                new CleanupPage(this, CLEANUP_KEY),
                new ImportDonePage(this, "importdone"));
    }
}
