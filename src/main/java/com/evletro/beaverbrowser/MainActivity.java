/*
 * Runs the browser's single main screen: a pager of web page tabs under a toolbar whose custom
 * view swaps between a tab strip and an address bar, with sliding side menus whose buttons act on
 * the current tab. Startup runs a license check, picks the first tab's URL from the launch intent,
 * a first-run page, release notes or the homepage, and may show a rating prompt. On each start, if
 * no password row exists the password wizard is launched. The session restore prompt then opens
 * saved tabs or records the open ones, and in both cases marks the stashes unlocked. Static fields
 * expose the pager, adapter, drawer and bars to other classes, and the process is ended when the
 * activity is destroyed.
 */
package com.evletro.beaverbrowser;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MergeCursor;
import android.database.StaleDataException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.SnackbarContentLayout;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.ViewDragHelper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.evletro.beaverbrowser.support.ActivityUtils;
import com.evletro.beaverbrowser.support.AdBlockDetector;
import com.evletro.beaverbrowser.support.AdHelper;
import com.evletro.beaverbrowser.support.BrowserDatabase;
import com.evletro.beaverbrowser.support.LicenseGate;
import com.evletro.beaverbrowser.support.RateLaterListener;
import com.evletro.beaverbrowser.support.RateNoThanksListener;
import com.evletro.beaverbrowser.support.RateNowListener;
import com.evletro.beaverbrowser.support.StoreUrls;
import com.evletro.beaverbrowser.support.VersionTracker;
import com.evletro.beaverbrowser.ui.AddressBarView;
import com.evletro.beaverbrowser.ui.FrostViewPager;
import com.evletro.beaverbrowser.ui.PagerSlidingTabStrip;
import com.evletro.beaverbrowser.wizardpager.PasswordWizardActivity;
import com.mopub.common.MoPub;
import com.permissions.grant.PermissionsManager;

import java.lang.reflect.Field;

public class MainActivity extends AppCompatActivity {

    /**
     * Set in onCreate and read by checkSessionRestore and onDestroy; other classes can reach the
     * running activity through it.
     */
    public static MainActivity instance;
    /**
     * Static so that the static helpers currentTab, updateAllTabs and loadUrlInCurrentTab can
     * resolve the selected tab without an activity reference.
     */
    public static FrostViewPager tabPager;
    public static TabPagerAdapter tabAdapter;
    public static DrawerLayout drawerLayout;
    public static PagerSlidingTabStrip tabStrip;
    public static AddressBarView addressBar;
    public static View actionBarButtons;

    private static String logTag = "MainActivity";

    /**
     * Time of the last back press that found no page history, compared against a 1600 ms window in
     * onKeyDown; reset to 0 after a tab is closed by a second press.
     */
    private static long lastBackPressTime = 0;

    /**
     * Becomes true only in onStashesUnlocked and is reset by CloseAppReceiver; WaitForUnlockTask
     * polls it and the drawer shows the stash rows only while it is true.
     */
    public static boolean stashesUnlocked = false;

    /**
     * Gates the drawer button refresh so it runs once per opening rather than on every slide step;
     * cleared when an opening or closing slide starts and set again only in onDrawerClosed.
     */
    public static boolean sideMenuReady = true;
    private static DrawerLayout.SimpleDrawerListener drawerListener;

    private Toast lastToast;

