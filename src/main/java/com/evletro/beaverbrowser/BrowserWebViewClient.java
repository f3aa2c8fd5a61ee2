/*
 * Drives each browser tab's WebView. It decides which navigations leave the WebView: image links
 * go to new tabs, and dial, mail and app-store links become intents. It also updates the tab strip
 * and session cache as pages start and finish, answers SSL and HTTP auth prompts with dialogs,
 * blanks requests the ad blocker matches, and reflows text after zooming. onPageFinished injects
 * script that tags target=_blank links with a marker anchor, and shouldOverrideUrlLoading strips
 * that marker to load such links in the same tab, so both must use the same string. One instance
 * serves one tab and its activity, both fixed at construction.
 */
package com.evletro.beaverbrowser;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDiskIOException;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.evletro.beaverbrowser.support.ActivityUtils;
import com.evletro.beaverbrowser.support.AdBlocker;
import com.evletro.beaverbrowser.support.AdHelper;
import com.evletro.beaverbrowser.support.BrowserDatabase;

import java.io.ByteArrayInputStream;

public final class BrowserWebViewClient extends WebViewClient {

    @SuppressWarnings("unused")
    private final String logTag = "FrostWebViewClient";

    /**
     * The tab whose WebView, title and spinner this client updates; it is set once in the
     * constructor.
     */
    private WebPageFragment tab;
    private MainActivity activity;

    /**
     * Prevents the text reflow code from running multiple times.
     */
    private volatile boolean reflowScheduled = false;

    /**
     * The last known zoom level in response to a zoom event;
     */
    private float lastScale = 0.0f;

    public BrowserWebViewClient(MainActivity activity, WebPageFragment tab) {
        super();
        this.activity = activity;
        this.tab = tab;
    }

