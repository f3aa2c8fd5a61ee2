/*
 * Keeps the ordered list of WebPageFragment tabs that backs the tab ViewPager and mirrors each
 * insertion and removal in MainActivity.tabStrip, so a list index is also the strip index and the
 * pager page. Tabs opened from a page go after that parent and all its existing descendants,
 * inherit its user agent and record its hashCode in parentTabKey. Closing a tab remembers its URL,
 * moves the pager to a neighbour, hands its children to its own parent and removes it from the
 * list and strip. When stashes are unlocked, added and closed tabs are also written to or deleted
 * from the session cache under their hashCode.
 */
package com.evletro.beaverbrowser;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v13.app.FragmentPagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.evletro.beaverbrowser.ui.BrowserTab;
import com.evletro.beaverbrowser.ui.PagerSlidingTabStrip;

import java.util.LinkedList;

public final class TabPagerAdapter extends FragmentPagerAdapter implements ActionBar.TabListener {
    private final String TAG = "CollectionPagerAdapter";

    /**
     * Tab order as shown; each fragment's hashCode also serves as its pager item id and session
     * key.
     */
    LinkedList<WebPageFragment> fragments;
    /**
     * Most recent first and holding at most eleven URLs, since the oldest entry is dropped only
     * when the list already has more than ten.
     */
    LinkedList<String> closedTabUrls;

    public TabPagerAdapter(FragmentManager fm) {
        super(fm);
        fragments = new LinkedList<WebPageFragment>();
        closedTabUrls = new LinkedList<String>();
    }

    public synchronized int addNewTab(final String url, final Boolean addAdjacent) {
        return addChildTab(url, addAdjacent, null);
    }

    /**
     * Follows the chain of last children down from the parent at index tab. Example: for [A, B
     * child of A, C child of B, D], adding a child of A finds B, restarts with B as target, finds
     * C, restarts with C, then meets C itself and returns 3, right after C. A scan that reaches
     * index -1, as when the parent is not in the list and indexOf gave -1, is caught and returns
     * tab + 1.
     */
    private int findTabInsertPosition(int tab, int targetTabHash) {
        int index;
        boolean jump;
        do {
            jump = false;
            index = fragments.size() - 1;
            while (index >= tab) {
                WebPageFragment atab;
                try {
                    atab = fragments.get(index);
                } catch (IndexOutOfBoundsException oob) {
                    return tab + 1;
                }
                // Reaching the target itself means no later tab is its child, so the new tab goes
                // straight after it.
                if (atab.hashCode() == targetTabHash) {
                    return index + 1;
                } else if (atab.parentTabKey != null
                        && atab.parentTabKey == targetTabHash) {
                    targetTabHash = atab.hashCode();
                    tab = index;
                    jump = true;
                    break;
                }
                index--;
            }
        } while(jump);

        return tab + 1;
    }

    public synchronized int addChildTab(final String url, final Boolean addAdjacent, WebPageFragment parentTab) {
        // At 30 tabs nothing is added and -1 is returned instead of a position.
        if (getCount() >= 30) {
            Toast.makeText(MainActivity.instance, "Tab limit (30) reached. Close some tabs.", Toast.LENGTH_LONG).show();
            return -1;
        }

        int insertpos;
        Integer pkey = null;
        String ua = null;

        if (parentTab == null) {
            // Tabs with no parent are appended at the end.
            insertpos = fragments.size();
        }
        else {
            pkey = parentTab.hashCode();
            insertpos = findTabInsertPosition(fragments.indexOf(parentTab), pkey);
            ua = parentTab.userAgent;
        }

        //add the web page fragment with either owner user agent or default
        final WebPageFragment newFragment = WebPageFragment.newInstance(url, ua);
        newFragment.parentTabKey = pkey;

        // The strip entry goes in at the same position as the list entry so the two indices stay
        // aligned.
        MainActivity.tabStrip.addTab("", insertpos);
        fragments.add(insertpos, newFragment);

        final int tab = fragments.indexOf(newFragment);

        notifyDataSetChanged();

        // A false addAdjacent switches the pager to the new tab; true leaves it opening in the
        // background.
        if (addAdjacent != true) {
            MainActivity.tabPager.setCurrentItem(tab);
        }

        if (MainActivity.stashesUnlocked) {
            // The session row is keyed by the fragment's hashCode, the same tag closeTab deletes
            // by.
            MainApplication.searchDatabase.addSessionTab(Integer.toString(newFragment.hashCode()), url);
        }

        return tab;
    }

