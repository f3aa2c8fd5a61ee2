package com.evletro.beaverbrowser.wizardpager;

import android.content.ContentValues;

import com.evletro.beaverbrowser.MainApplication;
import com.evletro.beaverbrowser.support.AesCrypto;
import com.evletro.beaverbrowser.wizardpager.wizard.model.AbstractWizardModel;

/**
 * Sets the password that unlocks the stashes, and the exit mode. MainActivity starts it while no
 * password is stored.
 */
public final class PasswordWizardActivity extends WizardActivity {

    @Override
    protected AbstractWizardModel createModel() {
        return new PasswordWizardModel(this);
    }

    /**
     * Stores the encrypted password in appnode under the database's app key, where the unlock
     * compares it, and the exit mode choice as runBackgroundPref.
     */
    @Override
    protected void onFinishWizard() {
        // AccountPageFragment keeps the password under "name".
        String password = wizardModel.findPage(PasswordWizardModel.PASSWORD_KEY).getData().getString("name");
        try {
            ContentValues values = new ContentValues();
            values.put("key", MainApplication.searchDatabase.appKey);
            values.put("value", AesCrypto.encrypt("GCgZqpIIFy", password));
            // Reached only if encrypting succeeded; on any exception nothing is inserted and the
            // wizard still finishes.
            MainApplication.searchDatabase.database.insert("appnode", null, values);
        } catch (Exception e) {
        }
        // commit() writes synchronously, so the choice is stored before finish().
        MainApplication.browserPrefs.edit().putBoolean("runBackgroundPref",
                wizardModel.findPage(PasswordWizardModel.EXITMODE_KEY).getData().getBoolean("exit")).commit();
        finish();
    }
}
