/*
 * Holds the fields of one message dialog, which showDetail and showFullDetail fill in, and turns
 * the stored mode into a request Event. Call one of the show methods first so that dialogId and
 * mode are set before currentRequest runs.
 */
package com.brivono.fs.ekey.ui;

import app.diag.model.Event;

import com.brivono.fs.ekey.application.AppComponents;

public class KeyMessage extends ViewModel implements ViewFactory {
  public int dialogId;
  public int icon;
  public int mode;
  public String header;
  public String detail;
  public boolean bold;
  public String items[] = null;

  public KeyMessage(AppComponents components) {
    super(13, MessageViewActivity.class, components);
  }

  /**
   * The request payload is the message id followed by the dialog id.
   */
  public Event buildRequest(int msgId) {
    return new Event(71424,
              new Integer[] {
                new Integer(msgId),
                new Integer(dialogId)
              } );
  }

  public Event currentRequest() {
    // Mode 0 sends message id 0, mode 3 sends 4, and modes 1, 2 and 4 send 1. Any other mode
    // returns null, so callers must handle having no request.
    switch (mode) {
      case 0:
        return buildRequest(0);
      case 3:
        return buildRequest(4);
      case 1:
      case 2:
      case 4:
        return buildRequest(1);
      default:
        return null;
    }
  }

  @Override
  public void showDetail(int dialogId, int icon, int mode, String title, String header, String detail, boolean bold) {
    // Passes null items, so a dialog shown this way clears any list left from an earlier full
    // detail.
    showFullDetail(dialogId, icon, mode, title, header, detail, bold, null);
  }

  @Override
  public void showFullDetail(int dialogId, int icon, int mode, String title, String header, String detail, boolean bold, String[] items) {
    this.dialogId = dialogId;
    this.icon = icon;
    this.mode = mode;
    this.header = header;
    this.detail = detail;
    this.bold = bold;
    this.items = items;
  }
}
