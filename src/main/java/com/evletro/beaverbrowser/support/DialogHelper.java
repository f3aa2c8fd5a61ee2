/*
 * Shows a dialog with a title resource, message text and one OK button styled by
 * MyAlertDialogStyle. OK dismisses it and, when finish_on_close is true, finishes the activity.
 * The Boolean is unboxed on click, so it must not be null.
 */
package com.evletro.beaverbrowser.support;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.evletro.beaverbrowser.R;

public final class DialogHelper {
    public static void showAlertDialog(final Activity activity, int title, String message, final Boolean finish_on_close) {
        new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                
                if (finish_on_close) {
                    activity.finish();
                }
            }
        })
		.create()
		.show();
    }
}
