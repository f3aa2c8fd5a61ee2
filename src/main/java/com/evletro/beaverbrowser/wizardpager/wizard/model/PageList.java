/*
 * Ordered list of wizard pages. It can copy its pages into another list and find a page by key,
 * and the varargs constructor adds the pages in the order given.
 */
package com.evletro.beaverbrowser.wizardpager.wizard.model;

import java.util.ArrayList;
import java.util.Iterator;

public final class PageList extends ArrayList<Page> {

  public PageList() {
  }

  public PageList(Page... pages) {
    int index = 0;
    while (index < pages.length) {
      add(pages[index]);
      index++;
    }
  }

  public final void collectPages(ArrayList<Page> arraylist) {
    Iterator<Page> iterator = iterator();
    do {
      if (!iterator.hasNext()) {
        break;
      }
      Page page = iterator.next();
      arraylist.add(page);
    } while (true);
  }

  /**
   * Walks the pages in order and returns the first one whose own findPage matches. It returns null
   * when none matches or the list is empty.
   */
  public final Page findPage(String string) {
    Page page = null;
    Iterator iterator = iterator();
    do {
      if (!iterator.hasNext()) {
        page = null;
        break;
      }
      page = (Page) iterator.next();
    } while ((page = page.findPage(string)) == null);

    return page;
  }
}
