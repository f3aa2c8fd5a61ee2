package com.evletro.beaverbrowser.support;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Finds out whether the browser lets ads through, which needs cookies to be accepted.
 */
public final class AdBlockDetector {
    private final Context context;

    public AdBlockDetector(Context context) {
        this.context = context;
    }

    /**
     * Called on the main thread with the setting read by AdCheckTask; true means cookies are
     * accepted.
     */
    public interface DetectionListener {
        void onDetected(boolean cookiesAllowed);
    }

    /**
     * Reads the cookie setting off the main thread and hands the answer to the listener.
     */
    public class AdCheckTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * As an inner class the task reads the detector's context, so it needs an AdBlockDetector
         * instance to be created.
         */
        private final DetectionListener listener;

        public AdCheckTask(DetectionListener listener) {
            this.listener = listener;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // When the preference has never been stored, cookies count as allowed and the answer
            // is true.
            return context.getSharedPreferences("BrowserPreferences", Context.MODE_PRIVATE)
                    .getBoolean("allowcookiesPref", true);
        }

        @Override
        protected void onPostExecute(Boolean cookiesAllowed) {
            listener.onDetected(cookiesAllowed);
        }
    }
}
