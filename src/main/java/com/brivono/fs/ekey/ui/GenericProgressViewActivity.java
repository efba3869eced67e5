/*
 * Shows a progress screen: after the base setup it loads the progress layout, then has the view
 * model, cast to ProgressView, bind its views; there is no help page.
 */
package com.brivono.fs.ekey.ui;

import com.brivono.fs.traccess.ekey.R;

import app.diag.model.Event;

public class GenericProgressViewActivity extends NoTitleActivity {

    @Override
    protected Event getBackAction() {
        return new Event(-1);
    }

    @Override
    protected String getHelpKey() {
        return null;
    }

    @Override
    protected void onSetupView(Object data) {
        super.onSetupView(data);
        setContentView(R.layout.generic_progress_view);
        ProgressView progressView = (ProgressView) this.viewModel;
        progressView.bindViews();
    }
}
