package com.evletro.beaverbrowser.ui;

/**
 * Called when the close button of a tab in the strip is clicked.
 */
public interface TabCloseListener {
    /**
     * tab is the clicked strip view itself, so its current index can be looked up in the strip.
     */
    void onTabClose(BrowserTab tab);
}
