package com.brivono.fs.ekey.ui;

import app.diag.model.Event;
import com.brivono.fs.traccess.ekey.R;

/**
 * Progress screen for a keybox operation. Back action and title both come from the view model,
 * which must be a KeyboxProgressScreen or the casts throw.
 */
public class KeyboxProgressViewActivity extends BaseActivity {
    @Override
    protected Event getBackAction() {
        KeyboxProgressScreen viewModel = (KeyboxProgressScreen)this.viewModel;
        return viewModel.buildCommand();
    }

    @Override
    protected String getHelpKey() {
        // This screen has no help page.
        return null;
    }

    @Override
    protected String getTitleText() {
        KeyboxProgressScreen screen = (KeyboxProgressScreen)viewModel;
        return screen.getActionLabel();
    }

    @Override
    protected void onSetupView(Object param) {
        // The layout must be set before the click actions and bindViews, so that the button ids
        // resolve.
        setContentView(R.layout.keybox_progress_view);

        // route the button clicks to events
        setClickAction(R.id.ProgressCancelButton, 67328);
        setClickAction(R.id.DoneButton, 67331);
        setClickAction(R.id.FinishRetryButton, 67330);
        setClickAction(R.id.FinishCancelButton, 67329);

        ((KeyboxProgressScreen)viewModel).bindViews();
    }
}
