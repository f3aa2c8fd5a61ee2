/*
 * Hosts one browser tab: a FrostWebView set up from MainApplication.browserPrefs and loaded with
 * the URL given to newInstance. newInstance stores the URL and user agent in the fragment's
 * arguments, onCreate reads them back, and onActivityCreated finds the web view, attaches three
 * listeners, applies settings, installs the chrome, web view and download clients and then loads
 * the page. The listeners send new-window links to MainActivity.tabAdapter with this fragment as
 * parent, action-bar requests to the activity, and image saves to an ImageDownloadTask once the
 * chosen download folder is found in the database. onDestroy detaches listeners and destroys the
 * web view.
 */
package com.evletro.beaverbrowser;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;

import com.evletro.beaverbrowser.support.BrowserDatabase;
import com.evletro.beaverbrowser.support.ImageDownloadTask;

public final class WebPageFragment extends Fragment {
    private String TAG = "BrowserFragment";

    public Boolean recordInHistory = false;

    public FrostWebView webView;
    public BrowserChromeClient chromeClient;
    MainActivity activity;

    /**
     * Initial URL from the arguments; the address the page has since moved to is read from
     * webView.
     */
    public String url;
    /**
     * Null means applySettings uses the stored mobileDesktopPref; a child tab receives its
     * parent's value.
     */
    public String userAgent;
    /**
     * The hashCode of the tab this one was opened from, null for top-level tabs; TabPagerAdapter
     * sets it and rewrites it when the parent closes.
     */
    public Integer parentTabKey;
    public ProgressDialog progressDialog;

