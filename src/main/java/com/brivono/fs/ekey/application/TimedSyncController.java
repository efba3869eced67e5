package com.brivono.fs.ekey.application;

import app.util.DeviceTools;

import java.util.Vector;

class TimedSyncController extends PagedListController {

    private long syncTime;

    public TimedSyncController(AppComponents components) {
        super(components, DeviceTools.getListPageSize(),
                67595,
                67596,
                67597,
                67598,
                67594,
                components.getCookieView(),
                components.getKeyboxActivityDetailView());
    }


    /**
     * Wraps the page data together with the sync time.
     */
    @Override
    protected Object wrapPage(Vector data) {
        // Each page is handed to the view as a two-element array: the page data, then the sync
        // time as a Long. The sync time stays 0 until setSyncTime is called.
        Object[] viewData = new Object[2];
        int index = 0;
        viewData[index++] = data;
        viewData[index++] = new Long(syncTime);
        return viewData;
    }


    public void setSyncTime(long time) {
        this.syncTime = time;
    }
}
