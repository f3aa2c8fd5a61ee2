/*
 * Robolectric tests of tab handling in MainActivity: the side-menu buttons, the tab strip,
 * TabPagerAdapter's open, close, undo, limit and child-tab rules, the back key and the long-press
 * menu. The helpers go by index: tab gets the strip's BrowserTab view, title reads its text, and
 * url reads the last URL loaded into the adapter's WebView at that index through its shadow. These
 * tests therefore rely on strip and adapter indexes matching. Page loads are simulated by calling
 * the WebViewClient and WebChromeClient callbacks directly.
 */
package com.evletro.beaverbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.evletro.beaverbrowser.ui.BrowserTab;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;

public class TabsTest extends BrowserTestBase {
    /**
     * The URL a new tab is expected to load and to show in the address bar.
     */
    private static final String HOME = "https://www.example.com/";

    private static BrowserTab tab(int i) {
        return (BrowserTab) MainActivity.tabStrip.getTabView(i);
    }

    private static String title(int i) {
        return ((TextView) tab(i).findViewById(R.id.tabsText)).getText().toString();
    }

    private static String url(int i) {
        return shadowOf(MainActivity.tabAdapter.fragments.get(i).webView).getLastLoadedUrl();
    }

    /** The side menu's new tab opens the homepage in a new current tab, with the address bar shown. */
    @Test
    public void newTabFromSideMenu() {
        MainActivity main = startMain();
        main.onNewTabMenuButton(null);
        assertEquals(2, MainActivity.tabAdapter.getCount());
        assertEquals(2, MainActivity.tabStrip.getTabCount());
        // The new tab is appended at index 1 and becomes current.
        assertEquals(1, MainActivity.tabPager.getCurrentItem());
        assertEquals(HOME, url(1));
        assertEquals(View.VISIBLE, MainActivity.addressBar.getVisibility());
        assertEquals(HOME, MainActivity.addressBar.getText().toString());

        // commit writes the preference synchronously, so the next new tab sees it. With the
        // preference false, the hidden address bar stays hidden.
        MainApplication.browserPrefs.edit().putBoolean("navbaronnewtabPref", false).commit();
        main.hideAddressBar();
        main.onNewTabMenuButton(null);
        assertEquals(View.GONE, MainActivity.addressBar.getVisibility());
    }

    /** Tapping a strip tab switches to it; titles, spinner and favicon show per tab; the close button closes it. */
    @Test
    public void tabStripSwitchTitleSpinnerAndClose() {
        MainActivity main = startMain();
        main.onNewTabMenuButton(null);
        tab(0).performClick();
        assertEquals(0, MainActivity.tabPager.getCurrentItem());

        assertTrue(tab(0).isSelected());
        TabPagerAdapter adapter = MainActivity.tabAdapter;
        WebPageFragment second = adapter.fragments.get(1);
        CookieSyncManager.createInstance(main);
        shadowOf(second.webView).getWebViewClient().onPageStarted(second.webView, "http://www.second.example.com/", null);
        assertEquals("second.example.com/", title(1));
        assertEquals(View.VISIBLE, tab(1).progressView.getVisibility());
        second.chromeClient.onReceivedIcon(second.webView, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        shadowOf(second.webView).getWebViewClient().onPageFinished(second.webView, "http://www.second.example.com/");
        // Once the page has finished and its title has arrived, the title replaces the URL, the
        // spinner is gone and the favicon shows.
        second.chromeClient.onReceivedTitle(second.webView, "Second");
        assertEquals("Second", title(1));
        assertEquals(View.GONE, tab(1).progressView.getVisibility());
        assertEquals(View.VISIBLE, tab(1).faviconView.getVisibility());

        // Closing tab 0 shifts the second tab to index 0 in both the adapter and the strip.
        tab(0).findViewById(R.id.closeTab).performClick();
        assertEquals(1, adapter.getCount());
        assertEquals(1, MainActivity.tabStrip.tabsContainer.getChildCount());
        assertEquals("Second", title(0));
    }

    /** Closing never removes the last tab; undo keeps 11 closed URLs, newest first; at 30 tabs a toast refuses more. */
    @Test
    public void closeUndoAndLimitRules() {
        MainActivity main = startMain();
        TabPagerAdapter adapter = MainActivity.tabAdapter;
        // Closing the only tab leaves it open.
        main.onCloseTabMenuButton(null);
        assertEquals(1, adapter.getCount());
        for (int i = 0; i < 29; i++) {
            adapter.addNewTab("https://t" + i + ".example.com/", false);
        }
        // The one tab plus 29 more makes 30, so the 31st is refused: addNewTab returns -1 and
        // shows a toast naming the limit.
        assertEquals(-1, adapter.addNewTab("https://over.example.com/", false));
        assertEquals(30, adapter.getCount());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("30"));

        for (int i = 0; i < 12; i++) {
            main.onCloseTabMenuButton(null);
        }
        // Twelve closes leave 30 - 12 = 18 tabs. The undo list holds only 11, so one closed URL is
        // not kept, and the newest entry is t17.
        assertEquals(18, adapter.getCount());
        assertEquals(11, adapter.closedTabUrls.size());
        assertEquals("https://t17.example.com/", adapter.closedTabUrls.getFirst());
        // Undo reopens the newest closed URL as the current tab and removes it from the list,
        // leaving 10.
        main.onUndoCloseTabMenuButton(null);
        assertEquals(19, adapter.getCount());
        assertEquals("https://t17.example.com/", url(MainActivity.tabPager.getCurrentItem()));
        assertEquals(10, adapter.closedTabUrls.size());
    }

