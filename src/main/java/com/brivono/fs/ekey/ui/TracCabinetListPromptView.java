/*
 * No-title prompt with three choices: the solenoid, single-lock and multi-lock views post events
 * 73729, 73730 and 73731 when clicked. Back posts 66818, the same back code that
 * UpdateKeyPromptView uses.
 */
package com.brivono.fs.ekey.ui;

import com.brivono.fs.traccess.ekey.R;
import app.diag.model.Event;

public class TracCabinetListPromptView extends NoTitleActivity {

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
        setContentView(R.layout.trac_cabinet_list_view);
        setClickAction(R.id.solenoid, 73729);
        setClickAction(R.id.singleLock, 73730);
        setClickAction(R.id.multiLock, 73731);
    }
}