    /**
     * Entry point on API 24 and up; it delegates to the string overload so both API levels share
     * one decision path.
     */
    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    /**
     * Returns true when the URL was handled here and the WebView must not load it, and false to
     * let the WebView load it normally. Branches are tested in order, so an image link is caught
     * before any other rule.
     */
    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        //Lets parse the url for a direct link to an image and open it as a new tab.
        String ext = MimeTypeMap.getFileExtensionFromUrl(url);
        // An imglnkPref of "0" turns image-link handling off. Any other value sends jpg, png and
        // gif links to a child tab: "1" opens it in front and every other value opens it in the
        // background. MimeTypeMap takes the extension, so a png link with a query string still
        // yields png.
        if (!MainApplication.browserPrefs.getString("imglnkPref","0").equals("0") && (ext.equals("jpg") || ext.equals("png") || ext.equals("gif"))) {
            if (MainApplication.browserPrefs.getString("imglnkPref","0").equals("1")) {
                //Open Immediate
                MainActivity.tabAdapter.addChildTab(url, false, tab);
            } else {
                //Open Background
                MainActivity.tabAdapter.addChildTab(url, true, tab);
            }
        //Urls ending with the _blank marker anchor are loaded in this tab without the anchor.
        } else if (url.endsWith("#269f09b496d946fca47426a1e73eb52d")) {
            // Strips the marker so the tab loads the plain link; true is then returned, so the
            // marked URL itself is never loaded.
            String redirect = url.replace("#269f09b496d946fca47426a1e73eb52d", "");
            tab.webView.loadUrl(redirect);
        } else if (url.startsWith("tel:") || TextUtils.isDigitsOnly(url)) {
            // Dial links and any all-digit URL go to the dialer. browserHomeKeyPressed is cleared
            // before handing off to another app and set back if no app takes the intent, in which
            // case false lets the WebView try the URL itself.
            ActivityUtils.browserHomeKeyPressed = false;
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                ActivityUtils.browserHomeKeyPressed = true;
                return false;
            }
        //Send Email.
        } else if (url.startsWith("mailto:")) {
            // The parsed mailto fields are copied into an ACTION_SEND intent, and the rfc822 type
            // limits the chooser to apps that handle messages.
            MailTo mailTo = MailTo.parse(url);
            Intent i = new Intent(Intent.ACTION_SEND);
            i.putExtra(Intent.EXTRA_EMAIL, new String[] {mailTo.getTo()});
            i.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
            i.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
            i.putExtra(Intent.EXTRA_CC, mailTo.getCc());
            i.setType("message/rfc822");
            ActivityUtils.browserHomeKeyPressed = false;
            try {
                activity.startActivity(i);
            } catch (ActivityNotFoundException e) {
                ActivityUtils.browserHomeKeyPressed = true;
                return false;
            }
            // The reload runs only after the mail app was started, because the failure path has
            // already returned.
            view.reload();
        } else if (url.startsWith("market://") || url.startsWith("http://play.google.com/store/apps") || url.startsWith("https://play.google.com/store/apps")) {
            // App store links show a warning first. True is returned at once, so the page never
            // loads the link whether or not the user confirms.
            final Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            final AlertDialog warningDialog = new AlertDialog.Builder(activity).create();
            warningDialog.setTitle(R.string.warning);
            warningDialog.setMessage(activity.getString(R.string.playstorewarning));
            warningDialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityUtils.browserHomeKeyPressed = false;
                    try {
                        activity.startActivity(storeIntent);
                    } catch (ActivityNotFoundException e) {
                        ActivityUtils.browserHomeKeyPressed = true;
                    }
                }
            });
            warningDialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            warningDialog.show();
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Flushes cookies so those set by the finished page are persisted.
        CookieSyncManager.getInstance().sync();
        //Change the tablayout like normal broswers.
        MainActivity.tabAdapter.setTabSpinner(tab, false);
        String title = view.getTitle();
        if (title != null && !title.isEmpty()) {
            MainActivity.tabAdapter.setTabTitle(title, tab);
        }
        // With stashes unlocked, the session_cache row for this tab, keyed by the tab's hashCode
        // as a string, gets the finished URL. A disk I/O error skips only this update.
        if (MainActivity.stashesUnlocked) {
            BrowserDatabase database = MainApplication.searchDatabase;
            String tabTag = Integer.toString(tab.hashCode());
            if (url != null && !url.isEmpty()) {
                ContentValues values = new ContentValues();
                values.put("url", url);
                try {
                    database.database.update("session_cache", values, "tabtag=?", new String[]{tabTag});
                } catch (SQLiteDiskIOException e) {}
            }
        }
        // Appends the marker anchor to the href of every anchor whose target is _blank, so
        // clicking one comes back through shouldOverrideUrlLoading and loads in this tab. It runs
        // on each finished page because every new document brings fresh anchors.
        view.loadUrl("javascript:(function() { if (!document.getElementsByTagName) return; var anchors = document.getElementsByTagName(\"a\"); for (var i=0; i<anchors.length; i++) { var anchor = anchors[i]; if (anchor.getAttribute(\"href\") && anchor.getAttribute(\"target\") == \"_blank\") anchor.href = anchor.getAttribute(\"href\") + \"#269f09b496d946fca47426a1e73eb52d\"; } })()");
        AdHelper.refreshBanner();
    }

    @Override
    public void onPageStarted(final WebView view, String url, Bitmap favicon) {
        // Records the URL first so the tab reflects the new page before any title arrives.
        tab.url = url;
        MainActivity.tabAdapter.setTabTitle(url.replace("http://www.", "").replace("http://", ""), tab);
        MainActivity.tabAdapter.setTabSpinner(tab, true);
        // The action bar is revealed only when this tab is the one showing in the pager.
        if (MainActivity.tabPager.getCurrentItem() == MainActivity.tabAdapter.getItemPosition(tab)) {
            ((FrostWebView) view).actionBarListener.onShowActionBar(true);
        }
    }

    @Override
    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
        // Each SSL error opens a dialog, and the load waits on the handler until the user picks:
        // OK continues and cancel aborts.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle);
        builder.setTitle(activity.getString(R.string.ssl_title));
        builder.setMessage(activity.getString(R.string.ssl_beginning))
                .setCancelable(true)
                .setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        handler.proceed();
                    }
                })
                .setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        handler.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler handler, final String host, final String realm) {
        String username = null;
        String password = null;

        // Stored credentials are reused only when the handler allows it and a view is present.
        final boolean reuseHttpAuthUsernamePassword = handler.useHttpAuthUsernamePassword();

        if (reuseHttpAuthUsernamePassword && view != null) {
            String[] credentials = view.getHttpAuthUsernamePassword(host, realm);
            // Only a two-element result is read as username and password.
            if (credentials != null && credentials.length == 2) {
                username = credentials[0];
                password = credentials[1];
            }
        }

        // With both values stored, the request proceeds without a dialog. Otherwise the form
        // opens, prefilled with whichever single value was found.
        if (username != null && password != null) {
            handler.proceed(username, password);
        } else {
            LayoutInflater factory = LayoutInflater.from(view.getContext());
            final View v = factory.inflate(R.layout.dialog_httpauth, null);

            final EditText usernameEdit = (EditText) v.findViewById(R.id.httpauth_username);
            final EditText passwordEdit = (EditText) v.findViewById(R.id.httpauth_password);

            if (username != null) {
                usernameEdit.setText(username);
            }
            if (password != null) {
                passwordEdit.setText(password);
            }

            AlertDialog.Builder dialog = new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle);
            dialog.setTitle(tab.getString(R.string.authreq));
            TypedValue typedvalueattr = new TypedValue();
            dialog.getContext().getTheme().resolveAttribute(android.R.attr.alertDialogIcon, typedvalueattr, true);
            dialog.setIcon(typedvalueattr.resourceId);
            dialog.setView(v);
            final AlertDialog alert = dialog.create();
            alert.setButton(AlertDialog.BUTTON_POSITIVE, tab.getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Entered credentials are saved for this host and realm before proceeding, so
                    // a later request can skip the dialog when the handler permits reuse.
                    tab.webView.setHttpAuthUsernamePassword(host, realm, usernameEdit.getText().toString(), passwordEdit.getText().toString());
                    handler.proceed(usernameEdit.getText().toString(), passwordEdit.getText().toString());
                }
            });
            alert.setButton(AlertDialog.BUTTON_NEUTRAL, tab.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancelling the handler ends the auth request, so the load does not wait on
                    // it.
                    handler.cancel();
                    dialog.cancel();
                }
            });

            alert.show();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Entry point on API 21 and up, delegating to the string overload.
        return shouldInterceptRequest(view, request.getUrl().toString());
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
        // A blocked URL gets an empty text/plain body, so nothing is fetched. Unblocked URLs fall
        // through to the default handling, which lets the WebView load them.
        if (AdBlocker.isBlocked(url)) {
            ByteArrayInputStream EMPTY = new ByteArrayInputStream("".getBytes());
            return new WebResourceResponse("text/plain", "UTF-8", EMPTY);
        }
        return super.shouldInterceptRequest(view, url);
    }


    @Override
    public void onScaleChanged(final WebView view, float oldScale, final float newScale) {
        if (!view.isShown() || !MainApplication.browserPrefs.getBoolean("textReflowPref", false)) {
            //The view must be visible and the feature must be enabled, otherwise we don't run
            return;
        }
        if (reflowScheduled) {
            //We are already planning to reflow the page
            return;
        }
        // The percent difference from the last reflowed scale. With lastScale 1.0, a newScale of
        // 1.05 gives 100 - 105 = -5, past the 2.5 threshold, while 1.02 gives -2 and is ignored.
        // lastScale starts at 0, so 100/0 is infinite and the first zoom always qualifies.
        float change = 100.0f - (100.0f / lastScale * newScale);
        if (Math.abs(change) > 2.5f && !reflowScheduled) {
            // postDelayed returns whether the runnable was queued, so the flag stays false if
            // posting failed. lastScale updates only when the reflow runs, and the flag clears
            // only after the script returns, so zooms in between are dropped.
            reflowScheduled = view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    lastScale = newScale;
                    // Setting the body width to the window's inner width makes text wrap to the
                    // visible area at the new zoom.
                    view.evaluateJavascript("javascript:document.getElementsByTagName('body')[0].style.width=window.innerWidth+'px';", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            reflowScheduled = false;
                        }
                    });
                }
            }, 100);
        }
    }

}
