package com.evletro.beaverbrowser.support;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.evletro.beaverbrowser.MainActivity;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.Obfuscator;
import com.android.vending.licensing.ValidationException;
import com.evletro.beaverbrowser.R;

import java.util.UUID;

public final class LicenseGate {

    public static MainActivity activity;
    public static Obfuscator obfuscator;

    public static boolean isLicensed() {
        boolean flag = false;
        // Mode 0 is private mode, so the keys are visible only to this app.
        SharedPreferences sharedpreferences = activity.getSharedPreferences("BrowserPreferences", 0);
        // a stored check stays valid for about one month (in milliseconds)
        if(sharedpreferences.getLong("lastcheck", 0L) + 2629743830L >= System.currentTimeMillis())
        {
            // If either key is missing, flag stays false and nothing is removed.
            if(sharedpreferences.contains("access_key") && sharedpreferences.contains("obfu_access_key"))
            {
                String s = sharedpreferences.getString("access_key", "");
                String s1 = sharedpreferences.getString("obfu_access_key", "");
                try
                {
                    if(s.equals(obfuscator.unobfuscate(s1)))
                    {
                        flag = true;
                    }
                }
                catch(ValidationException ignored) { }
            }
        } else {
            // Removing all three keys makes the next allow() callback write a fresh key pair.
            // Otherwise allow() would keep the stale keys, because it only writes keys that are
            // absent.
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.remove("access_key");
            editor.remove("obfu_access_key");
            editor.remove("lastcheck");
            editor.commit();
        }
        return flag;
    }

    public static final class LicenseCallback implements LicenseCheckerCallback
    {
        @Override
        public final void dontAllow()
        {
            if(!LicenseGate.isLicensed())
            {
                // The OK button opens the store page for the full package id and then finishes the
                // activity, whether or not the store could be opened.
                AlertDialog.Builder builder = new AlertDialog.Builder(LicenseGate.activity, R.style.MyAlertDialogStyle);
                builder.setMessage(LicenseGate.activity.getString(R.string.accessdenied));
                builder.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialoginterface, int i)
                    {
                        Intent intent = new Intent("android.intent.action.VIEW");
                        intent.setData(Uri.parse(StoreUrls.getStoreUrl(Boolean.valueOf(true))));
                        try
                        {
                            LicenseGate.activity.startActivity(intent);
                        }
                        catch(ActivityNotFoundException activitynotfoundexception)
                        {
                            // Duration 0 is a short toast; the error toast below uses 1 for a long
                            // one.
                            Toast.makeText(LicenseGate.activity, LicenseGate.activity.getString(R.string.marketerror), 0).show();
                        }
                        LicenseGate.activity.finish();
                    }
                });
                builder.create().show();
            }
        }

        @Override
        public final void applicationError(LicenseCheckerCallback.ApplicationErrorCode errorCode)
        {
            // As in dontAllow(), an error result is ignored while a recent stored check is still valid.
            if(!LicenseGate.isLicensed())
            {
                Toast.makeText(LicenseGate.activity, errorCode.toString(), 1).show();
                LicenseGate.activity.finish();
            }
        }

        @Override
        public final void allow()
        {
            SharedPreferences sharedpreferences;
            android.content.SharedPreferences.Editor editor;
            String s;
            sharedpreferences = LicenseGate.activity.getSharedPreferences("BrowserPreferences", 0);
            editor = sharedpreferences.edit();
            s = UUID.randomUUID().toString();
            // lastcheck is refreshed on every allow(), while the new UUID s is only used for keys
            // that are absent.
            editor.putLong("lastcheck", System.currentTimeMillis());
            editor.commit();
            if(!sharedpreferences.contains("access_key")) {
                editor.putString("access_key", s);
                editor.commit();
            }

            if(!sharedpreferences.contains("obfu_access_key")) {
                editor.putString("obfu_access_key", LicenseGate.obfuscator.obfuscate(s));
                editor.commit();
            }
        }

        private LicenseCallback()
        {
        }

        public LicenseCallback(byte byte0)
        {
            this();
        }
    }

}
