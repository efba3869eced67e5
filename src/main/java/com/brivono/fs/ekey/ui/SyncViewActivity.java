/*
 * No-title screen whose back press posts event -1 and whose Done button posts 68352. After the
 * sync_view layout is set, the view model, which must be a SyncViewController, binds the views
 * itself.
 */
package com.brivono.fs.ekey.ui;

import com.brivono.fs.traccess.ekey.R;
import app.diag.model.Event;

public class SyncViewActivity extends NoTitleActivity {

    /***********************************************************************************************
     * INHERITED METHODS / OVERRIDDEN METHODS
     **********************************************************************************************/

    @Override
    protected String getHelpKey() {
        return null;
    }

    @Override
    protected Event getBackAction() {
        return new Event(-1);
    }

    @Override
    protected boolean shouldFinishIfNoView() {
        // True only when a view model exists and is launching this screen.
        return this.viewModel != null && this.viewModel.isLaunching();
    }

    @Override
    protected void onSetupView(Object newViewModel) {
        super.onSetupView(newViewModel);
        setContentView(R.layout.sync_view);
        setClickAction(R.id.DoneButton, 68352);

        ((SyncViewController) this.viewModel).bindViews();
    }
}
