/*
 * Edits a ServerConfig through checkbox rows and posts it back when something changed. buildGroups
 * takes the config from element 0 of the view model array and creates rows only for the options
 * that apply, based on settings.region and the AppConfig cookie, secure and offline flags.
 * populateViews, hasChanges and saveSettings test the same conditions, so they touch only rows
 * that exist. Save writes the boxes into the config, posts event 5 if hasChanges finds a
 * difference and goes back, while Cancel goes back without writing. A result with request code 61
 * rereads the config and refreshes the boxes.
 */
package com.brivono.fs.ekey.ui;

import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;

import com.brivono.fs.traccess.ekey.R;
import com.brivono.fs.ekey.application.AppConfig;
import app.diag.model.Event;
import app.diag.model.ServerConfig;

import java.util.Vector;

public class SettingsViewActivity extends DetailListActivity {

    /**
     * Most boxes are inverted: checked means the setting is false. debugModeItem,
     * ignoreErrorsItem and trustAllItem mirror their setting directly.
     */
    private CheckboxRow notifyOnChangeItem;
    private CheckboxRow encryptedItem;
    private CheckboxRow compressUploadsItem;
    private CheckboxRow backupOnExitItem;
    private CheckboxRow cacheItem;

    private CheckboxRow debugModeItem;
    private CheckboxRow allowRemoteItem;
    private CheckboxRow ignoreErrorsItem;
    private CheckboxRow trustAllItem;

    private ServerConfig settings;

    /***********************************************************************************************
     * CALLABLE METHODS
     **********************************************************************************************/

    protected boolean hasChanges() {
        // Returns false only when every visible box matches its setting. Each condition that is
        // not met returns true. Region 'B' skips the notifyOnChangeItem test because that row is not
        // built. Example: region 'B', all flags off and all boxes matching gives false.
        if ((settings.region == 'B' || settings.notifyOnChange == !notifyOnChangeItem.isChecked())
                && settings.compressUploads == !compressUploadsItem.isChecked()
                && settings.backupOnExit == !backupOnExitItem.isChecked()
                && settings.encrypted == !encryptedItem.isChecked()) {
            if (AppConfig.isCookieEnabled()) {
                // cacheItem exists only for non-'B' regions with cookies enabled, matching
                // buildGroups.
                if (settings.region != 'B' && settings.cacheEnabled != !cacheItem.isChecked()) {
                    return true;
                }
            }
            // debugModeItem is compared directly; allowRemoteItem is compared inverted.
            if ((!AppConfig.isSecureMode() || settings.debugMode == debugModeItem.isChecked())
                    && (!AppConfig.isOfflineMode() || settings.allowRemote == !allowRemoteItem.isChecked())) {
                char region = settings.region;
                // Only regions 'I' and 'D' compare ignoreErrorsItem and trustAllItem. Other regions
                // reaching here report no change.
                return (region == 'I' || region == 'D')
                        && (settings.ignoreErrors != ignoreErrorsItem.isChecked()
                        || settings.trustAll != trustAllItem.isChecked());
            }
            // Reached when the debug-mode box (secure mode) or the allow-remote box (offline mode)
            // differs from its setting.
            return true;
        }
        // Reached when any always-built box, or the notify box outside region 'B', differs from
        // its setting.
        return true;
    }

    /**
     * Needs the rows created by buildGroups; each guard matches the one that built the row.
     * Inverted boxes get the negated flag, so encrypted true shows unchecked.
     */
    protected void populateViews() {
        if (settings.region != 'B') {
            notifyOnChangeItem.setChecked(!settings.notifyOnChange);
        }
        encryptedItem.setChecked(!settings.encrypted);
        compressUploadsItem.setChecked(!settings.compressUploads);
        backupOnExitItem.setChecked(!settings.backupOnExit);
        if (AppConfig.isCookieEnabled()) {
            if (settings.region != 'B') {
                cacheItem.setChecked(!settings.cacheEnabled);
            }
        }
        if (AppConfig.isSecureMode()) {
            debugModeItem.setChecked(settings.debugMode);
        }
        if (AppConfig.isOfflineMode()) {
            allowRemoteItem.setChecked(!settings.allowRemote);
        }
        if (settings.region == 'I' || settings.region == 'D') {
            ignoreErrorsItem.setChecked(settings.ignoreErrors);
            trustAllItem.setChecked(settings.trustAll);
        }
    }

