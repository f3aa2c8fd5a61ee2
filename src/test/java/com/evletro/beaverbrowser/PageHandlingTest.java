/*
 * Robolectric tests that call the current tab's WebViewClient and BrowserChromeClient directly,
 * with hand-made handlers and results, then answer the dialog that appears and check the outcome.
 * Each test calls open first: it stores a password, starts MainActivity and keeps the current
 * tab's FrostWebView, which every other helper reads. Handlers and JsResults record what they were
 * told in the shared answers list, so one string comparison checks a whole sequence of outcomes.
 * Settings are written straight into MainApplication.browserPrefs through pref.
 */
package com.evletro.beaverbrowser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evletro.beaverbrowser.support.ActivityUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

public class PageHandlingTest extends BrowserTestBase {
    /**
     * A fragment suffix the client handles itself. A link ending in it is taken over and loaded
     * without the suffix, as imageAndBlankLinksFollowTheirRules checks.
     */
    private static final String MARK = "#269f09b496d946fca47426a1e73eb52d";
    /**
     * JUnit creates a new test instance for each method, so each test starts with an empty list.
     */
    private final List<String> answers = new ArrayList<>();
    private MainActivity activity;
    private FrostWebView webView;

    private WebViewClient client() {
        // The clients are read back from the shadow, so they are the ones the tab installed on its
        // view, not new instances.
        return shadowOf(webView).getWebViewClient();
    }

    private BrowserChromeClient chrome() {
        // Throws ClassCastException if the tab installed a chrome client of another type.
        return (BrowserChromeClient) shadowOf(webView).getWebChromeClient();
    }

    private void open() throws Exception {
        storePassword();
        activity = startMain();
        // Later helpers need this field, so open must run before any of them.
        webView = MainActivity.currentTab().webView;
    }