    public synchronized void closeTab(int tabNumber) {
        // The last remaining tab is never closed, and the index must be valid for both the list
        // and the strip.
        if (getCount() <= 1 || tabNumber < 0 || getCount() <= tabNumber
                || MainActivity.tabStrip.getTabCount() <= tabNumber) {
            return;
        }

        final WebPageFragment closingFragment = fragments.get(tabNumber);
        final int tabHash = closingFragment.hashCode();

        final FrostWebView wv = closingFragment.webView;
        if (wv != null) {
            final String url = wv.getUrl();
            if (closedTabUrls.size() > 10) {
                closedTabUrls.removeLast();
            }
            closedTabUrls.addFirst(url);
        }

        // The pager moves before removal, while indices still refer to the old list: closing tab 0
        // selects tab 1, otherwise the tab to the left is selected.
        if ((tabNumber - 1) < 0) {
            MainActivity.tabPager.setCurrentItem(tabNumber + 1); // next tab
        } else {
            MainActivity.tabPager.setCurrentItem(tabNumber - 1); // previous tab
        }

        if (MainActivity.stashesUnlocked) {
            MainApplication.searchDatabase.database.delete("session_cache", "tabtag=?", new String[]{Integer.toString(tabHash)});
        }

        // children of the closing tab take over its parent
        for (int i = fragments.size() - 1; i >= tabNumber; i--) {
            // Only tabs from the closing index onward are checked, as addChildTab places children
            // after their parent. Closing B in [A, B, C child of B] makes C a child of A.
            final WebPageFragment aFragment = fragments.get(i);
            if (aFragment.parentTabKey != null && aFragment.parentTabKey == tabHash) {
                aFragment.parentTabKey = closingFragment.parentTabKey;
            }
        }

        fragments.remove(tabNumber);
        notifyDataSetChanged();
        PagerSlidingTabStrip tabStrip = MainActivity.tabStrip;
        // The strip view is removed by hand, with its count decremented to stay in step with the
        // list.
        if (tabStrip.tabCount > 1 && tabNumber >= 0) {
            tabStrip.tabsContainer.removeViewAt(tabNumber);
            tabStrip.tabCount--;
        }
    }

    public void setTabTitle(String title, Fragment fragment) {
        int tabPosition = fragments.indexOf(fragment);
        if (tabPosition != -1) {
            BrowserTab tab = (BrowserTab) MainActivity.tabStrip.getTabView(tabPosition);
            if (tab != null) {
                tab.setTitle(title);
            }
        }
    }

    public void setTabSpinner(Fragment fragment, Boolean on) {
        int tabPosition = fragments.indexOf(fragment);
        if (tabPosition != -1) {
            BrowserTab tab = (BrowserTab) MainActivity.tabStrip.getTabView(tabPosition);
            if (tab != null) {
                if (on) {
                    tab.clearFavicon();
                    tab.progressView.setVisibility(View.VISIBLE);
                }
                else {
                    tab.progressView.setVisibility(View.GONE);
                    // The favicon is shown again only when both the view's drawable and the tab's
                    // favicon are set.
                    if (tab.faviconView.getDrawable() == null || tab.favicon == null) {
                        tab.faviconView.setVisibility(View.GONE);
                    }
                    else {
                        tab.faviconView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        MainActivity.tabPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    @Override
    public Fragment getItem(int i) {
        return fragments.get(i);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        WebPageFragment webfrag = fragments.get(position);
        String title = webfrag.webView.getTitle();
        return title;
    }

    /**
     * Returns the index of the given fragment, or {@link #POSITION_NONE}
     * if it is no longer present.
     */
    @Override
    public int getItemPosition(final Object obj) {
        // Compares by identity; a removed fragment yields POSITION_NONE, which makes the pager
        // drop its page after notifyDataSetChanged.
        int index = POSITION_NONE;
        final Fragment fragment = (Fragment) obj;
        for (int i=0; i<fragments.size(); i++) {
            if (fragments.get(i) == fragment) {
                index = i;
                break;
            }
        }
        return index;
    }

    @Override
    public long getItemId(final int position) {
        // Using the hashCode instead of the position keeps each fragment's id stable when tabs are
        // inserted or removed before it.
        return fragments.get(position).hashCode();
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
        // After the base class detaches the fragment, a separate transaction removes it;
        // commitAllowingStateLoss lets this run even after the activity's state has been saved.
        super.destroyItem(container, position, object);
        final android.app.FragmentManager fm = MainActivity.instance.getFragmentManager();
        final android.app.FragmentTransaction ft = fm.beginTransaction();
        ft.remove((Fragment) object);
        ft.commitAllowingStateLoss();
    }
}