    protected void saveSettings() {
        // Nothing is written or posted when hasChanges is false, so the config object stays as it
        // was. Inverted boxes are negated back, so a checked box stores false.
        if (hasChanges()) {
            if (settings.region != 'B') {
                settings.notifyOnChange = !notifyOnChangeItem.isChecked();
            }
            settings.encrypted = !encryptedItem.isChecked();
            settings.compressUploads = !compressUploadsItem.isChecked();
            settings.backupOnExit = !backupOnExitItem.isChecked();
            if (AppConfig.isCookieEnabled()) {
                if (settings.region != 'B') {
                    settings.cacheEnabled = !cacheItem.isChecked();
                }
            }
            if (AppConfig.isSecureMode()) {
                settings.debugMode = debugModeItem.isChecked();
            }
            if (AppConfig.isOfflineMode()) {
                settings.allowRemote = !allowRemoteItem.isChecked();
            }
            if (settings.region == 'I' || settings.region == 'D') {
                settings.ignoreErrors = ignoreErrorsItem.isChecked();
                settings.trustAll = trustAllItem.isChecked();
            }
            // Posts the same ServerConfig object that was edited in place.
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
        // After request 61, the config is reread from the session into the same object and the
        // boxes are redrawn, before the base class handles the result.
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
        populateViews();
        // The Save/Cancel row is inflated without a parent and handed to attachBottomLayout below
        // the list.
        RelativeLayout layout = (RelativeLayout) getLayoutInflater().inflate(R.layout.settings_button_row, null);
        View button = layout.findViewById(R.id.SaveButton);
        // saveSettings runs before handleBack, so any change is posted before the screen is left.
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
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
        // This is where the settings field is first set, so the other methods depend on this
        // having run. Example: region 'D' with cookies on and secure and offline modes off builds
        // notify, encrypted, compress, backup, cache, ignore-errors and trust-all rows.
        settings = (ServerConfig) ((Object[]) newViewModel)[0];

        TableSection section = new TableSection(StringResources.getString(StringKeys.SETTINGS_SECTION));
        // Region 'B' gets no notify row, so notifyOnChangeItem is not created for it.
        if (settings.region != 'B') {
            notifyOnChangeItem = new CheckboxRow(this, StringResources.getString(StringKeys.NOTIFY_ON_CHANGE_OPTION), !settings.notifyOnChange);
            section.rows.add(notifyOnChangeItem);
        }

        encryptedItem = new CheckboxRow(this, StringResources.getString(StringKeys.ENCRYPTED_OPTION), !settings.encrypted);
        section.rows.add(encryptedItem);

        compressUploadsItem = new CheckboxRow(this, StringResources.getString(StringKeys.COMPRESS_UPLOADS_OPTION), !settings.compressUploads);
        section.rows.add(compressUploadsItem);

        backupOnExitItem = new CheckboxRow(this, StringResources.getString(StringKeys.BACKUP_ON_EXIT_OPTION), !settings.backupOnExit);
        section.rows.add(backupOnExitItem);

        if (AppConfig.isCookieEnabled()) {
            if (settings.region != 'B') {
                cacheItem = new CheckboxRow(this, StringResources.getString(StringKeys.CACHE_OPTION), !settings.cacheEnabled);
                section.rows.add(cacheItem);
            }
        }
        if (AppConfig.isSecureMode()) {
            debugModeItem = new CheckboxRow(this, StringResources.getString(StringKeys.DEBUG_MODE_OPTION), settings.debugMode);
            section.rows.add(debugModeItem);
        }
        if (AppConfig.isOfflineMode()) {
            allowRemoteItem = new CheckboxRow(this, StringResources.getString(StringKeys.ALLOW_REMOTE_OPTION), !settings.allowRemote);
            section.rows.add(allowRemoteItem);
        }
        if (settings.region == 'I' || settings.region == 'D') {
            ignoreErrorsItem = new CheckboxRow(this, StringResources.getString(StringKeys.IGNORE_ERRORS_OPTION), settings.ignoreErrors);
            section.rows.add(ignoreErrorsItem);
            trustAllItem = new CheckboxRow(this, StringResources.getString(StringKeys.TRUST_ALL_OPTION), settings.trustAll);
            section.rows.add(trustAllItem);
        }
        sections.add(section);

        return sections;
    }

}