    /** Child tabs go after the parent's descendants; a background tab leaves the current tab selected. */
    @Test
    public void childAndBackgroundTabs() {
        startMain();
        TabPagerAdapter adapter = MainActivity.tabAdapter;
        WebPageFragment parent = MainActivity.currentTab();
        adapter.addNewTab("https://other.example.com/", true);
        // Adding with true leaves tab 0 current.
        assertEquals(0, MainActivity.tabPager.getCurrentItem());
        // A child is placed right after its parent, which pushes the other tab to index 2.
        int child = adapter.addChildTab("https://child.example.com/", true, parent);
        assertEquals(1, child);
        int grandchild = adapter.addChildTab("https://grand.example.com/", true, adapter.fragments.get(child));
        assertEquals(2, grandchild);
        // The parent's second child goes after all of its descendants, the child and the
        // grandchild, so it lands at 3. With false it becomes current, and the other tab moves to
        // 4.
        assertEquals(3, adapter.addChildTab("https://child2.example.com/", false, parent));
        assertEquals(3, MainActivity.tabPager.getCurrentItem());
        assertEquals("https://other.example.com/", url(4));
    }

    /** Back key: page back first, then a toast, then a second press closes the tab. */
    @Test
    public void backKeyGoesBackThenWarnsThenCloses() {
        MainActivity main = startMain();
        main.onNewTabMenuButton(null);
        main.hideAddressBar();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        shadowOf(MainActivity.currentTab().webView).setCanGoBack(true);
        // While the page can go back, back calls goBack once and closes nothing.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowOf(MainActivity.currentTab().webView).getGoBackInvocations());
        assertEquals(2, MainActivity.tabAdapter.getCount());

        shadowOf(MainActivity.currentTab().webView).setCanGoBack(false);
        // When the page cannot go back, the first press only shows the closetabs toast, and the
        // second press closes the current tab.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(main.getString(R.string.closetabs), ShadowToast.getTextOfLatestToast());
        assertEquals(2, MainActivity.tabAdapter.getCount());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, MainActivity.tabAdapter.getCount());
    }

    /** Long-press on an image inside a link: the menu's new tab and copy link take the link's target, not the image. */
    @Test
    public void longPressImageLinkUsesLinkTarget() throws Exception {
        MainActivity main = startMain();
        FrostWebView web = MainActivity.currentTab().webView;
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE, "https://example.com/pic.png"));
        // Reflection reaches the WebView's private handler. A message carrying a url imitates the
        // link target that the handler receives on a long press.
        Field handler = FrostWebView.class.getDeclaredField("handler");
        handler.setAccessible(true);
        // Menu positions 3 and 0 are each picked after a fresh long press. The asserts below show
        // that between them the link was copied and opened in a new tab, both using the link, not
        // the image.
        for (int item : new int[]{3, 0}) {
            Message press = ((Handler) handler.get(web)).obtainMessage();
            press.getData().putString("url", "https://example.com/page");
            press.sendToTarget();
            idle();
            ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            menu.performItemClick(null, item, item);
            idle();
        }
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://example.com/page", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(2, MainActivity.tabAdapter.getCount());
        assertEquals("https://example.com/page", url(1));
    }
}
