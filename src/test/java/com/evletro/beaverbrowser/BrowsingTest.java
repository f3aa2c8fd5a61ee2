/*
 * Robolectric tests for how typed addresses, system search queries, picked suggestions and
 * side-menu actions reach the current tab's web view. Each test starts the main activity through
 * the shared base class. It then drives the static address bar, the search activity or a menu
 * handler, and reads back the last URL the shadowed web view was asked to load. Several tests set
 * MainActivity's static unlock flag so that history suggestions and stash rows appear, so where
 * that flag is set within a test matters. Search URLs are checked against the DDG prefix unless a
 * test overrides the provider preference.
 */
package com.evletro.beaverbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class BrowsingTest extends BrowserTestBase {
    /**
     * Prefix expected while the search-provider preference is unchanged; the encoded query is
     * appended directly, so "hello world" becomes DDG + "hello%20world".
     */
    private static final String DDG = "https://duckduckgo.com/?q=";

    /**
     * Asks Robolectric's shadow for the URL most recently passed to the current tab's web view, so
     * each assertion sees what the latest action asked to load.
     */
    private static String loaded() {
        return shadowOf(MainActivity.currentTab().webView).getLastLoadedUrl();
    }

    /**
     * Shows the bar through the navigate handler, fills it and fires the Go editor action, the
     * same path a keyboard Go press takes.
     */
    private static void type(MainActivity main, String text) {
        main.onNavigateMenuButton(null);
        MainActivity.addressBar.setText(text);
        MainActivity.addressBar.onEditorAction(MainActivity.addressBar, EditorInfo.IME_ACTION_GO, null);
    }

    /**
     * Creating the search activity with ACTION_SEARCH is enough for it to route the query or
     * picked row into the main activity's current tab.
     */
    private static void search(Intent intent) {
        Robolectric.buildActivity(SearchActivity.class, intent.setAction(Intent.ACTION_SEARCH)).create();
    }

    /** An address typed in the shown address bar loads in the current tab, http:// added. */
    @Test
    public void addressBarLoadsUrlInCurrentTab() {
        MainActivity main = startMain();
        main.onNavigateMenuButton(null);
        // The navigate button is what makes the bar visible; a typed entry hides it again and
        // brings back the tab strip.
        assertEquals(View.VISIBLE, MainActivity.addressBar.getVisibility());
        type(main, "example.org/page");
        assertEquals("http://example.org/page", loaded());
        assertEquals(View.GONE, MainActivity.addressBar.getVisibility());
        assertEquals(View.VISIBLE, MainActivity.tabStrip.getVisibility());
    }

    /** Words and dotless text go to the search provider; empty text only hides the bar; the clear icon empties it. */
    @Test
    public void addressBarSearchEmptyAndClearRules() {
        MainActivity main = startMain();
        type(main, "cute cats.");
        // Text with a space is searched even though it contains a dot, and the space is encoded as
        // %20 rather than +.
        assertEquals(DDG + "cute%20cats.", loaded());
        type(main, "R&D #1");
        // Reserved characters are encoded as well: & becomes %26, # becomes %23 and the space %20.
        assertEquals(DDG + "R%26D%20%231", loaded());
        type(main, "localhost");
        // A single word without a dot is searched, not taken as a host name.
        assertEquals(DDG + "localhost", loaded());
        // Changing the provider preference changes the prefix used by the very next query, with no
        // restart.
        MainApplication.browserPrefs.edit().putString("searchProviderPref", "https://search.example.com/?q=").commit();
        type(main, "news");
        assertEquals("https://search.example.com/?q=news", loaded());
        // Empty input loads nothing, so the last URL is still the previous search; the bar is only
        // hidden.
        type(main, "");
        assertEquals("https://search.example.com/?q=news", loaded());
        assertEquals(View.GONE, MainActivity.addressBar.getVisibility());

        main.onNavigateMenuButton(null);
        // The bar needs a size before touch coordinates mean anything; at 400 px wide, x=10 lands
        // on the text and x=395 on the trailing clear icon.
        MainActivity.addressBar.layout(0, 0, 400, 60);
        MainActivity.addressBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 30, 0));
        // A tap on the text area must leave the text in place; only the icon tap below empties it.
        assertTrue(MainActivity.addressBar.getText().length() > 0);
        MainActivity.addressBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 395, 30, 0));
        assertEquals("", MainActivity.addressBar.getText().toString());
    }

    /** Suggestions: history rows while unlocked and always the web-search row; a picked row loads. */
    @Test
    public void addressBarSuggestionsListAndPickLoads() {
        MainActivity main = startMain();
        // A history entry that should only show in the dropdown while the stashes are unlocked.
        MainApplication.searchDatabase.addNavSuggestion("News Site", "https://news.example.com/", R.drawable.ic_action_globe);
        // A detached ListView over the bar's own adapter lets the test count and render suggestion
        // rows without opening the dropdown.
        ListView list = new ListView(main);
        list.setAdapter(MainActivity.addressBar.getAdapter());

        main.onNavigateMenuButton(null);
        MainActivity.addressBar.setText("news");
        // The count is read only after idle(), so the filtering started by setText has reached the
        // adapter.
        idle();
        // While locked, only the web-search row appears, titled with the typed text and described
        // with the searchtheweb string.
        assertEquals(1, list.getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("news", ((TextView) row.findViewById(R.id.suggestionTitle)).getText().toString());
        assertEquals(main.getString(R.string.searchtheweb), ((TextView) row.findViewById(R.id.suggestionDescr)).getText().toString());

        // Unlocking adds the history row above the web-search row, giving two rows; the text is
        // set again so the filter runs again under the new flag.
        MainActivity.stashesUnlocked = true;
        MainActivity.addressBar.setText("news");
        idle();
        assertEquals(2, list.getCount());
        // Position 0 is the history page and loads its stored address; position 1 is the
        // web-search row and searches the typed text.
        MainActivity.addressBar.onItemClick(list, null, 0, 0);
        assertEquals("https://news.example.com/", loaded());
        MainActivity.addressBar.onItemClick(list, null, 1, 0);
        assertEquals(DDG + "news", loaded());
    }

    /** A system search query loads in the current tab, search terms through the provider prefix. */
    @Test
    public void systemSearchLoadsInCurrentTab() {
        startMain();
        search(new Intent().putExtra(SearchManager.QUERY, "example.org"));
        assertEquals("http://example.org", loaded());
        search(new Intent().putExtra(SearchManager.QUERY, "hello world"));
        assertEquals(DDG + "hello%20world", loaded());
        // The & in a system query is encoded as %26, the same as typed text.
        search(new Intent().putExtra(SearchManager.QUERY, "fish&chips"));
        assertEquals(DDG + "fish%26chips", loaded());
    }

    /** The intent the system search box sends for a picked row: searchable.xml's data, "/" and the row's data id. */
    private static Intent picked(String typed, int row) {
        // Queries the suggestion provider through the search_suggest_query path, with the typed
        // text as the selection argument, then turns one row into the intent the search activity
        // receives.
        Cursor rows = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.withAppendedPath(SuggestionProvider.CONTENT_URI, "search_suggest_query"), null, " ?", new String[]{typed}, null);
        rows.moveToPosition(row);
        int id = rows.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID);
        // Rows without an intent-data-id column give just the provider URI; otherwise the row's id
        // string is appended as one more path segment.
        Uri data = id < 0 ? SuggestionProvider.CONTENT_URI : Uri.withAppendedPath(SuggestionProvider.CONTENT_URI, rows.getString(id));
        rows.close();
        // The typed text travels in USER_QUERY alongside the picked row's data.
        return new Intent().setData(data).putExtra(SearchManager.USER_QUERY, typed);
    }

    /** A suggestion picked from the system search box loads its address or searches its text. */
    @Test
    public void systemSearchPickedSuggestionLoads() {
        startMain();
        // With empty history and the stashes locked, row 0 is the web-search row, so the pick
        // searches the typed text.
        search(picked("big cats", 0));
        assertEquals(DDG + "big%20cats", loaded());
        MainApplication.searchDatabase.addNavSuggestion("Big Cats", "https://cats.example.com/", R.drawable.ic_action_globe);
        MainActivity.stashesUnlocked = true;
        // Once unlocked, the new history entry is row 0 for "big", and picking it loads its
        // address.
        search(picked("big", 0));
        assertEquals("https://cats.example.com/", loaded());
    }

    /** Each picked row loads its own result: a history page its address, the web-search row a recorded search. */
    @Test
    public void systemSearchPickLoadsThePickedRow() {
        startMain();
        MainActivity.stashesUnlocked = true;
        // Searching "big cats" first leaves a recorded search, so "big" matches it as well as the
        // page added next.
        search(new Intent().putExtra(SearchManager.QUERY, "big cats"));
        MainApplication.searchDatabase.addNavSuggestion("Big Cats Page", "http://cats.example.com", R.drawable.ic_action_globe);
        // Row 1 must load the page's own address and row 2 must search the typed text, so each
        // pick resolves its own row rather than the first.
        search(picked("big", 1));
        assertEquals("http://cats.example.com", loaded());
        search(picked("big", 2));
        assertEquals(DDG + "big", loaded());
        // The search picked through the web-search row is recorded once as a navsuggest row titled
        // "big"; a second record of the same text would make the count 2.
        assertEquals(1, MainApplication.searchDatabase.database.rawQuery(
                "SELECT 1 FROM navsuggest WHERE suggest_text_1 = ?", new String[]{"big"}).getCount());
    }

    /** The side menu's page actions reach the current tab, share a chooser, open find and settings. */
    @Test
    public void sideMenuPageActions() {
        MainActivity main = startMain();
        FrostWebView web = MainActivity.currentTab().webView;
        // Two history entries let back and forward act on the shadow; only the number of calls is
        // checked.
        shadowOf(web).pushEntryToHistory("https://a.example.com/");
        shadowOf(web).pushEntryToHistory("https://b.example.com/");
        main.onBackMenuButton(null);
        main.onForwardMenuButton(null);
        main.onRefreshMenuButton(null);
        // Each handler must reach the current tab's web view exactly once.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals(1, shadowOf(web).getGoForwardInvocations());
        assertEquals(1, shadowOf(web).getReloadInvocations());
        type(main, "example.org");
        main.onHomeMenuButton(null);
        assertEquals("https://www.example.com/", loaded());

        // Desktop mode sets the user agent to entry 1 of useragents_values; mobile clears the
        // tab's stored agent to "" and leaves the web view with a different string.
        main.onLoadDesktopMenuButton(null);
        String desktop = main.getResources().getStringArray(R.array.useragents_values)[1];
        assertEquals(desktop, web.getSettings().getUserAgentString());
        main.onLoadMobileMenuButton(null);
        assertEquals("", MainActivity.currentTab().userAgent);
        assertNotEquals(desktop, web.getSettings().getUserAgentString());
        // Three reloads: the earlier refresh plus one each for the desktop and mobile switches.
        assertEquals(3, shadowOf(web).getReloadInvocations());

        // Earlier started activities are cleared, so the next one read is the share chooser.
        shadowOf(main).clearNextStartedActivities();
        main.onShareAddressMenuButton(null);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a send intent whose text is the current address, here the home page
        // loaded above.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://www.example.com/", send.getStringExtra(Intent.EXTRA_TEXT));

        // Find in page shows a dialog holding the findinpage view instead of starting an activity.
        main.onFindInPageMenuButton(null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.findinpage));

        main.onSettingsMenuButton(null);
        assertEquals(BrowserPreferenceActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** Opening the drawer shows rows per state: stash rows when unlocked, undo with closed tabs, stop while loading, desktop or mobile. */
    @Test
    public void sideMenuRowsFollowState() {
        MainActivity main = startMain();
        // The static sideMenuReady flag is set before the drawer opens; the row checks below rely
        // on it.
        MainActivity.sideMenuReady = true;
        View drawer = main.findViewById(R.id.left_drawer);
        MainActivity.drawerLayout.openDrawer(drawer, false);
        // Fresh state: locked, no closed tabs, page still loading (stop shown, refresh hidden) and
        // the mobile agent (desktop offered).
        assertEquals(View.GONE, drawer.findViewById(R.id.row_bookmarkstash_btn).getVisibility());
        assertEquals(View.GONE, drawer.findViewById(R.id.row_undoclosetab_btn).getVisibility());
        assertEquals(View.VISIBLE, drawer.findViewById(R.id.row_stop_btn).getVisibility());
        assertEquals(View.GONE, drawer.findViewById(R.id.row_refresh_btn).getVisibility());
        assertEquals(View.VISIBLE, drawer.findViewById(R.id.row_loaddesktop_btn).getVisibility());
        assertEquals(View.GONE, drawer.findViewById(R.id.row_loadmobile_btn).getVisibility());
        MainActivity.drawerLayout.closeDrawer(drawer, false);

        // Unlocking, closing a newly opened tab and switching to desktop each flip their rows when
        // the drawer opens next.
        MainActivity.stashesUnlocked = true;
        main.onNewTabMenuButton(null);
        main.onCloseTabMenuButton(null);
        main.onLoadDesktopMenuButton(null);
        MainActivity.drawerLayout.openDrawer(drawer, false);
        assertEquals(View.VISIBLE, drawer.findViewById(R.id.row_bookmarkstash_btn).getVisibility());
        assertEquals(View.VISIBLE, drawer.findViewById(R.id.row_imgstash_btn).getVisibility());
        assertEquals(View.VISIBLE, drawer.findViewById(R.id.row_undoclosetab_btn).getVisibility());
        assertEquals(View.GONE, drawer.findViewById(R.id.row_loaddesktop_btn).getVisibility());
        assertEquals(View.VISIBLE, drawer.findViewById(R.id.row_loadmobile_btn).getVisibility());
        // The drawer header shows the current tab's URL as the web view reports it.
        assertEquals(MainActivity.currentTab().webView.getUrl(), ((TextView) drawer.findViewById(R.id.sliding_menu_url)).getText().toString());
        MainActivity.drawerLayout.closeDrawer(drawer, false);
    }
}
