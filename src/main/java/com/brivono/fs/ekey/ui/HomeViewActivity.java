/*
 * Builds the home screen as horizontally paged grids of mode buttons, one per code from
 * AppConfig.getSupportedModes, and turns button taps and menu picks into Events posted to the
 * controller. onSetupView lays out pages of 4 or 9 buttons in a PagedScrollView and adds page
 * indicator buttons to a bottom bar. It then handles the one-shot upgrade flag and the version-15
 * preference migration. onLoadContent refreshes the title and the update and leave-site images,
 * and restarts the activity when the supported mode list no longer matches the modeCodes saved
 * during setup. Button taps are dropped while the current view model reports a pending state.
 */
package com.brivono.fs.ekey.ui;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.diag.model.Event;
import app.diag.model.EventSink;
import app.diag.storage.KeyboxStore;
import app.diag.storage.PrefsStore;
import com.brivono.fs.ekey.application.AppConfig;
import com.brivono.fs.traccess.ekey.R;

import java.util.Vector;

public class HomeViewActivity extends BaseActivity {
    /**
     * Mode codes the pages were built from, in button order; onLoadContent compares a fresh
     * AppConfig list against this array to decide whether to restart.
     */
    private int[] modeCodes;

    /**
     * Pixel height of the bottom bar, set in onSetupView before addBottomBar reads it as the bar's
     * layout height.
     */
    private int buttonHeight;

    /**
     * Runs at the end of every onSetupView. When setup is done and the stored version code is
     * below 15 (0 if none is stored), it copies the UDID for the active serial into the device
     * GUID unless the UDID is null, and sets the first-launch-v15 flag. The version code is then
     * written as 15 whether or not setup is done, so later calls skip the inner block: a stored 0
     * migrates once, and each later launch reads 15.
     */
    private void migrateLegacyPrefs() {
        if (session.isSetupDone()) {
            int version = PrefsStore.getInt(getApplicationContext(), KeyboxStore.VERSION_CODE_KEY, 0);

            if (version < 15) {
                String activeSerial = PrefsStore.getString(getApplicationContext(), KeyboxStore.ACTIVE_SERIAL_KEY, null);
                String deviceId = session.getDeviceUdid(activeSerial);
                if (null != deviceId) {
                    PrefsStore.setDeviceGuid(getApplicationContext(), deviceId);
                }
                PrefsStore.putBoolean(getApplicationContext(), KeyboxStore.FIRST_LAUNCH_V15_KEY, true);
            }
        }

        PrefsStore.putInt(getApplicationContext(), KeyboxStore.VERSION_CODE_KEY, 15);
    }

    @Override
    protected boolean shouldFinishIfNoView() {
        return true;
    }

    /**
     * Mode buttons ignore taps while this returns true. Only a PendingView can report a
     * pending state.
     */
    public boolean isLocked() {
        if (null != viewModel && (viewModel instanceof PendingView)) {
            PendingView pvm = (PendingView)viewModel;
            return pvm.isPending();
        }

        return false;
    }

    @Override
    protected Event getBackAction() {
        return new Event(13);
    }

    @Override
    protected String getHelpKey() {
        // NMA mode picks its own help page; every other mode shares the default one.
        if (session.isNmaMode()) {
            return "home_help_nma.htm";
        }
        return "home_help.htm";
    }

    @Override
    protected ViewModel getCurrentView() {
        // The app's pending view is cast to ViewModel, and the cast throws if it is some other
        // type.
        return (ViewModel)app.getPendingView();
    }