    private static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    private static String text(android.app.Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private JsResult jsResult() {
        // The receiver adds "confirm" when the result completes. The cancel cases are checked
        // through the shadow's wasCancelled instead, and the final answers string shows that only
        // the one confirmed result reached this receiver.
        return new JsResult(r -> answers.add("confirm"));
    }

    private static void pref(String key, Object value) {
        // Any value that is not a Boolean is cast to String, so list preferences such as
        // imglnkPref are passed as strings like "1". An Integer would throw ClassCastException.
        if (value instanceof Boolean) {
            MainApplication.browserPrefs.edit().putBoolean(key, (Boolean) value).commit();
        } else {
            MainApplication.browserPrefs.edit().putString(key, (String) value).commit();
        }
    }

    /** A page's JS alert shows the site's message and its OK answers the script. */
    @Test
    public void pageHandlingShowsJsAlert() throws Exception {
        open();
        // Returning true means the client shows its own dialog instead of the WebView's.
        assertTrue(chrome().onJsAlert(webView, "https://www.example.com/a", "Hello", jsResult()));
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Hello", text(dialog, android.R.id.message));
        assertEquals(activity.getString(R.string.sitemsg, "example.com"),
                text(dialog, android.support.v7.appcompat.R.id.alertTitle));
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("[confirm]", answers.toString());
    }

    /** JS confirm, SSL and HTTP-auth dialogs pass the chosen button on to the page or handler. */
    @Test
    public void confirmSslAndAuthDialogsAnswerTheirHandler() throws Exception {
        open();
        JsResult cancelled = jsResult();
        chrome().onJsConfirm(webView, "https://example.com/", "Sure?", cancelled);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shadowOf(cancelled).wasCancelled());
        JsResult dismissed = jsResult();
        chrome().onJsConfirm(webView, "https://example.com/", "Sure?", dismissed);
        // Cancelling the dialog (as back would) must cancel the result just as the negative button
        // does.
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertTrue(shadowOf(dismissed).wasCancelled());
        // This is the only confirmed result, and the single "confirm" in answers comes from it.
        chrome().onJsConfirm(webView, "https://example.com/", "Sure?", jsResult());
        click(DialogInterface.BUTTON_POSITIVE);
        SslErrorHandler ssl = new SslErrorHandler() {
            public void proceed() { answers.add("proceed"); }
            public void cancel() { answers.add("sslcancel"); }
        };
        client().onReceivedSslError(webView, ssl, null);
        // Positive calls proceed and negative calls cancel, giving "proceed" and then "sslcancel".
        click(DialogInterface.BUTTON_POSITIVE);
        client().onReceivedSslError(webView, ssl, null);
        click(DialogInterface.BUTTON_NEGATIVE);
        HttpAuthHandler auth = new HttpAuthHandler() {
            public boolean useHttpAuthUsernamePassword() { return false; }
            public void proceed(String user, String pass) { answers.add(user + ":" + pass); }
            public void cancel() { answers.add("authcancel"); }
        };
        client().onReceivedHttpAuthRequest(webView, auth, "example.com", "realm");
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.httpauth_username)).setText("joe");
        ((EditText) dialog.findViewById(R.id.httpauth_password)).setText("pw");
        // proceed receives the two typed fields and records "joe:pw".
        click(DialogInterface.BUTTON_POSITIVE);
        client().onReceivedHttpAuthRequest(webView, auth, "example.com", "realm");
        // On the auth dialog the neutral button is the one that cancels, recording "authcancel".
        click(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("[confirm, proceed, sslcancel, joe:pw, authcancel]", answers.toString());
    }

    /** tel:, mailto: and store links start the matching app (store after a warning); no app lets the page load. */
    @Test
    public void externalLinksStartTheirApps() throws Exception {
        open();
        assertTrue(client().shouldOverrideUrlLoading(webView, "tel:123"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
        // Starting the dialer must leave this flag false.
        assertFalse(ActivityUtils.browserHomeKeyPressed);
        assertTrue(client().shouldOverrideUrlLoading(webView, "mailto:a@example.com?subject=Hi"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The mailto address ends up as the first element of the EXTRA_EMAIL array, and the
        // subject query becomes EXTRA_SUBJECT.
        assertEquals("a@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertTrue(client().shouldOverrideUrlLoading(webView, "market://details?id=x"));
        idle();
        // Store links warn first, so nothing is started until the positive button is pressed.
        assertNull(shadowOf(activity).getNextStartedActivity());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=x", shadowOf(activity).getNextStartedActivity().getDataString());
        // The shadow application now refuses intents that no activity resolves, so the next tel:
        // link finds no app. The client then returns false and sets browserHomeKeyPressed.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertFalse(client().shouldOverrideUrlLoading(webView, "tel:123"));
        assertTrue(ActivityUtils.browserHomeKeyPressed);
        assertFalse(client().shouldOverrideUrlLoading(webView, "https://example.com/page"));
    }

    /** Image links open a tab in front or behind per imglnkPref ("0" leaves them to the page); _blank links load here. */
    @Test
    public void imageAndBlankLinksFollowTheirRules() throws Exception {
        open();
        // With imglnkPref at its default, image links are left to the page.
        assertFalse(client().shouldOverrideUrlLoading(webView, "https://example.com/a.jpg"));
        pref("imglnkPref", "1");
        assertTrue(client().shouldOverrideUrlLoading(webView, "https://example.com/a.jpg"));
        idle();
        assertEquals(2, MainActivity.tabAdapter.getCount());
        // "1" opens the image in a new tab and moves to it: two tabs, with the current item at
        // index 1.
        assertEquals(1, MainActivity.tabPager.getCurrentItem());
        assertEquals("https://example.com/a.jpg", MainActivity.currentTab().url);
        pref("imglnkPref", "2");
        assertTrue(client().shouldOverrideUrlLoading(webView, "https://example.com/b.png"));
        idle();
        assertEquals(3, MainActivity.tabAdapter.getCount());
        // "2" adds a third tab, but the current item stays at 1, so the new tab opens behind.
        assertEquals(1, MainActivity.tabPager.getCurrentItem());
        assertTrue(client().shouldOverrideUrlLoading(webView, "https://example.com/p" + MARK));
        assertEquals("https://example.com/p", shadowOf(webView).getLastLoadedUrl());
    }

    /** Hosts in adfilter.txt (and their subdomains) get an empty response only while ad blocking is on. */
    @Test
    public void adHostsBlockedWhenEnabled() throws Exception {
        open();
        String ad = "https://ads.doubleclick.net/x.js";
        pref("adBlockPref", true);
        WebResourceResponse blocked = null;
        // Polls up to 100 times, 20 ms apart (about 2 seconds), until the filter list is loaded
        // and the ad host is intercepted.
        for (int i = 0; i < 100 && blocked == null; i++) {
            Thread.sleep(20);
            blocked = client().shouldInterceptRequest(webView, ad);
        }
        assertEquals("text/plain", blocked.getMimeType());
        // The blocked response is an empty text/plain stream; its first read returns -1.
        assertEquals(-1, blocked.getData().read());
        // null means the WebView loads the request itself.
        assertNull(client().shouldInterceptRequest(webView, "https://www.example.com/x.js"));
        pref("adBlockPref", false);
        assertNull(client().shouldInterceptRequest(webView, ad));
    }

    /** A gesture popup opens a child tab holding the new window; others are blocked with a snackbar unless blocking is off. */
    @Test
    public void popupsOpenChildTabOrAreBlocked() throws Exception {
        open();
        List<Message> sent = new ArrayList<>();
        // The callback returns true, so the message counts as handled. Message.obtain(m) keeps a
        // copy because the looper recycles the original after dispatch.
        Handler target = new Handler(Looper.getMainLooper(), m -> sent.add(Message.obtain(m)));
        // WebViewTransport is an inner class of WebView, so it is created from the view instance.
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        // The third argument is the user-gesture flag. True means a child tab is opened and the
        // result message is sent once.
        assertTrue(chrome().onCreateWindow(webView, false, true, Message.obtain(target, 1, transport)));
        idle();
        assertEquals(2, MainActivity.tabAdapter.getCount());
        assertNotNull(transport.getWebView());
        // The transport carries the new tab's own view, the fragment at index 1.
        assertSame(MainActivity.tabAdapter.fragments.get(1).webView, transport.getWebView());
        assertEquals(1, sent.size());
        assertTrue(chrome().onCreateWindow(webView, false, false, Message.obtain(target, 2, transport)));
        idle();
        assertEquals(2, MainActivity.tabAdapter.getCount());
        // A popup without a gesture opens no tab and sends no message; a snackbar reports the
        // block instead.
        assertEquals(1, sent.size());
        assertEquals(activity.getString(R.string.popupblocked),
                ((TextView) activity.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
        // With popup blocking off, the same popup without a gesture opens a third tab and sends a
        // second message.
        pref("popupblockPref2", false);
        WebView.WebViewTransport allowed = webView.new WebViewTransport();
        assertTrue(chrome().onCreateWindow(webView, false, false, Message.obtain(target, 3, allowed)));
        idle();
        assertEquals(3, MainActivity.tabAdapter.getCount());
        assertNotNull(allowed.getWebView());
        assertEquals(2, sent.size());
    }

    /** A fullscreen video swaps the page for the video layout; the back key swaps back and tells the page. */
    @Test
    public void fullscreenVideoShownAndHiddenByBack() throws Exception {
        open();
        View page = activity.findViewById(R.id.nonVideoLayout);
        FrameLayout videos = activity.findViewById(R.id.videoLayout);
        FrameLayout video = new FrameLayout(activity);
        // The callback records "hidden" so the test can see that the page was told the video
        // closed.
        chrome().onShowCustomView(video, () -> answers.add("hidden"));
        assertEquals(View.INVISIBLE, page.getVisibility());
        assertEquals(View.VISIBLE, videos.getVisibility());
        // The video view is attached inside videoLayout while the page layout is hidden.
        assertSame(videos, video.getParent());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.VISIBLE, page.getVisibility());
        assertNull(video.getParent());
        assertEquals("[hidden]", answers.toString());
        // The back key only leaves fullscreen; it does not close the single tab.
        assertEquals(1, MainActivity.tabAdapter.getCount());
    }

    /** Text reflow on: auto-sizing layout, one width script per zoom change over 2.5% at a time; off: none. */
    @Test
    public void textReflowFollowsZoomWhenEnabled() throws Exception {
        open();
        assertEquals(WebSettings.LayoutAlgorithm.NORMAL, webView.getSettings().getLayoutAlgorithm());
        // With reflow off, a zoom change evaluates no script.
        client().onScaleChanged(webView, 1f, 2f);
        idle();
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());
        pref("textReflowPref", true);
        // Applies the changed preference to tabs that are already open.
        MainActivity.updateAllTabs();
        assertEquals(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING, webView.getSettings().getLayoutAlgorithm());
        client().onScaleChanged(webView, 1f, 2f);
        idle();
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("style.width=window.innerWidth"));
        // The script's callback marks which run is pending; an unchanged callback means no new
        // script was sent.
        ValueCallback<String> first = shadowOf(webView).getLastEvaluatedJavascriptCallback();
        // A zoom change while the first script has not reported back starts no second script.
        client().onScaleChanged(webView, 2f, 4f);
        idle();
        assertSame(first, shadowOf(webView).getLastEvaluatedJavascriptCallback());
        // Completing the pending callback lets the next qualifying zoom change run again.
        first.onReceiveValue(null);
        // 2 to 2.04 is a 2% change, under the 2.5% threshold, so nothing runs.
        client().onScaleChanged(webView, 2f, 2.04f);
        idle();
        assertSame(first, shadowOf(webView).getLastEvaluatedJavascriptCallback());
        // 2 to 2.1 is a 5% change, so a new script with a new callback is sent.
        client().onScaleChanged(webView, 2f, 2.1f);
        idle();
        assertNotSame(first, shadowOf(webView).getLastEvaluatedJavascriptCallback());
    }
}
