/*
 * Shows a keybox's activity log in pages, using PagedListController's paging with the keybox
 * activity list and detail views. Every page handed to the views is paired with the serial set
 * through setKeyboxSerial, so the serial must be set before pages load.
 */
package com.brivono.fs.ekey.application;

import app.util.DeviceTools;

import java.util.Vector;

class KeyboxActivityListController extends PagedListController {

    private long keyboxSerial;

    public KeyboxActivityListController(AppComponents components) {
        // The page size from DeviceTools and the five numeric codes are passed to
        // PagedListController unchanged.
        super(components, DeviceTools.getListPageSize(),
                67595,
                67596,
                67597,
                67598,
                67594,
                components.getKeyboxActivityView(),
                components.getKeyboxActivityDetailView());
    }


    /**
     * Wraps the page data together with the keybox serial.
     */
    @Override
    protected Object wrapPage(Vector data) {
        // Each page is handed to the view as a two-element array: the page data, then the keybox
        // serial as a Long. The serial stays 0 until setKeyboxSerial is called.
        Object[] viewData = new Object[2];
        int index = 0;
        viewData[index++] = data;
        viewData[index++] = new Long(keyboxSerial);
        return viewData;
    }


    public void setKeyboxSerial(long serial) {
        this.keyboxSerial = serial;
    }
}
