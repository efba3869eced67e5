package com.brivono.fs.ekey.ui;

import app.diag.model.Event;

import com.brivono.fs.ekey.application.AppComponents;

public class KeyMessage extends SyncManager implements ViewFactory {
  public int count;
  public int state;
  public int mode;
  public String name;
  public String serial;
  public boolean active;
  public String items[] = null;

  public KeyMessage(AppComponents components) {
    super(13, MessageViewActivity.class, components);
  }

  /**
   * The request payload is the message id followed by the current count.
   */
  public Event buildRequest(int msgId) {
    return new Event(71424,
              new Integer[] {
                new Integer(msgId),
                new Integer(count)
              } );
  }

  /**
   * Maps mode to a message id: 0 gives 0, 3 gives 4, and 1, 2 and 4 give 1. Any other mode gives
   * null.
   */
  public Event currentRequest() {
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
  public void showDetail(int count, int state, int mode, String description, String name, String serial, boolean active) {
    // Passing null for items clears any item list stored by an earlier full detail.
    showFullDetail(count, state, mode, description, name, serial, active, null);
  }

  @Override
  public void showFullDetail(int count, int state, int mode, String description, String name, String serial, boolean active, String[] items) {
    this.count = count;
    this.state = state;
    this.mode = mode;
    this.name = name;
    this.serial = serial;
    this.active = active;
    this.items = items;
  }
}
