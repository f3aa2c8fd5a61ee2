package com.evletro.beaverbrowser.wizardpager;

import android.app.ProgressDialog;

import com.evletro.beaverbrowser.R;
import com.evletro.beaverbrowser.support.FolderImportTask;
import com.evletro.beaverbrowser.wizardpager.wizard.model.AbstractWizardModel;

/**
 * Imports the images placed in the import folder into a chosen image stash folder.
 */
public final class ImportWizardActivity extends WizardActivity {

    @Override
    protected AbstractWizardModel createModel() {
        return new ImportWizardModel(this);
    }

    /**
     * Runs the import with the cleanup choice and the chosen folder id. The task's result dialog
     * finishes this activity.
     */
    @Override
    protected void onFinishWizard() {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getString(R.string.importdialog));
        progressDialog.setMessage(getString(R.string.dontclose));
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Not cancelable, so it stays up while the import runs.
        progressDialog.setCancelable(false);
        progressDialog.show();
        // Argument order is the cleanup flag, then the folder id, as stored by those pages under
        // "cleanup" and "folderid".
        new FolderImportTask(progressDialog, this).execute(
                wizardModel.findPage(ImportWizardModel.CLEANUP_KEY).getData().getBoolean("cleanup"),
                wizardModel.findPage(ImportWizardModel.FOLDER_KEY).getData().getString("folderid"));
    }
}
