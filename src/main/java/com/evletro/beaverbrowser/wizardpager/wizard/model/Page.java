/*
 * Base class for wizard pages. Each page holds a Bundle of data, a completed flag and a key, and
 * it reports data changes to the PageListener it was given at construction. Subclasses supply the
 * fragment that edits the page and may override isValid.
 */
package com.evletro.beaverbrowser.wizardpager.wizard.model;

import android.app.Fragment;
import android.os.Bundle;

public abstract class Page {

  protected Bundle data = new Bundle();

  protected boolean completed = false;

  protected String key;

  protected String parentKey;

  protected PageListener owner;

  protected Page(PageListener owner, String key) {
    this.owner = owner;
    this.key = key;
  }

  public abstract Fragment createFragment();

  /**
   * The match uses the full key from getKey, so a child page must be looked up as parentKey:key. A
   * null argument never matches.
   */
  public final Page findPage(String key) {
    if (getKey().equals(key)) {
      return this;
    } else {
      return null;
    }
  }

  public final Bundle getData() {
    return data;
  }

  // Pages with a parent are keyed as "parentKey:key"
  public final String getKey() {
    return parentKey != null ? parentKey + ":" + key : key;
  }

  public final boolean isCompleted() {
    return completed;
  }

  public boolean isValid() {
    return true;
  }

  /**
   * The bundle passed in replaces the page's data. The owner is then notified, so listeners see
   * the new data.
   */
  public final void setData(Bundle bundle) {
    data = bundle;
    notifyChanged();
  }

  public final void notifyChanged() {
    owner.onPageChanged(this);
  }

  /**
   * Returns this page, so the call can be chained, for example when building a PageList.
   */
  public final Page markCompleted() {
    completed = true;
    return this;
  }

}
