/*
 * No-title prompt offering a wireless update or an update code; it posts event 66816 or 66817 when
 * the matching view is clicked, and back posts 66818.
 */
package com.brivono.fs.ekey.ui;

import com.brivono.fs.traccess.ekey.R;
import app.diag.model.Event;

public class UpdateKeyPromptView extends NoTitleActivity {

    /***********************************************************************************************
     * INHERITED METHODS / OVERRIDDEN METHODS
     **********************************************************************************************/

    @Override
    protected String getHelpKey() {
        return null;
    }

    @Override
    protected Event getBackAction() {
        return new Event(66818);
    }


    @Override
    protected void onSetupView(Object newViewModel) {
        super.onSetupView(newViewModel);
        setContentView(R.layout.update_key_prompt_view);
        setClickAction(R.id.wirelessUpdate, 66816);
        setClickAction(R.id.updateCode, 66817);
    }
}
