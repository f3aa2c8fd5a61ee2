/*
 * Robolectric tests of the settings screens. openSettings triggers MainActivity's settings menu
 * action, builds BrowserPreferenceActivity from the intent that action started, and keeps its
 * controller in the settings field, which screen and open then read. screen returns whatever
 * preference fragment fills the content area, so after open navigates to a sub-screen it returns
 * that sub-screen. Changes are made through the preference objects, then checked either at once on
 * MainActivity's static views or after pausing the settings activity.
 */
package com.evletro.beaverbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.support.design.widget.AppBarLayout;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.ViewDragHelper;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceGroup;
import android.support.v7.preference.TwoStatePreference;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.webkit.WebSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

public class SettingsTest extends BrowserTestBase {
    /**
     * Replaced by each openSettings call; the helpers always use the latest controller.
     */
    private ActivityController<BrowserPreferenceActivity> settings;

    private PreferenceFragmentCompat openSettings(MainActivity main) {
        main.onSettingsMenuButton(null);
        // Pops the intent started by the menu action and runs the settings activity through its
        // full lifecycle.
        settings = Robolectric.buildActivity(BrowserPreferenceActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        idle();
        return screen();
    }

    private PreferenceFragmentCompat screen() {
        // Preference fragments are placed in android.R.id.content.
        return (PreferenceFragmentCompat) settings.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private PreferenceFragmentCompat open(Class<?> fragment) {
        // The third root preference (index 2) is taken as the group of sub-screen links; a
        // different root order would break this lookup.
        PreferenceGroup more = (PreferenceGroup) screen().getPreferenceScreen().getPreference(2);
        for (int i = 0; i < more.getPreferenceCount(); i++) {
            // The loop does not stop at a match, so every entry naming the fragment class is
            // clicked. The assertion below then checks that the screen really changed.
            if (fragment.getName().equals(more.getPreference(i).getFragment())) {
                more.getPreference(i).performClick();
            }
        }
        idle();
        assertEquals(fragment, screen().getClass());
        return screen();
    }

    /** Settings from the side menu show their summaries; open tabs take changed settings on return. */
    @Test
    public void settingsReachOpenTabs() throws Exception {
        storePassword();
        MainActivity main = startMain();
        PreferenceFragmentCompat browser = openSettings(main);
        Resources res = main.getResources();
        ListPreference agent = (ListPreference) browser.findPreference("mobileDesktopPref");
        // Each list summary shows the entry for the current value, index 0 at first. Setting the
        // value at index 1 of useragents_values changes the summary to entry 1 of useragents.
        assertEquals(res.getStringArray(R.array.useragents)[0], agent.getSummary());
        assertEquals(res.getStringArray(R.array.searchproviders)[0], browser.findPreference("searchProviderPref").getSummary());
        assertEquals(main.getString(R.string.homepage), browser.findPreference("homepagePref").getSummary());
        String desktop = res.getStringArray(R.array.useragents_values)[1];
        agent.setValue(desktop);
        assertEquals(res.getStringArray(R.array.useragents)[1], agent.getSummary());
        ((TwoStatePreference) browser.findPreference("javascriptPref")).setChecked(false);
        // The tab is checked only after the settings activity pauses, which is when the user agent
        // and JavaScript setting must reach it.
        settings.pause();
        WebSettings tab = MainActivity.currentTab().webView.getSettings();
        assertEquals(desktop, tab.getUserAgentString());
        assertFalse(tab.getJavaScriptEnabled());
    }

    /** Interface settings apply live: menu side, hotspot, auto-hide tabs, tab swipe, fullscreen on return. */
    @Test
    public void interfaceSettingsAppliedLive() throws Exception {
        storePassword();
        MainActivity main = startMain();
        openSettings(main);
        PreferenceFragmentCompat ui = open(InterfacePreferenceFragment.class);
        ((ListPreference) ui.findPreference("menuSidePortraitPref")).setValue("2");
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, MainActivity.drawerLayout.getDrawerLockMode(Gravity.START));
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, MainActivity.drawerLayout.getDrawerLockMode(Gravity.END));
        ((ListPreference) ui.findPreference("menuHotspotPref")).setValue("40");
        // The edge size is not public, so DrawerLayout's mLeftDragger is read by reflection; it
        // must equal the chosen 40.
        Field dragger = DrawerLayout.class.getDeclaredField("mLeftDragger");
        dragger.setAccessible(true);
        assertEquals(40, ((ViewDragHelper) dragger.get(MainActivity.drawerLayout)).getEdgeSize());
        ((TwoStatePreference) ui.findPreference("autohidetabsPref")).setChecked(false);
        // Scroll flags of 0 mean the toolbar no longer hides on scroll.
        assertEquals(0, ((AppBarLayout.LayoutParams) main.findViewById(R.id.my_toolbar).getLayoutParams()).getScrollFlags());
        // While tab swipe is on, the pager consumes a touch down at (1, 1); after it is turned
        // off, it refuses one.
        assertTrue(MainActivity.tabPager.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
        ((TwoStatePreference) ui.findPreference("tabswipePref")).setChecked(false);
        assertFalse(MainActivity.tabPager.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
        ((TwoStatePreference) ui.findPreference("isFullscreenPref")).setChecked(true);
        settings.pause();
        // Fullscreen is applied to MainActivity's window when the settings activity pauses.
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }

    /** Help and about entries open their pages in a new tab, contact opens mail, the version is shown. */
    @Test
    public void helpAndAboutEntries() throws Exception {
        storePassword();
        MainActivity main = startMain();
        // The starting tab count; each page entry must add exactly one tab.
        int tabs = MainActivity.tabAdapter.getCount();
        openSettings(main);
        PreferenceFragmentCompat help = open(HelpPreferenceFragment.class);
        help.findPreference("contactPref").performClick();
        // The contact entry starts a chooser, so the mail intent is read from its EXTRA_INTENT.
        Intent mail = shadowOf(settings.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        help.findPreference("faqPref").performClick();
        idle();
        // Opening a help page finishes settings and loads the page in a new current tab.
        assertTrue(settings.get().isFinishing());
        assertEquals(tabs + 1, MainActivity.tabAdapter.getCount());
        assertEquals(main.getString(R.string.faqpage), MainActivity.currentTab().webView.getUrl());
        // Settings finished after the FAQ, so it is opened again for the about entries.
        openSettings(main);
        PreferenceFragmentCompat about = open(BrowserPreferenceFragment.class);
        assertTrue(about.findPreference("versionPref").getTitle().toString().startsWith("Release build "));
        about.findPreference("privacypolicyPref").performClick();
        idle();
        assertEquals(tabs + 2, MainActivity.tabAdapter.getCount());
        assertEquals(main.getString(R.string.privacypage), MainActivity.currentTab().webView.getUrl());
    }
}