    /**
     * Receives the broadcast sent by the ongoing notification built in onStashesUnlocked, so
     * tapping that notification relocks the stashes and finishes the app; registered in onCreate
     * and unregistered in onDestroy.
     */
    BroadcastReceiver CloseAppReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(final Context context, final Intent intent) {
            stashesUnlocked = false;
            ActivityUtils.finishActivity(true);
        }

    };

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        //LVL
        LicenseGate.activity = this;
        LicenseGate.LicenseCallback licenseCallback = new LicenseGate.LicenseCallback((byte) 0);
        String deviceId = Settings.Secure.getString(LicenseGate.activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        // placeholder salt, replace with the app's own
        LicenseGate.obfuscator = new AESObfuscator(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16,
                17, 18, 19, 20}, MainApplication.packageName, deviceId);
        new LicenseChecker(LicenseGate.activity,
                new com.android.vending.licensing.ServerManagedPolicy(LicenseGate.activity, LicenseGate.obfuscator),
                "YOUR_BASE64_LICENSE_PUBLIC_KEY")
                .checkAccess(licenseCallback);

        // The license setup above runs before super.onCreate, so it only relies on the activity
        // object and its content resolver, not on any view.
        super.onCreate(savedInstanceState);

        // Must be paired with the unregisterReceiver call in onDestroy, otherwise the activity
        // leaks the receiver.
        registerReceiver(CloseAppReceiver, new IntentFilter("android.intent.CLOSE_ACTIVITY"));

        // FLAG_SECURE makes the platform block screenshots and show a blank preview in the recent
        // apps list for this window.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        if (MainApplication.browserPrefs.getBoolean("isFullscreenPref", false)) {
            // Fullscreen is applied before setContentView so the first layout pass already uses
            // the full window.
            applyFullscreenFlag();
        }

        instance = this;

        this.setContentView(R.layout.activity_main);

        //show initialization errors, if any
        if (MainApplication.initError != null && !MainApplication.initError.isEmpty()) {
            // Any initialization error recorded by the application is shown modally, and
            // acknowledging it closes the whole app instead of continuing with a partially set up
            // browser.
            new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                    .setTitle(R.string.warning)
                    .setMessage(MainApplication.initError)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialogInterface, final int i) {
                            ActivityUtils.finishActivity(true);
                        }
                    })
                    .create().show();
        }

        //if this is the lite flavor and not the first launch
        if ("fullFlavor".equals("liteFlavor")) {
            if (MainApplication.browserPrefs.getBoolean("dismissedTutorial", false)) {
                //init ads
                AdHelper.initBanner(findViewById(R.id.adView), findViewById(R.id.errorAdView));
                AdHelper.initRewardedVideo(this);
                //init cookiesAllowed var
                AdBlockDetector abc = new AdBlockDetector(this);
                abc.new AdCheckTask(new AdBlockDetector.DetectionListener() {
                    @Override
                    public void onDetected(final boolean cookiesAllowed) {
                        MainApplication.cookiesAllowed = cookiesAllowed;
                    }
                }).execute();
            }
        }

        // The adapter must exist before the pager and tab strip are linked to it and before
        // addNewTab is called at the end of this method.
        tabAdapter = new TabPagerAdapter(getFragmentManager());

        // With a limit of 30, pages up to 30 positions away from the current one stay alive
        // instead of being torn down and rebuilt when the user swipes.
        tabPager = (FrostViewPager) findViewById(R.id.pager);
        //cache tabs, only use this if we REALLY need for tabs to retain state
        //TODO: make sure this doesnt cause crashes
        tabPager.setOffscreenPageLimit(30);


        tabPager.setAdapter(tabAdapter);

        // Swiping between tabs follows the tabswipePref preference, on by default.
        tabPager.setPagingEnabled(MainApplication.browserPrefs.getBoolean("tabswipePref", true));

        Toolbar toolbar = setupToolbar();

        // Setting the toolbar as the support action bar is what makes getSupportActionBar below
        // non-null.
        this.getDelegate().setSupportActionBar(toolbar);


        // Home, title and up affordances are turned off so the custom view inflated below fills
        // the whole bar.
        ActionBar bar = this.getDelegate().getSupportActionBar();
        bar.setDisplayShowHomeEnabled(false);
        bar.setDisplayShowCustomEnabled(true);
        bar.setDisplayShowTitleEnabled(false);
        bar.setDisplayHomeAsUpEnabled(false);

        final LayoutInflater inflator = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // One inflated layout holds the tab strip, address bar and action buttons; showAddressBar
        // and hideAddressBar toggle between them inside this single custom view.
        final View customNav = inflator.inflate(R.layout.layout_tabstrip, null);

        tabStrip = (PagerSlidingTabStrip) customNav.findViewById(R.id.tabs);
        addressBar = (AddressBarView) customNav.findViewById(R.id.frostaddressbar);
        actionBarButtons = customNav.findViewById(R.id.actionbarButtons);

        bar.setCustomView(customNav, new ActionBar.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));


        // Converts 4 dp to pixels for the current density; at density 2.0 this gives 8 pixels of
        // gap between adjacent tab pages.
        final int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        tabPager.setPageMargin(margin);

        //this is where tab strip and pager are linked
        tabStrip.setViewPager(tabPager);

        // Losing focus, for example by tapping elsewhere, returns the bar to tab strip mode, so
        // the address bar never stays open without focus.
        addressBar.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {
                if(!hasFocus) {
                    hideAddressBar();
                }
            }
        });


        // drawer edge sizes, lock modes and widths
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Needs drawerLayout assigned on the line above, since both helpers do nothing while it is
        // null.
        setupDrawerEdgeSizes();
        // Lock modes depend on the orientation at startup; onConfigurationChanged reapplies them
        // on rotation.
        applyDrawerLockMode(getResources().getConfiguration().orientation);
        // The width comes from measuring a dedicated layout with no constraints, so both drawers
        // take exactly the width that layout asks for.
        final View inflatedWidthView = ((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.slidingmenu_width, null, false);
        inflatedWidthView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        final int width = inflatedWidthView.getMeasuredWidth();
        final View left_drawer = findViewById(R.id.left_drawer);
        final DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) left_drawer.getLayoutParams();
        // The same measured width is applied to the left and right drawers, so the menu looks the
        // same on either side.
        params.width = width;
        left_drawer.setLayoutParams(params);
        final View right_drawer = findViewById(R.id.right_drawer);
        final DrawerLayout.LayoutParams rightparams = (DrawerLayout.LayoutParams) right_drawer.getLayoutParams();
        rightparams.width = width;
        right_drawer.setLayoutParams(rightparams);


        // Shadows are set per edge so each drawer casts its own shadow over the main content.
        if (drawerLayout != null) {
            // set a custom shadow that overlays the main content when the drawer opens
            drawerLayout.setDrawerShadow(R.drawable.drawer_shadow_left, Gravity.START);
            drawerLayout.setDrawerShadow(R.drawable.drawer_shadow_right, Gravity.END);
        }

        //updates the sliding menu's buttons as it opens
        drawerListener = new DrawerLayout.SimpleDrawerListener() {

            // Remembers the previous offset so direction can be judged: a rising offset means the
            // drawer is opening, a falling one means closing.
            float lastSlideOffset = 0.0f;

            @Override
            public void onDrawerSlide(final View drawerView, final float slideOffset) {

                // Any drag of the drawer first brings a hidden app bar back into view.
                setAppBarExpanded(true);

                //opening
                if (slideOffset > lastSlideOffset && sideMenuReady) {

                    //when the menu opens
                    sideMenuReady = false;

                    //refresh buttons
                    invalidateOptionsMenu();

                    // Stash rows are only shown once the session prompt has unlocked the stashes;
                    // otherwise they are removed from layout with GONE.
                    if (MainActivity.stashesUnlocked) {
                        drawerView.findViewById(R.id.row_bookmarkstash_btn).setVisibility(View.VISIBLE);
                        drawerView.findViewById(R.id.row_imgstash_btn).setVisibility(View.VISIBLE);
                        drawerView.findViewById(R.id.row_addbookmarkstash_btn).setVisibility(View.VISIBLE);
                        drawerView.findViewById(R.id.menulistborder).setVisibility(View.VISIBLE);
                    } else {
                        drawerView.findViewById(R.id.row_bookmarkstash_btn).setVisibility(View.GONE);
                        drawerView.findViewById(R.id.row_imgstash_btn).setVisibility(View.GONE);
                        drawerView.findViewById(R.id.row_addbookmarkstash_btn).setVisibility(View.GONE);
                        drawerView.findViewById(R.id.menulistborder).setVisibility(View.GONE);
                    }

                    // With no tab or web view, progress stays at 100, so the refresh button is
                    // shown rather than stop.
                    final WebPageFragment mpf = currentTab();
                    int progress = 100;
                    if (mpf != null && mpf.webView != null) {
                        // A progress below 100 means the page is still loading; for example at 40
                        // the stop row is shown and refresh hidden.
                        progress = mpf.webView.getProgress();

                        final TextView sliding_menu_url = (TextView) drawerView.findViewById(R.id.sliding_menu_url);
                        //set the url text to the menu
                        sliding_menu_url.setText(mpf.webView.getUrl());

                        //check if we are in desktop mode, and show the matching switch button
                        if (mpf.webView.getSettings().getUserAgentString()
                                .equals(getResources().getStringArray(R.array.useragents_values)[1])) {
                            //hide desktop button
                            drawerView.findViewById(R.id.row_loaddesktop_btn).setVisibility(View.GONE);
                            //show mobile button
                            drawerView.findViewById(R.id.row_loadmobile_btn).setVisibility(View.VISIBLE);
                        } else {
                            //show desktop button
                            drawerView.findViewById(R.id.row_loaddesktop_btn).setVisibility(View.VISIBLE);
                            //hide mobile button
                            drawerView.findViewById(R.id.row_loadmobile_btn).setVisibility(View.GONE);
                        }
                    }
                    // Exactly one of refresh and stop is visible at a time, chosen by the progress
                    // value read above.
                    if (progress!=100) {
                        //hide refresh button
                        drawerView.findViewById(R.id.row_refresh_btn).setVisibility(View.GONE);
                        //show stop button
                        drawerView.findViewById(R.id.row_stop_btn).setVisibility(View.VISIBLE);
                    } else {
                        //show refresh button
                        drawerView.findViewById(R.id.row_refresh_btn).setVisibility(View.VISIBLE);
                        //hide stop button
                        drawerView.findViewById(R.id.row_stop_btn).setVisibility(View.GONE);
                    }

                    //check if close tab list is empty
                    if (tabAdapter.closedTabUrls.isEmpty()) {
                        //hide undo close tab button
                        drawerView.findViewById(R.id.row_undoclosetab_btn).setVisibility(View.GONE);
                    } else {
                        //show undo close tab button
                        drawerView.findViewById(R.id.row_undoclosetab_btn).setVisibility(View.VISIBLE);
                    }

                    //if this is the lite flavor AND the disables ads button should be visible
                    if ("fullFlavor".equals("liteFlavor") && !AdHelper.isAdFree()) {
                        //show disable ads button
                        drawerView.findViewById(R.id.row_removeads_btn).setVisibility(View.VISIBLE);
                    } else {
                        //hide disable ads button
                        drawerView.findViewById(R.id.row_removeads_btn).setVisibility(View.GONE);
                    }
                } else if (lastSlideOffset > slideOffset && slideOffset < 0.5f && sideMenuReady) {
                    //when the menu closes
                    sideMenuReady = false;
                }

                // Updated on every callback, including ones where the refresh branch is skipped,
                // so direction is always judged against the latest offset.
                lastSlideOffset = slideOffset;

            }

            // Keeps the refresh from running again on later slide events while the drawer stays
            // open.
            @Override
            public void onDrawerOpened(final View drawerView) {
                sideMenuReady = false;
                setAppBarExpanded(true);
            }

            @Override
            public void onDrawerClosed(final View drawerView) {
                // Only a fully closed drawer allows the next opening slide to refresh the buttons
                // again.
                sideMenuReady = true;
            }
        };

        // The listener is attached after its fields are set up so the first slide already sees the
        // correct lastSlideOffset.
        drawerLayout.addDrawerListener(drawerListener);

        final String fragmentURL;
        // A launch replayed from the recent apps list carries FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY;
        // its data URL is ignored so an old link is not opened again.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
            fragmentURL = this.getIntent().getDataString();
        } else {
            fragmentURL = null;
        }
        String url;
        if (fragmentURL == null) {
            // Without a launch URL the first tab opens the homepage preference, falling back to
            // the built-in homepage string.
            url = MainApplication.browserPrefs.getString("homepagePref", getString(R.string.homepage));
        } else {
            url = fragmentURL;
        }

        // VersionTracker compares the version stored from the last run with the running one, which
        // drives the release notes case below.
        VersionTracker tracker = new VersionTracker(this);

        //first launch
        if (!MainApplication.browserPrefs.getBoolean("dismissedTutorial", false)) {
            // The first launch opens the quickstart page and stores dismissedTutorial so later
            // launches skip this branch.
            url = getString(R.string.quickstartpage);

            SharedPreferences.Editor editor = MainApplication.browserPrefs.edit();
            editor.putBoolean("dismissedTutorial", true);
            editor.commit();
        } else if (!tracker.lastVersion.equals(tracker.appVersion)) {
            // After an update the release notes open at the anchor for the new version, formed as
            // the notes URL plus "#" plus the version.
            url = getString(R.string.releasenotes) + "#" + tracker.appVersion;

            if ("fullFlavor".equals("liteFlavor")) {
                SharedPreferences.Editor editor = MainApplication.browserPrefs.edit();
                editor.putString("searchProviderPref", getString(R.string.duckduckgoaddress));
                editor.commit();
            }
        }
        // Opens the one starting tab, whatever source its URL came from above.
        tabAdapter.addNewTab(url, false);

        // Rating prompt state lives in its own preference file, separate from the browser
        // preferences.
        SharedPreferences AppRaterPrefs = getSharedPreferences("apprater", Context.MODE_PRIVATE);
        if (!AppRaterPrefs.getBoolean("dontshowagain", false)) {
            SharedPreferences.Editor editor = AppRaterPrefs.edit();

            // Increment launch counter
            long launch_count = AppRaterPrefs.getLong("launch_count", 0) + 1;
            // The launch count is incremented and written on every launch until the user asks
            // never to be prompted again.
            editor.putLong("launch_count", launch_count);

            // Get date of first launch
            Long date_firstLaunch = AppRaterPrefs.getLong("date_firstlaunch", 0);
            // A zero stored date means no first launch was recorded yet, so the current time
            // becomes the first launch date.
            if (date_firstLaunch == 0) {
                date_firstLaunch = System.currentTimeMillis();
                editor.putLong("date_firstlaunch", date_firstLaunch);
            }

            //show the prompt
            if (launch_count >= 7) {
                // The prompt needs both at least 7 launches and 7 days since the first launch;
                // 7*24*60*60*1000 is 604,800,000 ms, which still fits in an int before being added
                // to the long.
                if (System.currentTimeMillis() >= date_firstLaunch +
                        (7 * 24 * 60 * 60 * 1000)) {

                    // The rate now and no thanks listeners receive the editor so they can record
                    // the user's choice.
                    new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                            .setTitle(getString(R.string.rate) + " " + getString(R.string.app_name))
                            .setMessage(getString(R.string.enjoyusing) + " " + getString(R.string.app_name) + getString(R.string.ratemsg))
                            .setPositiveButton(R.string.ratenow, new RateNowListener(editor,this))
                            .setNeutralButton(R.string.asklater, new RateLaterListener())
                            .setNegativeButton(R.string.nothanks, new RateNoThanksListener(editor))
                            .create().show();
                }
            }
            // Commits the launch count and first launch date even when no prompt was shown.
            editor.commit();
        }

    }

    /**
     * Applies the autohide preference to the toolbar's scroll flags and returns it for
     * setSupportActionBar.
     */
    public final Toolbar setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        //scroll flags: 0 keeps the toolbar fixed, scroll and enter-always hide it on scroll
        if (!MainApplication.browserPrefs.getBoolean("autohidetabsPref", true)) {
            params.setScrollFlags(0);
        } else {
            // With scroll and enter always, the toolbar slides out as content scrolls up and comes
            // back as soon as content scrolls down.
            params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
        }
        return toolbar;
    }

    /**
     * Maps the menu side preference for the given orientation to drawer lock modes: "0" unlocks
     * both drawers, "1" only the start drawer and "2" only the end drawer; any other value leaves
     * the modes unchanged.
     */
    public static void applyDrawerLockMode(final int orientation) {
        // When both drawers are already locked closed, the preference is not applied at all.
        if (drawerLayout != null
                && (drawerLayout.getDrawerLockMode(Gravity.START) != DrawerLayout.LOCK_MODE_LOCKED_CLOSED
                || drawerLayout.getDrawerLockMode(Gravity.END) != DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
                && drawerLayout != null) {
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                String side = MainApplication.browserPrefs.getString("menuSidePortraitPref", "0");
                if (side.equals("0")) {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                }
                if (side.equals("1")) {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.START);
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END);
                }
                if (side.equals("2")) {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.END);
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.START);
                }
            } else {
                String side = MainApplication.browserPrefs.getString("menuSideLandscapePref", "0");
                if (side.equals("0")) {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                }
                if (side.equals("1")) {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.START);
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END);
                }
                if (side.equals("2")) {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.END);
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.START);
                }
            }
        }
    }

    /**
     * Applies the menuHotspotPref edge width to both the left and right drag helpers of the
     * drawer.
     */
    public static void setupDrawerEdgeSizes() {
        setDraggerEdgeSize("mLeftDragger");
        setDraggerEdgeSize("mRightDragger");
    }

    // sets the drag hotspot width of one of the drawer's drag helpers via reflection
    private static void setDraggerEdgeSize(final String draggerFieldName) {
        if (drawerLayout != null) {
            try {
                // DrawerLayout keeps its drag helpers in private fields, so they are reached by
                // reflection; if a field is missing the exception is caught and the default edge
                // size stays.
                Field draggerField = drawerLayout.getClass().getDeclaredField(draggerFieldName);
                draggerField.setAccessible(true);
                ViewDragHelper dragger = (ViewDragHelper) draggerField.get(drawerLayout);
                Field edgeSizeField = dragger.getClass().getDeclaredField("mEdgeSize");
                edgeSizeField.setAccessible(true);
                edgeSizeField.getInt(dragger);
                // The preference value is written as is into the helper's edge size, which
                // ViewDragHelper keeps in pixels, so the default "80" gives an 80 pixel touch
                // strip.
                edgeSizeField.setInt(dragger, Integer.valueOf(MainApplication.browserPrefs.getString("menuHotspotPref", "80")));
            } catch (IllegalAccessException e) {
            } catch (NoSuchFieldException e) {
            }
        }
    }

    private static void closeDrawers() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawers();
        }
    }

    /**
     * Opens a new homepage tab and, when navbaronnewtabPref is on, shows the address bar prefilled
     * with that tab's URL.
     */
    public void onNewTabMenuButton(final View view) {
        // addNewTab returns the new tab's position, which is used to look up its fragment below.
        int position = tabAdapter.addNewTab(MainApplication.browserPrefs.getString("homepagePref", getString(R.string.homepage)), false);
        closeDrawers();
        if (MainApplication.browserPrefs.getBoolean("navbaronnewtabPref", true)) {
            try {
                // A position outside the fragment list throws IndexOutOfBoundsException, which is
                // caught so only the address bar step is skipped.
                WebPageFragment tab = tabAdapter.fragments.get(position);
                if (tab != null && tab.webView != null) {
                    showAddressBar(tab.webView.getUrl());
                }
            } catch (IndexOutOfBoundsException e) {}
        }
    }

    /**
     * Closes whichever tab the pager currently shows.
     */
    public void onCloseTabMenuButton(final View view) {
        tabAdapter.closeTab(tabPager.getCurrentItem());
        closeDrawers();
    }

    public void onNavigateMenuButton(final View view) {
        FrostWebView webView = currentTab().webView;
        if (webView != null) {
            showAddressBar(webView.getUrl());
            closeDrawers();
        }
    }

    /**
     * Swaps the tab strip and action buttons for the address bar, fills it with the given URL and
     * asks for the keyboard; hideAddressBar reverses each step.
     */
    public final void showAddressBar(final String url) {
        tabStrip.setVisibility(View.GONE);
        actionBarButtons.setVisibility(View.GONE);
        addressBar.setVisibility(View.VISIBLE);
        addressBar.setText(url);
        // Focus is requested before showing the keyboard, since the soft input is tied to the
        // focused view.
        addressBar.requestFocus();
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(addressBar, InputMethodManager.SHOW_IMPLICIT);
    }

    public final void hideAddressBar() {
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(addressBar.getWindowToken(), 0);
        addressBar.setVisibility(View.GONE);
        actionBarButtons.setVisibility(View.VISIBLE);
        tabStrip.setVisibility(View.VISIBLE);
    }

    /**
     * Loads the homepage preference in the current tab, only while its fragment is attached;
     * recordInHistory is cleared before the load.
     */
    public void onHomeMenuButton(final View view) {
        WebPageFragment tab = currentTab();
        if (tab.isAdded()) {
            tab.recordInHistory = false;
            tab.webView.loadUrl(tab.getActivity().getSharedPreferences("BrowserPreferences", Context.MODE_PRIVATE)
                    .getString("homepagePref", tab.getString(R.string.homepage)));
        }
        closeDrawers();
    }

    /**
     * Stops the current page load, clearing recordInHistory first as the other navigation buttons
     * do.
     */
    public void onStopMenuButton(final View view) {
        WebPageFragment tab = currentTab();
        if (tab.isAdded()) {
            tab.recordInHistory = false;
            tab.webView.stopLoading();
        }
        closeDrawers();
    }

    /**
     * Reloads the current page; the drawers close whether or not the fragment was attached.
     */
    public void onRefreshMenuButton(final View view) {
        WebPageFragment tab = currentTab();
        if (tab.isAdded()) {
            tab.recordInHistory = false;
            tab.webView.reload();
        }
        closeDrawers();
    }

    /**
     * Builds a long snackbar on the content frame with its action text in the app's blue.
     */
    public final Snackbar makeSnackbar(final String text) {
        Snackbar snackbar = Snackbar.make(findViewById(R.id.content_frame), text, Snackbar.LENGTH_LONG);
        int color = ContextCompat.getColor(getApplicationContext(), R.color.frost_blue);
        ((SnackbarContentLayout) ((ViewGroup) snackbar.getView()).getChildAt(0)).getActionView().setTextColor(color);
        return snackbar;
    }

    /**
     * Moves the current tab forward in its own history, without recording that step in the app's
     * history.
     */
    public void onForwardMenuButton(final View view) {
        WebPageFragment tab = currentTab();
        if (tab.isAdded()) {
            tab.recordInHistory = false;
            tab.webView.goForward();
        }
        closeDrawers();
    }

    /**
     * Moves the current tab back in its own history, without recording that step in the app's
     * history.
     */
    public void onBackMenuButton(final View view) {
        WebPageFragment tab = currentTab();
        if (tab.isAdded()) {
            tab.recordInHistory = false;
            tab.webView.goBack();
        }
        closeDrawers();
    }

    /**
     * Offers to upgrade through the store, to watch a rewarded video, or to cancel.
     */
    public void onRemoveAdsMenuButton(final View view) {
        closeDrawers();
        View dialogView = LayoutInflater.from(instance).inflate(R.layout.dialog_remove_ads, null);
        ((TextView) dialogView.findViewById(R.id.removeaddialogtext))
                .setText(Html.fromHtml(getString(R.string.upgradedialog)));
        new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setView(dialogView)
                .setTitle(R.string.upgrademsg)
                .setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int i) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // If no app can open the store URL, a short toast reports the failure
                        // instead of the activity crashing.
                        intent.setData(Uri.parse(StoreUrls.getStoreUrl(true)));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(MainActivity.this, getString(R.string.marketerror), Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(R.string.watchvideo, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int i) {
                        dialogInterface.dismiss();
                        // The dialog is dismissed before the rewarded video starts so it does not
                        // remain on screen underneath.
                        AdHelper.showRewardedVideo();
                    }
                })
                .setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int i) {
                        dialogInterface.dismiss();
                    }
                })
                .create().show();
    }

    /**
     * Shares the current tab's title and URL through the system chooser as plain text.
     */
    public void onShareAddressMenuButton(final View view) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, "Sharing: " + currentTab().webView.getTitle());
        intent.putExtra(Intent.EXTRA_TEXT, currentTab().webView.getUrl());
        startActivity(Intent.createChooser(intent, "Share Link"));
        closeDrawers();
    }

    /**
     * Brings the window's fullscreen flag in line with isFullscreenPref, calling setAttributes
     * only when the flag actually has to change.
     */
    public final void applyFullscreenFlag() {
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        if (MainApplication.browserPrefs.getBoolean("isFullscreenPref", false)) {
            if ((attributes.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0) {
                // Setting the bit with OR keeps all other window flags, including FLAG_SECURE,
                // intact.
                attributes.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                getWindow().setAttributes(attributes);
            }
        } else if ((attributes.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0) {
            // Clearing with AND NOT removes only the fullscreen bit and leaves the rest untouched.
            attributes.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attributes);
        }
    }

    public void onSettingsMenuButton(final View view) {
        // Cleared before opening settings so that the onStop which follows is not reported as
        // leaving through the home key.
        ActivityUtils.browserHomeKeyPressed = false;
        startActivity(new Intent(getApplicationContext(), BrowserPreferenceActivity.class));
        closeDrawers();
    }

    /**
     * Switches the tab to the desktop user agent, index 1 of useragents_values, the same entry the
     * drawer compares against to choose between its desktop and mobile buttons.
     */
    public void onLoadDesktopMenuButton(final View view) {
        WebPageFragment tab = currentTab();
        if (tab.isAdded()) {
            tab.recordInHistory = false;
            tab.userAgent = tab.getResources().getStringArray(R.array.useragents_values)[1];
            tab.webView.getSettings().setUserAgentString(tab.userAgent);
            // The reload is needed because a changed user agent only applies to requests made
            // after it is set.
            tab.webView.reload();
        }
        closeDrawers();
    }

    public void onLoadMobileMenuButton(final View view) {
        WebPageFragment tab = currentTab();
        if (tab.isAdded()) {
            tab.recordInHistory = false;
            // WebSettings treats an empty user agent string as a request for the system default
            // agent, so this returns the tab to mobile mode.
            tab.userAgent = "";
            tab.webView.getSettings().setUserAgentString(tab.userAgent);
            tab.webView.reload();
        }
        closeDrawers();
    }

    /**
     * Asks for a search term and highlights all matches in the current page; an empty term is
     * ignored.
     */
    public void onFindInPageMenuButton(final View view) {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_findinpage, null);
        new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setTitle("Find In Page")
                .setView(dialogView)
                .setPositiveButton("Search", new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int i) {
                        String query = ((EditText) ((AlertDialog) dialogInterface).findViewById(R.id.findinpage))
                                .getText().toString();
                        if (query != null && !query.isEmpty()) {
                            // findAllAsync searches without blocking the UI thread, and the
                            // WebView highlights the matches as they are found.
                            currentTab().webView.findAllAsync(query);
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int i) {
                        dialogInterface.dismiss();
                    }
                })
                .show();
        closeDrawers();
    }

    /**
     * Shows or hides the app bar; showing it feeds the behavior a fake upward nested scroll of
     * 1000 pixels, more than enough to pull a hidden bar all the way out.
     */
    public final void setAppBarExpanded(final Boolean expanded) {
        CoordinatorLayout coordinator = (CoordinatorLayout) findViewById(R.id.content_frame);
        AppBarLayout appBar = (AppBarLayout) findViewById(R.id.appbar);
        AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) ((CoordinatorLayout.LayoutParams) appBar.getLayoutParams()).getBehavior();
        if (expanded) {
            int[] consumed = new int[2];
            if (behavior != null) {
                // A negative dy means scrolling toward the top, so the behavior slides the bar
                // back in; for example a bar hidden by 150 pixels consumes 150 of the 1000 and is
                // fully shown.
                behavior.onNestedPreScroll(coordinator, appBar, null, 0, -1000, consumed, ViewCompat.TYPE_TOUCH);
            }
        } else if (behavior != null) {
            appBar.setExpanded(false);
        }
    }

    /**
     * Exits the whole app through ActivityUtils rather than just finishing this screen.
     */
    public void onExitMenuButton(final View view) {
        ActivityUtils.finishActivity(true);
    }

    /**
     * Reopens the URL at the head of the closed tab list as a new tab, removing it from the list
     * first.
     */
    public void onUndoCloseTabMenuButton(final View view) {
        TabPagerAdapter adapter = MainActivity.tabAdapter;
        if (!adapter.closedTabUrls.isEmpty()) {
            String url = adapter.closedTabUrls.getFirst();
            adapter.closedTabUrls.removeFirst();
            adapter.addNewTab(url, false);
        }
        closeDrawers();
    }

    /**
     * Opens a dialog prefilled with the current page's title and URL, warns if that URL is already
     * bookmarked, and inserts the bookmark into the chosen folder.
     */
    public void onAddBookmarkStashButton(final View view) {
        closeDrawers();
        String title = currentTab().webView.getTitle();
        String url = currentTab().webView.getUrl();
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_bookmark_addedit, null);
        ((EditText) dialogView.findViewById(R.id.bk_inputdescription)).setText(title);
        ((EditText) dialogView.findViewById(R.id.bk_inputurl)).setText(url);
        BrowserDatabase database = MainApplication.searchDatabase;
        boolean alreadyBookmarked;
        // A page with no URL yet counts as not bookmarked, so no query runs with a null argument.
        if (url == null) {
            alreadyBookmarked = false;
        } else {
            Cursor cursor = database.database.rawQuery("SELECT 1 from bookmarks WHERE url=?", new String[]{url});
            alreadyBookmarked = cursor.getCount() > 0;
            cursor.close();
        }
        if (alreadyBookmarked) {
            dialogView.findViewById(R.id.bk_duplicatewarning).setVisibility(View.VISIBLE);
        }
        Spinner spinner = (Spinner) dialogView.findViewById(R.id.bookmarkstashSpinner);
        BrowserDatabase folderDatabase = MainApplication.searchDatabase;
        // The first cursor is a single synthetic row named Root Folder with a null _id, merged
        // ahead of the real folders sorted by description.
        Cursor[] cursors = {
                folderDatabase.database.rawQuery("SELECT null as _id, 'Root Folder' as description, null as parentfolder", null),
                folderDatabase.database.query("bookmarkfolders", null, null, null, null, null, "description ASC")};
        MergeCursor folders = new MergeCursor(cursors);
        String[] from = {"description", "_id"};
        int[] to = {android.R.id.text1};
        // SimpleCursorAdapter needs an _id column, which is why the synthetic row aliases null as
        // _id.
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, folders, from,
                to, 0);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setView(dialogView)
                .setTitle(R.string.addbookmark)
                .setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int i) {
                        EditText descriptionInput = (EditText) ((AlertDialog) dialogInterface).findViewById(R.id.bk_inputdescription);
                        EditText urlInput = (EditText) ((AlertDialog) dialogInterface).findViewById(R.id.bk_inputurl);
                        Cursor selectedFolder = (Cursor) ((Spinner) ((AlertDialog) dialogInterface)
                                .findViewById(R.id.bookmarkstashSpinner)).getSelectedItem();
                        // The folder is read from the spinner's selected row, so choosing Root
                        // Folder stores a null folder.
                        if (descriptionInput.getText() != null && urlInput.getText() != null) {
                            try {
                                BrowserDatabase database = MainApplication.searchDatabase;
                                String bookmarkUrl = urlInput.getText().toString();
                                String description = descriptionInput.getText().toString();
                                String folder = selectedFolder.getString(selectedFolder.getColumnIndex("_id"));
                                ContentValues values = new ContentValues();
                                values.put("description", description);
                                values.put("url", bookmarkUrl);
                                values.put("folder", folder);
                                // A StaleDataException from a cursor that is no longer valid is
                                // reported with a toast instead of crashing.
                                database.database.insert("bookmarks", null, values);
                                Toast.makeText(getApplicationContext(), getString(R.string.bookmarkadded), Toast.LENGTH_SHORT).show();
                            } catch (StaleDataException e) {
                                Toast.makeText(getApplicationContext(), getString(R.string.bookmarkadderror), Toast.LENGTH_SHORT).show();
                            }
                        }
                        selectedFolder.close();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int i) {
                        dialogInterface.dismiss();
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public final void onDismiss(final DialogInterface dialogInterface) {
                        folders.close();
                    }
                })
                .create().show();
    }

    /**
     * Opens the bookmark stash for a result; the home key flag is cleared so the following onStop
     * is not treated as leaving the app.
     */
    public void onBookmarksMenuButton(final View view) {
        ActivityUtils.browserHomeKeyPressed = false;
        startActivityForResult(new Intent(getApplicationContext(), BookmarkStashActivity.class), 0);
        closeDrawers();
    }

    /**
     * Opens the image stash folders, clearing the home key flag for the same reason as the other
     * internal screens.
     */
    public void onImageStashMenuButton(final View view) {
        ActivityUtils.browserHomeKeyPressed = false;
        startActivity(new Intent(getApplicationContext(), ImageStashFolderActivity.class));
        closeDrawers();
    }

    /**
     * Back is handled in order of priority: leave fullscreen video, close an open drawer, hide the
     * address bar, go back in page history, then warn or close the tab; other keys go to the
     * default handling.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean handled = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (currentTab().chromeClient != null) {
                BrowserChromeClient chromeClient = currentTab().chromeClient;
                boolean hidCustomView;
                // A custom view such as fullscreen video is hidden first and that press ends
                // there.
                if (chromeClient.customViewShown) {
                    chromeClient.onHideCustomView();
                    hidCustomView = true;
                } else {
                    hidCustomView = false;
                }
                if (!hidCustomView) {
                    if (!drawerLayout.isDrawerOpen(Gravity.START) && !drawerLayout.isDrawerOpen(Gravity.END)) {
                        if (addressBar.getVisibility() == View.VISIBLE) {
                            hideAddressBar();
                        } else if (System.currentTimeMillis() - lastBackPressTime > 1600) {
                            if (currentTab().webView.canGoBack()) {
                                currentTab().webView.goBack();
                            } else {
                                // With no page history the press time is recorded so that a second
                                // press within 1600 ms takes the close tab branch.
                                lastBackPressTime = System.currentTimeMillis();
                                if (this.lastToast != null) {
                                    // Cancelling the previous toast keeps repeated presses from
                                    // stacking toasts on screen.
                                    this.lastToast.cancel();
                                }
                                // With several tabs open the user is only told to close tabs; the
                                // exit dialog or default back handling is reached only with a
                                // single tab.
                                if (tabStrip.getTabCount() > 1) {
                                    this.lastToast = Toast.makeText(this, getString(R.string.closetabs), Toast.LENGTH_SHORT);
                                    this.lastToast.show();
                                } else if (MainApplication.browserPrefs.getBoolean("runBackgroundPref", false)) {
                                    new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                                            .setTitle("Confirm Exit")
                                            .setMessage(R.string.exitapp)
                                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                                @Override
                                                public final void onClick(final DialogInterface dialogInterface, final int i) {
                                                    ActivityUtils.finishActivity(true);
                                                    dialogInterface.dismiss();
                                                }
                                            })
                                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                                @Override
                                                public final void onClick(final DialogInterface dialogInterface, final int i) {
                                                    dialogInterface.dismiss();
                                                }
                                            })
                                            .create().show();
                                } else {
                                    // With one tab and no background mode, the default back
                                    // handling runs and its result is returned.
                                    handled = super.onKeyDown(keyCode, event);
                                }
                            }
                        } else {
                            //second back press within the interval closes the tab
                            currentTab().webView.stopLoading();
                            // For example, pressing at t and again at t+900 ms with three tabs
                            // closes the current tab; resetting the time to 0 makes the next press
                            // start a new window.
                            if (this.lastToast != null) {
                                this.lastToast.cancel();
                            }
                            if (tabStrip.getTabCount() > 1) {
                                tabAdapter.closeTab(tabPager.getCurrentItem());
                                lastBackPressTime = 0;
                            }
                        }
                    } else {
                        // An open drawer is closed first, before any page or tab action.
                        closeDrawers();
                    }
                }
            }
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    // asks whether to restore the saved session unless it is empty or only holds the homepage
    public final void checkSessionRestore() {
        boolean sessionEmpty = true;
        BrowserDatabase database = MainApplication.searchDatabase;
        Cursor cursor = database.database.rawQuery("SELECT COUNT(*) FROM session_cache", null);
        if (cursor != null) {
            cursor.moveToFirst();
            // Zero rows means there is nothing to restore, so no prompt is shown.
            if (cursor.getInt(0) == 0) {
                cursor.close();
            } else if (cursor.getInt(0) == 1) {
                cursor.close();
                Cursor session = database.getSessionTabs();
                if (session != null) {
                    session.moveToFirst();
                    String sessionUrl = session.getString(session.getColumnIndex("url"));
                    // A single row with an empty URL is discarded from the session table so it
                    // does not come back on the next start.
                    if (sessionUrl == null || sessionUrl.isEmpty()) {
                        session.close();
                        database.clearSessionTabs();
                    } else {
                        String homepage = MainApplication.browserPrefs.getString("homepagePref", instance.getString(R.string.homepage));
                        if (sessionUrl.replace("http://www.", "").replace("https://www.", "").replace("http://", "")
                                .replace("https://", "").replace("/", "")
                                .equals(homepage.replace("http://www.", "").replace("https://www.", "")
                                        .replace("http://", "").replace("https://", "").replace("/", ""))) {
                            session.close();
                        } else {
                            session.close();
                            sessionEmpty = false;
                        }
                    }
                } else {
                    session.close();
                    sessionEmpty = false;
                }
            } else {
                cursor.close();
                sessionEmpty = false;
            }
        } else {
            cursor.close();
            sessionEmpty = false;
        }
        if (!sessionEmpty) {
            // The dialog cannot be cancelled, so one of the two buttons is always chosen and
            // stashesUnlocked is always set afterwards.
            new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                    .setTitle(R.string.restoresessiontitle)
                    .setMessage(R.string.restoresessionmsg)
                    .setCancelable(false)
                    .setPositiveButton(R.string.restore, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(final DialogInterface dialogInterface, final int i) {
                            // The task's progress dialog is shown in onPreExecute during this
                            // call, before the session work runs on the UI thread and sets
                            // stashesUnlocked.
                            new WaitForUnlockTask().execute();
                            restoreSession();
                            dialogInterface.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(final DialogInterface dialogInterface, final int i) {
                            new WaitForUnlockTask().execute();
                            startNewSession();
                            dialogInterface.dismiss();
                        }
                    })
                    .create().show();
        } else {
            // With nothing to restore, the open tabs become the new session without asking.
            new WaitForUnlockTask().execute();
            startNewSession();
        }
    }

    // reopens the tabs of the saved session and stores their new tab tags
    private void restoreSession() {
        // The count is taken before the loop, since closing at position 0 shifts the remaining
        // tabs down each time.
        int count = tabAdapter.getCount();
        for (int i = 0; i < count; i++) {
            tabAdapter.closeTab(0);
        }
        Cursor cursor = MainApplication.searchDatabase.getSessionTabs();
        if (cursor != null && cursor.moveToFirst()) {
            // All tabtag updates run in one transaction; if any step throws, endTransaction runs
            // without setTransactionSuccessful and the updates are rolled back.
            MainApplication.searchDatabase.database.beginTransaction();
            try {
                do {
                    // Each saved URL opens as a new tab, and the new fragment's hashCode is
                    // written as that row's tabtag, linking the row to the live tab.
                    int position = tabAdapter.addNewTab(cursor.getString(cursor.getColumnIndex("url")), true);
                    // The position is checked against the adapter count before fragments.get is
                    // called.
                    if (position >= 0 && position < tabAdapter.getCount()) {
                        int tabHash = tabAdapter.fragments.get(position).hashCode();
                        BrowserDatabase database = MainApplication.searchDatabase;
                        int id = cursor.getInt(cursor.getColumnIndex("_id"));
                        ContentValues values = new ContentValues();
                        values.put("tabtag", tabHash);
                        database.database.update("session_cache", values, "_id=?", new String[]{Integer.toString(id)});
                    }
                } while (cursor.moveToNext());
                MainApplication.searchDatabase.database.setTransactionSuccessful();
            } finally {
                MainApplication.searchDatabase.database.endTransaction();
            }
            // This close runs after the session tabs are appended, so it removes whatever tab sits
            // at position 0 at that point.
            tabAdapter.closeTab(0);
        }
        // Unlocks the stashes, which also ends the wait loop in WaitForUnlockTask.
        onStashesUnlocked();
    }

    // replaces the saved session with the currently open tabs
    private void startNewSession() {
        // The old rows are cleared before writing, so the table ends up with exactly one row per
        // open tab.
        MainApplication.searchDatabase.clearSessionTabs();
        MainApplication.searchDatabase.database.beginTransaction();
        try {
            for (WebPageFragment tab : tabAdapter.fragments) {
                // Each row is keyed by the fragment's hashCode, the same tag restoreSession
                // writes, and stores the tab's original URL.
                MainApplication.searchDatabase.addSessionTab(Integer.toString(tab.hashCode()), tab.webView.getOriginalUrl());
            }
            MainApplication.searchDatabase.database.setTransactionSuccessful();
        } finally {
            MainApplication.searchDatabase.database.endTransaction();
        }
        onStashesUnlocked();
    }

    /**
     * Sets stashesUnlocked, confirms with a blue snackbar and posts an ongoing notification whose
     * tap sends the close broadcast.
     */
    private void onStashesUnlocked() {
        stashesUnlocked = true;
        Snackbar snackbar = makeSnackbar(getString(R.string.passaccept));
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(this, R.color.frost_blue));
        snackbar.show();
        //tapping the notification closes the app
        PendingIntent closeIntent = PendingIntent.getBroadcast(this, 0, new Intent("android.intent.CLOSE_ACTIVITY"), 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.notificationmsg));
        builder.setContentIntent(closeIntent);
        // An ongoing notification cannot be swiped away, so it stays until onDestroy cancels all
        // notifications.
        builder.setOngoing(true);
        builder.setColor(ContextCompat.getColor(this, R.color.frost_blue));
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(1, builder.build());
    }

    /**
     * Reapplies settings to every tab's fragment, walking the adapter count.
     */
    public static void updateAllTabs() {
        for (int i = 0; i < tabAdapter.getCount(); i++) {
            tabAdapter.fragments.get(i).applySettings();
        }
    }

    /**
     * Stops the current page and loads the URL in the selected tab; recordInHistory is set to true
     * only when requested and otherwise keeps its earlier value.
     */
    public static void loadUrlInCurrentTab(final String url, final Boolean recordInHistory) {
        WebPageFragment tab = currentTab();
        if (tab != null) {
            if (tab.webView != null) {
                tab.webView.stopLoading();
            }
            if (recordInHistory && tab.webView != null) {
                tab.recordInHistory = true;
                tab.webView.loadUrl(url);
            } else if (tab.webView != null) {
                tab.webView.loadUrl(url);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Hands permission results to the shared PermissionsManager so callers waiting on them can
        // continue.
        PermissionsManager.getInstance().notifyPermissionsChange(permissions, grantResults);
    }

    public static WebPageFragment currentTab() {
        // The pager's current index is used to index the adapter's fragment list directly.
        return tabAdapter.fragments.get(tabPager.getCurrentItem());
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        // Drawers are closed before the lock mode changes, so a drawer is not left open on a side
        // the new orientation locks.
        closeDrawers();
        applyDrawerLockMode(newConfig.orientation);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        // A URL delivered to the already running activity opens in a new tab; intents without data
        // are ignored.
        String dataString = intent.getDataString();
        if (dataString != null) {
            tabAdapter.addNewTab(dataString, false);
        }
        super.onNewIntent(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
        if ("fullFlavor".equals("liteFlavor")) {
            MoPub.onStart(this);
        }
        // Assumed true until an internal screen is started; onStop passes the flag on to
        // ActivityUtils.onHomeKeyPressed.
        ActivityUtils.browserHomeKeyPressed = true;
        if (MainApplication.searchDatabase != null) {
            BrowserDatabase database = MainApplication.searchDatabase;
            // A row in appnode keyed by the database's appKey shows that a password has been set
            // up.
            Cursor cursor = database.database.rawQuery("SELECT 1 from appnode WHERE key=?", new String[]{Integer.toString(database.appKey)});
            boolean hasPassword = cursor.getCount() > 0;
            cursor.close();
            //no password set up yet
            if (!hasPassword) {
                ActivityUtils.browserHomeKeyPressed = false;
                // Without a password the wizard is started, with the home key flag cleared so this
                // onStop is not treated as leaving the app.
                startActivityForResult(new Intent(getApplicationContext(), PasswordWizardActivity.class), 0);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if ("fullFlavor".equals("liteFlavor")) {
            MoPub.onStop(this);
        }
        // The home key flag and runBackgroundPref together let ActivityUtils decide what leaving
        // the screen means.
        ActivityUtils.onHomeKeyPressed(ActivityUtils.browserHomeKeyPressed,
                getSharedPreferences("BrowserPreferences", Context.MODE_PRIVATE).getBoolean("runBackgroundPref", false));
    }

    @Override
    public void onDestroy() {
        // Ads are torn down before super.onDestroy while the activity is still intact.
        AdHelper.destroyAds();
        super.onDestroy();
        if ("fullFlavor".equals("liteFlavor")) {
            MoPub.onDestroy(this);
        }
        if (CloseAppReceiver != null) {
            unregisterReceiver(CloseAppReceiver);
        }
        if (MainApplication.searchDatabase != null) {
            // The shared database is closed here, so no other part of the app can use it
            // afterwards.
            MainApplication.searchDatabase.close();
        }
        if (instance != null) {
            // The cache directory is deleted and every notification, including the ongoing one
            // from onStashesUnlocked, is removed.
            ActivityUtils.deleteRecursively(instance.getCacheDir());
            ((NotificationManager) instance.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        }
        // System.exit ends the whole process, so statics such as stashesUnlocked start again from
        // their defaults on the next launch.
        System.exit(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if ("fullFlavor".equals("liteFlavor")) {
            MoPub.onResume(this);
        }
        // Coming back to the foreground resets the flag, since any internal screen that cleared it
        // has now returned.
        ActivityUtils.browserHomeKeyPressed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if ("fullFlavor".equals("liteFlavor")) {
            MoPub.onPause(this);
        }
    }

    // shows a progress dialog until the stashes are unlocked
    private final class WaitForUnlockTask extends AsyncTask<Void, Void, Integer> {
        private ProgressDialog progressDialog;

        private WaitForUnlockTask() {}

        @Override
        protected final Integer doInBackground(final Void... params) {
            return waitForUnlock();
        }

        @Override
        protected final void onPostExecute(final Integer result) {
            // Runs on the UI thread after the poll loop ends, so the dialog is dismissed from the
            // thread that showed it.
            progressDialog.dismiss();
            progressDialog = null;
        }

        @Override
        protected final void onPreExecute() {
            // Built in onPreExecute, which runs on the UI thread during execute(), so the dialog
            // appears before the session work that follows the execute call.
            progressDialog = new ProgressDialog(MainActivity.this);
            progressDialog.setTitle(R.string.unlockingstashes);
            progressDialog.setMessage(getString(R.string.dontclose));
            progressDialog.setIndeterminate(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Not cancelable, so the dialog remains until the unlock is observed.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        private Integer waitForUnlock() {
            // Checks every 100 ms; a flag set by the session work is seen on a later check, so the
            // dialog stays up for at most about one more interval once the work is done.
            while (!MainActivity.stashesUnlocked) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // An interrupted sleep is logged and the loop keeps waiting, so only the flag
                    // can end it.
                    Log.getStackTraceString(e);
                }
            }
            return 0;
        }
    }

}
