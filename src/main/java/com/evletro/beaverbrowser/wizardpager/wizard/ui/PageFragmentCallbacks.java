package com.evletro.beaverbrowser.wizardpager.wizard.ui;

import com.evletro.beaverbrowser.wizardpager.wizard.model.Page;

/**
 * A callback interface that activities hosting the wizard page fragments must implement.
 */
public interface PageFragmentCallbacks {
  /**
   * Returns the page for a full key as produced by Page.getKey.
   */
  Page findPage(String key);
}
