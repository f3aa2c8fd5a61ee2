/*
 * Callback that a page's owner implements to hear about changes to that page.
 */
package com.evletro.beaverbrowser.wizardpager.wizard.model;

public interface PageListener {
  void onPageChanged(Page page);
}
