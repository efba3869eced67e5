/*
 * Supplies StringResources text by looking up Android resource ids, and runs
 * ResourceStringLoader.loadStrings when it is built.
 */
package com.brivono.fs.ekey.ui;

import android.content.res.Resources;

public final class ResourceStringProvider extends StringResources {

  private Resources resources;

  public ResourceStringProvider(Resources resources) {
    this.resources = resources;
    ResourceStringLoader.loadStrings();
  }

  @Override
  protected final String getText(int key) {
    return resources.getString(key);
  }
}