    /**
     * Values go into the arguments bundle so they survive when the framework recreates the
     * fragment.
     */
    public static WebPageFragment newInstance(String url, String userAgent) {
        WebPageFragment f = new WebPageFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("userAgent", userAgent);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is non-null only for instances made by newInstance.
        url = getArguments().getString("url");
        userAgent = getArguments().getString("userAgent");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_browser, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity = (MainActivity) getActivity();
        // getView is the layout returned by onCreateView, so this must run after it.
        webView = (FrostWebView) getView().findViewById(R.id.webview);
        webView.setOnOpenLinkNewWindow(openLinkListener);
        webView.setOnSaveImage(saveImageListener);
        webView.setOnShowActionBar(showActionBarListener);

        // Runs before loadUrl so the first request already uses the chosen user agent and
        // JavaScript setting, and after activity is set because applySettings reads its cache
        // directory.
        applySettings();

        // Set up the chrome client
        chromeClient = new BrowserChromeClient(activity, WebPageFragment.this);
        webView.setWebChromeClient(chromeClient);

        // Set up the web view client
        BrowserWebViewClient client = new BrowserWebViewClient(activity, WebPageFragment.this);
        webView.setWebViewClient(client);

        // Handle downloads in browser
        webView.setDownloadListener(new BrowserDownloadListener(webView));

        // configure browser
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
        webView.setHapticFeedbackEnabled(true);
        webView.setAnimationCacheEnabled(false);
        webView.setDrawingCacheEnabled(true);
        webView.setWillNotCacheDrawing(false);
        webView.setAlwaysDrawnWithCacheEnabled(true);
        webView.setScrollbarFadingEnabled(true);
        webView.setSaveEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Third-party cookies are set per web view on API 21 and later, and stay off unless
            // the preference is set.
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, MainApplication.browserPrefs.getBoolean("thirdpartycookiesPref", false));
        }
        registerForContextMenu(webView);

        //load the URL
        if (url != null) {
            // With no URL the web view stays empty.
            webView.loadUrl(url);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Can be called again to re-apply preferences to a live web view; without a web view or loaded
     * preferences it does nothing.
     */
    public synchronized void applySettings() {
        if (webView != null && MainApplication.browserPrefs != null) {
            WebSettings settings = webView.getSettings();
            // The single javascriptPref value drives both script execution and scripts opening
            // windows on their own.
            settings.setJavaScriptEnabled(MainApplication.browserPrefs.getBoolean("javascriptPref", true));
            settings.setJavaScriptCanOpenWindowsAutomatically(MainApplication.browserPrefs.getBoolean("javascriptPref", true));
            settings.setSupportMultipleWindows(MainApplication.browserPrefs.getBoolean("multipleWindowPref", true));
            if (userAgent == null) {
                // An empty string is passed when no user agent preference is stored.
                settings.setUserAgentString(MainApplication.browserPrefs.getString("mobileDesktopPref", ""));
            }
            else {
                settings.setUserAgentString(userAgent);
            }

            settings.setBuiltInZoomControls(true);
            settings.setSupportZoom(true);
            settings.setLoadWithOverviewMode(MainApplication.browserPrefs.getBoolean("overviewModePref", true));
            settings.setUseWideViewPort(MainApplication.browserPrefs.getBoolean("wideViewportPref", true));
            settings.setDisplayZoomControls(false);
            settings.setSaveFormData(MainApplication.browserPrefs.getBoolean("saveformdataPref", false));
            settings.setNeedInitialFocus(false);
            if (MainApplication.browserPrefs.getBoolean("textReflowPref", false)) {
                // Re-render the text to fit the screen
                settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
                // NARROW_COLUMNS is set first so it stays in effect if this call throws an
                // Exception, which is ignored.
                try {
                    settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
                } catch (Exception e) {
                }
            }
            else {
                settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
            }

            settings.setGeolocationEnabled(false);

            settings.setDatabaseEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setAppCachePath(activity.getCacheDir().toString());
            settings.setAppCacheEnabled(true);
            settings.setDefaultTextEncodingName("utf-8");


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // allow mixed content the way modern browsers do
                settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // The download, save-image and open-link listeners are cleared first so none of them
        // reaches this fragment during teardown; destroy comes last since the web view is unusable
        // after it.
        webView.setDownloadListener(null);
        webView.setOnSaveImage(null);
        webView.setOnOpenLinkNewWindow(null);
        openLinkListener = null;
        webView.stopLoading();
        webView.removeAllViews();
        webView.destroy();

        super.onDestroy();
    }

    /**
     * Passing this fragment as parent places the new tab after it and its children and gives the
     * new tab this tab's user agent.
     */
    private FrostWebView.OpenLinkListener openLinkListener = new FrostWebView.OpenLinkListener() {
        @Override
        public void onOpenLinkNewWindow(final String url, Boolean addAdjacently) {
                MainActivity.tabAdapter.addChildTab(url, addAdjacently, WebPageFragment.this);
        }
    };

    private FrostWebView.ActionBarListener showActionBarListener = new FrostWebView.ActionBarListener() {
        @Override
        public void onShowActionBar(Boolean action) {
            // Forwards the web view's request to expand or collapse the app bar.
            activity.setAppBarExpanded(action);
        }
    };

    private FrostWebView.SaveImageListener saveImageListener = new FrostWebView.SaveImageListener() {
        @Override
        public void onSaveImage(final String url, String referrer) {
            //make sure download folder exists
            BrowserDatabase database = MainApplication.searchDatabase;
            // The download folder id defaults to "1" when none is stored; the query only checks
            // that a folders row with that id exists, and the cursor is closed before either
            // branch.
            String downFolder = MainApplication.galleryPrefs.getString("downfolderPref", "1");
            Cursor cursor = database.database.rawQuery("SELECT 1 from folders WHERE _id=?", new String[]{downFolder});
            boolean folderexists = cursor.getCount() > 0;
            cursor.close();

            if (folderexists) {
                progressDialog = new ProgressDialog(MainActivity.instance);
                progressDialog.setTitle(getString(R.string.savingimg));
                progressDialog.setMessage(getString(R.string.dontclose));
                progressDialog.setProgressPercentFormat(null);
                progressDialog.setProgressNumberFormat(getString(R.string.savingimg));
                progressDialog.setIndeterminate(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // The negative button only hides the dialog; the download task keeps running.
                progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Run in Background", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                progressDialog.show();

                // The task is given the dialog and runs with the URL and referrer as its two
                // parameters.
                ImageDownloadTask idt = new ImageDownloadTask(progressDialog, MainActivity.instance);
                idt.execute(new String[]{url, referrer});
            } else {
                // Without the folder nothing is downloaded and a warning dialog is shown instead.
                new AlertDialog.Builder(MainActivity.instance, R.style.MyAlertDialogStyle)
                        .setTitle(getString(R.string.warning))
                        .setMessage(getString(R.string.errfoldernotfound))
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                        .create().show();
            }
        }
    };
}