    @Override
    protected String getTitleText() {
        return getDataLabel();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // NMA mode inflates its own menu resource, but both resources are handled by the same
        // switch in onOptionsItemSelected.
        int id = session.isNmaMode() ? R.menu.home_view_menu_nma : R.menu.home_view_menu;
        inflater.inflate(id, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        EventSink sink = this.controller;
        int eventId;

        // Each of the three known items maps to a fixed event code posted with no payload, and
        // true marks the item handled; any other item goes to the superclass.
        switch (item.getItemId()) {
            case R.id.EsyncMenuItem:
                eventId = 65795;
                break;
            case R.id.EnterUpdateCodeMenuItem:
                eventId = 66817;
                break;
            case R.id.ExitMenuItem:
                eventId = 65792;
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        sink.postEvent(new Event(eventId));
        return true;
    }

    @Override
    protected void onSetupView(Object state) {
        int displayWidth = getWindowManager().getDefaultDisplay().getWidth();
        int displayHeight = getWindowManager().getDefaultDisplay().getHeight();

        // bottom bar height in pixels
        this.buttonHeight = 40;
        float density = getResources().getDisplayMetrics().density;
        // The compound assignment truncates the float product back to int: density 1.5 turns 40
        // into 60, and density 1.33 turns it into 53.
        this.buttonHeight *= density;

        // Page height leaves room for two bar heights plus 25 dp; a 1280 px display at density 2.0
        // gives 1280 - 2*80 - 50 = 1070 px.
        final int pageHeight = displayHeight - 2 * this.buttonHeight - (int) (25 * density);

        modeCodes = AppConfig.getSupportedModes();

        Vector<View> pageIndicators = new Vector<View>(3);

        // Layout for the [] page indicator
        Button thirdPageIndicator = new Button(this);
        thirdPageIndicator.setBackgroundResource(R.drawable.home_paging_button_drawables);
        // Id 2 is the anchor that the first and second indicators are placed LEFT_OF and RIGHT_OF.
        thirdPageIndicator.setId(2);

        RelativeLayout.LayoutParams thirdParams;
        // With 18 or fewer modes the middle indicator gets a 0x0 size, so it takes no room but can
        // still anchor ids 1 and 3.
        if(modeCodes.length > 18) {
            thirdParams = new RelativeLayout.LayoutParams(6, 6);
        } else {
            thirdParams = new RelativeLayout.LayoutParams(0, 0);
        }

        thirdParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        thirdParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        thirdParams.setMargins(4, 4, 4, 4);
        thirdPageIndicator.setLayoutParams(thirdParams);

        final Button secondPageIndicator;
        final Button firstPageIndicator;

        // set up the initial [|] page indicator
        if(modeCodes.length > 9) {
            firstPageIndicator = new Button(this);
            firstPageIndicator.setId(1);
            firstPageIndicator.setBackgroundResource(R.drawable.home_paging_button_selected_drawables);

            RelativeLayout.LayoutParams firstParams = new RelativeLayout.LayoutParams(6, 6);
            firstParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            firstParams.addRule(RelativeLayout.LEFT_OF, 2);
            firstParams.setMargins(4, 4, 4, 4);
            firstPageIndicator.setLayoutParams(firstParams);

            secondPageIndicator = new Button(this);
            secondPageIndicator.setId(3);
            secondPageIndicator.setBackgroundResource(R.drawable.home_paging_button_drawables);

            RelativeLayout.LayoutParams secondParams = new RelativeLayout.LayoutParams(6, 6);
            secondParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            secondParams.addRule(RelativeLayout.RIGHT_OF, 2);
            secondParams.setMargins(4, 4, 4, 4);
            secondPageIndicator.setLayoutParams(secondParams);

            // Indicators exist only when the modes fill more than one 9-button page. They go into
            // the vector in screen order (first, optional middle, second), and that vector is
            // handed to PagedScrollView.
            pageIndicators.add(firstPageIndicator);

            if (modeCodes.length > 18) {
                pageIndicators.add(thirdPageIndicator);
            }

            pageIndicators.add(secondPageIndicator);
        }
        else {
            secondPageIndicator = null;
            firstPageIndicator = null;
        }

        final PagedScrollView scrollView = new PagedScrollView(this, pageIndicators);
        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.setHorizontalFadingEdgeEnabled(false);

        // the number of buttons per-page depends on the number of keybox options
        int pageSize = (modeCodes.length <= 4) ? 4 : 9;

        View currentPage = null;

        for(int i=0; i < modeCodes.length; i++) {
            // Position of the mode within its page; 0 starts a new page. For 11 modes with
            // pageSize 9, i = 9 gives childId 0 and opens the second page.
            int childId = i % pageSize;

            // create a new page at the beginning of each set (4 or 9 buttons per-page)
            if(childId == 0) {
                // finalize the previous page
                if(null != currentPage) {
                    // A page is added only when the next one starts, so the final page needs the
                    // separate addPage after the loop.
                    scrollView.addPage(currentPage, displayWidth, pageHeight);
                }

                // make a new page and add the buttons
                int type = (pageSize == 4) ? R.layout.home_generic_view_2x2 : R.layout.home_generic_view_3x3;
                currentPage = View.inflate(this, type, null);
            }

            // Slots are filled in order: slot childId of the current page gets modeCodes[i].
            setupButton(currentPage, childId, modeCodes[i]);
        }

        // hide the unused buttons on the last page
        int endIndex = modeCodes.length % pageSize;
        // endIndex is the number of filled slots on the last page. With 11 modes, 2 slots are
        // filled and slots 2 through 8 are hidden, while an exact multiple such as 18 hides none.
        // Unfilled slots still carry their Button1..Button9 ids, because setupButton renames only
        // the slots it fills.
        if(endIndex != 0) {
            for(int i=endIndex; i < pageSize; i++) {
                hideButton(currentPage, i);
            }
        }

        // add the last page
        scrollView.addPage(currentPage, displayWidth, pageHeight);

        // Create the overall view
        RelativeLayout fullView = new RelativeLayout(this);
        fullView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        fullView.addView(scrollView);

        // addBottomBar sizes the bar from buttonHeight, which is already set at this point.
        RelativeLayout bottomBar = addBottomBar(fullView);

        // Only the middle indicator of a three-page layout gets a listener, and it jumps to page
        // 1.
        if (modeCodes.length > 18) {
            thirdPageIndicator.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    scrollView.setCurrentPage(1);
                }
            });
        }

