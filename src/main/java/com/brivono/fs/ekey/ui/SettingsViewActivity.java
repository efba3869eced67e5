package com.brivono.fs.ekey.ui;

import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;

import com.brivono.fs.traccess.ekey.R;
import com.brivono.fs.ekey.application.AppConfig;
import app.diag.model.Event;
import app.diag.model.ServerConfig;

import java.util.Vector;

/**
 * Settings form. Save sends the edited ServerConfig only when a checkbox differs; Cancel closes
 * without sending.
 */
public class SettingsViewActivity extends DetailListActivity {

    /**
     * Most boxes are inverted: checked means the setting is false. featureItem, timeoutItem and
     * delayItem mirror their setting directly.
     */
    private CheckboxRow keepLocalItem;
    private CheckboxRow uiItem;
    private CheckboxRow optionItem;
    private CheckboxRow alertItem;
    private CheckboxRow extraItem;

    private CheckboxRow featureItem;
    private CheckboxRow lockItem;
    private CheckboxRow timeoutItem;
    private CheckboxRow delayItem;

    private ServerConfig settings;

    /***********************************************************************************************
     * CALLABLE METHODS
     **********************************************************************************************/

    protected boolean hasChanges() {
        // Returns false only when every visible box matches its setting. Each condition that is
        // not met returns true. Region 'B' skips the keepLocalItem test because that row is not
        // built. Example: region 'B', all flags off and all boxes matching gives false.
        if ((settings.region == 'B' || settings.notifyOnChange == !keepLocalItem.isChecked())
                && settings.compressUploads == !optionItem.isChecked()
                && settings.backupOnExit == !alertItem.isChecked()
                && settings.encrypted == !uiItem.isChecked()) {
            if (AppConfig.isCookieEnabled()) {
                // extraItem exists only for non-'B' regions with cookies enabled, matching
                // buildGroups.
                if (settings.region != 'B' && settings.cacheEnabled != !extraItem.isChecked()) {
                    return true;
                }
            }
            // featureItem is compared directly; lockItem is compared inverted.
            if ((!AppConfig.isSecureMode() || settings.debugMode == featureItem.isChecked())
                    && (!AppConfig.isOfflineMode() || settings.allowRemote == !lockItem.isChecked())) {
                char region = settings.region;
                // Only regions 'I' and 'D' compare timeoutItem and delayItem. Other regions
                // reaching here report no change.
                return (region == 'I' || region == 'D')
                        && (settings.ignoreErrors != timeoutItem.isChecked()
                        || settings.trustAll != delayItem.isChecked());
            }
            return true;
        }
        return true;
    }

    /**
     * Writes only the rows that exist for the current region and flags. These conditions must stay
     * in step with buildGroups, hasChanges and saveSettings.
     */
    protected void populateViews() {
        if (settings.region != 'B') {
            keepLocalItem.setChecked(!settings.notifyOnChange);
        }
        uiItem.setChecked(!settings.encrypted);
        optionItem.setChecked(!settings.compressUploads);
        alertItem.setChecked(!settings.backupOnExit);
        if (AppConfig.isCookieEnabled()) {
            if (settings.region != 'B') {
                extraItem.setChecked(!settings.cacheEnabled);
            }
        }
        if (AppConfig.isSecureMode()) {
            featureItem.setChecked(settings.debugMode);
        }
        if (AppConfig.isOfflineMode()) {
            lockItem.setChecked(!settings.allowRemote);
        }
        if (settings.region == 'I' || settings.region == 'D') {
            timeoutItem.setChecked(settings.ignoreErrors);
            delayItem.setChecked(settings.trustAll);
        }
    }

    protected void saveSettings() {
        // Fields are written back in place on the same settings object. That object is then sent.
        if (hasChanges()) {
            if (settings.region != 'B') {
                settings.notifyOnChange = !keepLocalItem.isChecked();
            }
            settings.encrypted = !uiItem.isChecked();
            settings.compressUploads = !optionItem.isChecked();
            settings.backupOnExit = !alertItem.isChecked();
            if (AppConfig.isCookieEnabled()) {
                if (settings.region != 'B') {
                    settings.cacheEnabled = !extraItem.isChecked();
                }
            }
            if (AppConfig.isSecureMode()) {
                settings.debugMode = featureItem.isChecked();
            }
            if (AppConfig.isOfflineMode()) {
                settings.allowRemote = !lockItem.isChecked();
            }
            if (settings.region == 'I' || settings.region == 'D') {
                settings.ignoreErrors = timeoutItem.isChecked();
                settings.trustAll = delayItem.isChecked();
            }
            controller.postEvent(new Event(5, settings));
        }
    }

