/*
 * Click handler that only dismisses the dialog, leaving every preference unchanged.
 */
package com.evletro.beaverbrowser.support;

import android.content.DialogInterface;

public final class RateLaterListener implements DialogInterface.OnClickListener {
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
