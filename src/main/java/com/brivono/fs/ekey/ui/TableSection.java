/*
 * Data holder for a titled group of DetailRows, with padding, footer, click listener and visible,
 * enabled and collapsed flags. Both constructors start hidden, expanded, with zero padding and no
 * footer, and the one-argument form also starts disabled.
 */
package com.brivono.fs.ekey.ui;

import android.view.View;

import java.util.Vector;

class TableSection {
  public String title, footer;
  public Vector<DetailRow> rows;
  public float topPadding, bottomPadding;
  public boolean visible, enabled, collapsed;
  public View.OnClickListener clickListener;

  public TableSection(String title) {
    this.topPadding = 0;
    this.bottomPadding = 0;
    // Colons are removed and the title trimmed, and a null title stays null.
    this.title = StringUtils.stripColons(title);
    this.rows = new Vector<DetailRow>();
    this.visible = false;
    this.enabled = false;
    this.collapsed = false;
    this.footer = null;
    this.clickListener = null;
  }

  public TableSection(String title, boolean enabled) {
    this.topPadding = 0;
    this.bottomPadding = 0;
    this.title = StringUtils.stripColons(title);
    this.rows = new Vector<DetailRow>();
    this.visible = false;
    this.enabled = enabled;
    this.collapsed = false;
    this.footer = null;
    this.clickListener = null;
  }
}