    /***********************************************************************************************
     * INHERITED METHODS / OVERRIDDEN METHODS
     **********************************************************************************************/

    @Override
    protected String getTitleText() {
        return StringResources.getString(IntConstants.SETTINGS);
    }

    @Override
    protected String getHelpKey() {
        return session.isNmaMode() ?
                "settings_help_nma.htm" :
                "settings_help.htm";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 61 reloads settings into the same object and refreshes the boxes. super is
        // called for every code.
        if (requestCode == 61) {
            session.readConfigRecord(settings);
            populateViews();
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected int getDefaultViewId() {
        return R.id.DetailListViewRoot;
    }

    @Override
    protected void onSetupView(Object newViewModel) {
        super.onSetupView(newViewModel);
        // populateViews reads the rows created in buildGroups, so those rows must already exist.
        populateViews();
        RelativeLayout layout = (RelativeLayout) getLayoutInflater().inflate(R.layout.settings_button_row, null);
        View button = layout.findViewById(R.id.SaveButton);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Saving comes before closing, so the event is sent while the view is still open.
                saveSettings();
                handleBack();
            }
        });
        button = layout.findViewById(R.id.CancelButton);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handleBack();
            }
        });
        attachBottomLayout(layout);
    }

    @Override
    protected Vector<TableSection> buildGroups(Object newViewModel) {
        Vector<TableSection> sections = new Vector<>();
        // The view model is an Object[] whose element 0 is the ServerConfig.
        settings = (ServerConfig) ((Object[]) newViewModel)[0];

        // Rows are added conditionally. A row left out here stays null, so every other method
        // guards it with the same condition.
        TableSection section = new TableSection(StringResources.getString(StringKeys.SETTINGS_SECTION));
        if (settings.region != 'B') {
            keepLocalItem = new CheckboxRow(this, StringResources.getString(StringKeys.NOTIFY_ON_CHANGE_OPTION), !settings.notifyOnChange);
            section.rows.add(keepLocalItem);
        }

        uiItem = new CheckboxRow(this, StringResources.getString(StringKeys.ENCRYPTED_OPTION), !settings.encrypted);
        section.rows.add(uiItem);

        optionItem = new CheckboxRow(this, StringResources.getString(StringKeys.COMPRESS_UPLOADS_OPTION), !settings.compressUploads);
        section.rows.add(optionItem);

        alertItem = new CheckboxRow(this, StringResources.getString(StringKeys.BACKUP_ON_EXIT_OPTION), !settings.backupOnExit);
        section.rows.add(alertItem);

        if (AppConfig.isCookieEnabled()) {
            if (settings.region != 'B') {
                extraItem = new CheckboxRow(this, StringResources.getString(StringKeys.CACHE_OPTION), !settings.cacheEnabled);
                section.rows.add(extraItem);
            }
        }
        if (AppConfig.isSecureMode()) {
            featureItem = new CheckboxRow(this, StringResources.getString(StringKeys.DEBUG_MODE_OPTION), settings.debugMode);
            section.rows.add(featureItem);
        }
        if (AppConfig.isOfflineMode()) {
            lockItem = new CheckboxRow(this, StringResources.getString(StringKeys.ALLOW_REMOTE_OPTION), !settings.allowRemote);
            section.rows.add(lockItem);
        }
        if (settings.region == 'I' || settings.region == 'D') {
            timeoutItem = new CheckboxRow(this, StringResources.getString(StringKeys.IGNORE_ERRORS_OPTION), settings.ignoreErrors);
            section.rows.add(timeoutItem);
            delayItem = new CheckboxRow(this, StringResources.getString(StringKeys.TRUST_ALL_OPTION), settings.trustAll);
            section.rows.add(delayItem);
        }
        sections.add(section);

        return sections;
    }

}
