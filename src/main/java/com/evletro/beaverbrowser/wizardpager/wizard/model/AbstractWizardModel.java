/*
 * Holds a wizard's pages, built once by a subclass, and relays page-change events to every
 * listener added with addListener, in the order they were added. It also saves each page's data
 * into one Bundle keyed by page key, and can write such a Bundle back into the matching pages.
 */
package com.evletro.beaverbrowser.wizardpager.wizard.model;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractWizardModel implements PageListener {

  private List<PageListener> listeners;

  private PageList pageList;

  protected Context context;

  /**
   * context is assigned before createPages runs, so createPages can use it. createPages runs
   * before any subclass constructor body, so it cannot rely on fields that body sets.
   */
  public AbstractWizardModel(Context context) {
    listeners = new ArrayList<>();
    this.context = context;
    pageList = createPages();
  }

  public abstract PageList createPages();

  @Override
  public final void onPageChanged(Page page) {
    // The size is read again on each pass, so a listener added during dispatch is also called in
    // the same round.
    for (int i = 0; i < listeners.size(); i++) {
      listeners.get(i).onPageChanged(page);
    }
  }

  public final Page findPage(String string) {
    return pageList.findPage(string);
  }

  public final void addListener(PageListener listener) {
    listeners.add(listener);
  }

  public final List<Page> getAllPages() {
    ArrayList<Page> pages = new ArrayList<>();
    pageList.collectPages(pages);
    return pages;
  }

  public final Bundle saveState() {
    Bundle state = new Bundle();
    // Two pages with the same getKey would share one entry, and the later page's data would win.
    Iterator<Page> iterator = getAllPages().iterator();
    do {
      if (!iterator.hasNext()) {
        return state;
      }
      Page page = iterator.next();
      state.putBundle(page.getKey(), page.getData());
    } while (true);
  }

  public final void removeListener(PageListener listener) {
    listeners.remove(listener);
  }

  /**
   * Each key is looked up with findPage, and setData notifies the owner, so every restored page
   * fires onPageChanged. The keys are expected to be ones that saveState wrote.
   */
  public final void restoreState(Bundle state) {
    for (String key : state.keySet()) {
      Page page = pageList.findPage(key);
      page.setData(state.getBundle(key));
    }
  }
}
