/*
 * Stands in for a view: every ViewController method only logs a warning naming the method and the
 * view id with its name from ViewIdNames, and changes no state.
 */
package com.brivono.fs.ekey.application;

import android.util.Log;

import com.brivono.fs.ekey.ui.ViewIdNames;

class DummyView implements com.brivono.fs.ekey.ui.ViewController {

    /**
     * Kept only so the warnings can say which view was called.
     */
    private int viewId;

    public DummyView(int viewId) {
        this.viewId = viewId;
    }

    private void warnUnsupported(String method) {
        Log.w("eKEY", "--- WARNING --- Method " + method
                + " called on DummyView with Id: " + viewId + " ("
                + ViewIdNames.nameOf(viewId) + ")");
    }

    @Override
    public void hideView() {
        warnUnsupported("hideView");
    }

    @Override
    public void initView(Object viewModel) {
        warnUnsupported("initView");
    }

    @Override
    public void beginInitView(Object viewModel) {
    	warnUnsupported("beginInitView");
    }

    @Override
    public void refreshView() {
        warnUnsupported("refreshView");
    }

    @Override
    public void showView() {
        warnUnsupported("showView");
    }
}