        // The middle indicator is added to the bar even with 18 or fewer modes, where its 0x0 size
        // keeps it out of sight while ids 1 and 3 still lay out against it.
        bottomBar.addView(thirdPageIndicator);

        if(modeCodes.length > 9) {
            firstPageIndicator.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    scrollView.setCurrentPage(0);
                }
            });

            bottomBar.addView(firstPageIndicator);

            secondPageIndicator.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The right indicator targets page 1 with 10 to 18 modes and page 2 with more
                    // than 18.
                    scrollView.setCurrentPage((modeCodes.length <= 18) ? 1 : 2);
                }
            });

            bottomBar.addView(secondPageIndicator);
        }

        fullView.setBackgroundColor(android.graphics.Color.WHITE);

        setContentView(fullView);

        // handle the pending upgrade flag
        // The flag is cleared right after posting, so this event fires once per setting of the
        // flag.
        if (PrefsStore.getBoolean(getApplicationContext(), "isUpgradeTov4", false)) {
            controller.postEvent(new Event(65831));
            PrefsStore.putBoolean(getApplicationContext(), "isUpgradeTov4", false);
        }

        migrateLegacyPrefs();
    }

    @Override
    protected void onLoadContent() {
        super.onLoadContent();
        setTitleText(R.id.AppTitleLabel, getDataLabel());

        // set the update button image
        ImageButton btn = (ImageButton)findViewById(R.id.UpdateKeyButton);
        // These buttons exist only if their mode code was laid out, because setupButton gives the
        // slot that id; the null checks cover mode lists without them.
        if(null != btn) {
            // The image follows session state each time content loads and replaces the one
            // setupButton set.
            int i = session.isUpdateAvailable() ? R.drawable.home_update_button_drawables : R.drawable.home_update_expired_button_drawables;
            btn.setImageResource(i);
        }

        btn = (ImageButton)findViewById(R.id.LeaveSiteButton);
        if(null != btn) {
            // setupButton always starts the leave-site button with the disabled image, and this
            // swaps in the enabled one when the session allows it.
            int imageId = session.isLeaveSiteEnabled() ? R.drawable.home_leave_site_enabled_button_drawables : R.drawable.home_leave_site_disabled_button_drawables;
            btn.setImageResource(imageId);
        }

        boolean isChanged = false;

        // The mode list is compared only when session.isEnabled(1) is true; otherwise isChanged
        // stays false and no restart happens.
        if (session.isEnabled(1)) {
            int[] currentModeCodes = AppConfig.getSupportedModes();
            isChanged = true;
            // A length mismatch counts as a change. Equal lengths are compared element by element,
            // so a reordering also counts: [a,b] against [b,a] sets isChanged at i = 0.
            if (currentModeCodes.length == modeCodes.length) {
                isChanged = false;

                for (int i = 0; i < currentModeCodes.length; i++) {
                    if (modeCodes[i] != currentModeCodes[i]) {
                        isChanged = true;
                        break;
                    }
                }
            }
        }

        // check if the list of buttons has changed, restart if it has
        if(isChanged) {
            restartActivity();
        }
    }

    /**
     * Resets app services, then finishes and relaunches with the same intent, so the new instance
     * runs onSetupView and builds its pages from the current mode list.
     */
    private void restartActivity() {
        // reset the app state
        app.resetServices();

        // recreate the activity
        Intent i = getIntent();
        finish();
        startActivity(i);
    }

    /**
     * Fills slot index (0 to 8) of page with the button for code, setting the slot's image, its
     * view id and its label text. The view id is replaced by the mode's own id (for example
     * UpdateKeyButton) so onLoadContent can find it. An index outside 0 to 8 or an unlisted code
     * returns early and leaves the slot as inflated. A 2x2 page only receives indexes 0 to 3.
     */
    private void setupButton(final View page, int index, final int code) {
        ImageButton button = null;
        View title = null;

        switch(index) {
            case 0:
                button = (ImageButton)page.findViewById(R.id.Button1);
                title = page.findViewById(R.id.Button1Label);
                break;
            case 1:
                button = (ImageButton)page.findViewById(R.id.Button2);
                title = page.findViewById(R.id.Button2Label);
                break;
            case 2:
                button = (ImageButton)page.findViewById(R.id.Button3);
                title = page.findViewById(R.id.Button3Label);
                break;
            case 3:
                button = (ImageButton)page.findViewById(R.id.Button4);
                title = page.findViewById(R.id.Button4Label);
                break;
            case 4:
                button = (ImageButton)page.findViewById(R.id.Button5);
                title = page.findViewById(R.id.Button5Label);
                break;
            case 5:
                button = (ImageButton)page.findViewById(R.id.Button6);
                title = page.findViewById(R.id.Button6Label);
                break;
            case 6:
                button = (ImageButton)page.findViewById(R.id.Button7);
                title = page.findViewById(R.id.Button7Label);
                break;
            case 7:
                button = (ImageButton)page.findViewById(R.id.Button8);
                title = page.findViewById(R.id.Button8Label);
                break;
            case 8:
                button = (ImageButton)page.findViewById(R.id.Button9);
                title = page.findViewById(R.id.Button9Label);
                break;
            default:
                return;
        }

        int graphic = 0;
        int titleId = 0;
        int messageId = 0;
        boolean hasMessage = false;

        // Only the read-activity, release-shackle and obtain-key codes set hasMessage, which adds
        // a true Boolean payload to the posted event.
        switch(code) {
            case 65815:
                graphic = R.drawable.home_read_keybox_button_drawables;
                titleId = R.id.ReadKeyboxActivityButton;
                messageId = R.string.READ_ACTIVITY;
                hasMessage = true;
                break;
            case 65797:
                graphic = R.drawable.home_release_shackle_button_drawables;
                titleId = R.id.ReleaseShackleButton;
                messageId = R.string.OPEN_SHACKLE;
                hasMessage = true;
                break;
            case 65796:
                graphic = R.drawable.home_obtain_key_button_drawables;
                titleId = R.id.ObtainKeyButton;
                messageId = R.string.OBTAIN_KEY;
                hasMessage = true;
                break;
            case 65808:
                graphic = R.drawable.home_flashlight_button_drawables;
                titleId = R.id.FlashlightButton;
                messageId = R.string.HOME_BTN_FLASHLIGHT;
                break;
            case 65829:
                graphic = R.drawable.manage_key;
                titleId = R.id.ManageKeyButton;
                messageId = R.string.SWITCH_COMPANY_KEY;
                break;
            case 65820:
                graphic = R.drawable.review_keybox_activity_button_drawables;
                titleId = R.id.ReviewActivityButton;
                messageId = R.string.REVIEW_ACTIVITY_CONTEXT;
                break;
            case 65795:
                graphic = R.drawable.home_update_button_drawables;
                titleId = R.id.UpdateKeyButton;
                messageId = R.string.UPDATE_KEY;
                break;
            case 65818:
                graphic = R.drawable.enter_job_note_button_drawables;
                titleId = R.id.JobNoteButton;
                messageId = R.string.JOB_NOTE_CONTEXT;
                break;
            case 65794:
                graphic = R.drawable.home_about_button_drawables;
                titleId = R.id.AboutButton;
                messageId = R.string.ABOUT;
                break;
            case 65813:
                graphic = R.drawable.home_help_button_drawables;
                titleId = R.id.HelpButton;
                messageId = R.string.HELP;
                break;
            case 65793:
                graphic = R.drawable.home_settings_button_drawables;
                titleId = R.id.SettingsButton;
                messageId = R.string.SETTINGS;
                break;
            case 65822:
                graphic = R.drawable.home_leave_site_disabled_button_drawables;
                titleId = R.id.LeaveSiteButton;
                messageId = R.string.LEAVE_SITE;
                break;
            default:
                return;
        }

        button.setImageResource(graphic);
        button.setId(titleId);

        TextView messageLabel = (TextView)title;
        messageLabel.setText(messageId);
        // The label's view id becomes the string resource id, which differs for each mode on the
        // page.
        messageLabel.setId(messageId);

        // some buttons post their event with an extra true flag
        View.OnClickListener clickAction = hasMessage ? new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isLocked is checked at tap time, so a tap made while the view model is pending
                // is dropped, not deferred.
                if(!isLocked()) {
                    controller.postEvent(new Event(code, new Boolean(true)));
                }
            }
        } :
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!isLocked()) {
                        controller.postEvent(new Event(code));
                    }
                }
            };

        // register the click action
        button.setOnClickListener(clickAction);
    }

    /**
     * Makes slot index invisible rather than gone, so the grid keeps its cell positions. A null
     * page, as when there are no modes, returns with no change.
     */
    private void hideButton(View page, int index) {
        if(null == page) {
            return;
        }

        View button = null;

        switch(index) {
            case 0:
                button = page.findViewById(R.id.Button1);
                break;
            case 1:
                button = page.findViewById(R.id.Button2);
                break;
            case 2:
                button = page.findViewById(R.id.Button3);
                break;
            case 3:
                button = page.findViewById(R.id.Button4);
                break;
            case 4:
                button = page.findViewById(R.id.Button5);
                break;
            case 5:
                button = page.findViewById(R.id.Button6);
                break;
            case 6:
                button = page.findViewById(R.id.Button7);
                break;
            case 7:
                button = page.findViewById(R.id.Button8);
                break;
            case 8:
                button = page.findViewById(R.id.Button9);
                break;
            default:
                return;
        }

        button.setVisibility(View.INVISIBLE);
    }

    public RelativeLayout addBottomBar(RelativeLayout rl) {
        // The bar is attached to rl, then given a height of buttonHeight and aligned to the parent
        // bottom. Callers add the page indicators to the returned layout.
        RelativeLayout helpLayout = new RelativeLayout(this, null, R.style.home_bottom_bar);
        helpLayout.setBackgroundResource(R.drawable.title_bar_background);
        rl.addView(helpLayout);

        RelativeLayout.LayoutParams bottom = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, buttonHeight);
        bottom.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        helpLayout.setLayoutParams(bottom);

        return helpLayout;
    }
}
