/*
 * Edits the sync server host stored in the session's config record. onSetupView loads the record
 * and fills the edit box with the stored host. Unless HTTPS is configured, it also offers a
 * spinner of SyncHelper's known servers that copies the chosen entry into the box. OK saves a
 * non-blank host back through session.writeConfig, while Cancel skips the write. Both buttons hide
 * the keyboard and post the same controller event to leave the view.
 */
package com.brivono.fs.ekey.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.diag.model.Event;
import app.diag.model.ServerConfig;
import app.diag.model.SyncHelper;

import com.brivono.fs.traccess.ekey.R;

public class EditSyncDnsViewActivity extends BaseActivity {
    
    private EditText dnsEditBox;

    @Override
    protected String getHelpKey() {
        return null;
    }

    @Override
    protected ViewModel getCurrentView() {
        return (ViewModel) app.getEditSyncDnsView();
    }

    @Override
    protected String getTitleText() {
        ServerConfig config = new ServerConfig();
        session.readConfigRecord(config);
        return StringResources.getString(IntConstants.SYNC_DNS_TITLE);
    }

    @Override
    protected void onSetupView(Object argument) {
        setContentView(R.layout.edit_sync_dns_view);

        ServerConfig config = new ServerConfig();
        session.readConfigRecord(config);
        
        dnsEditBox = (EditText)findViewById(R.id.SyncDnsEditBox);
        dnsEditBox.setText(config.serverHost);

        int index = SyncHelper.indexOfServer(config.serverHost);
        logger.debug("initView", "DNS Index: " + String.valueOf(index));

        Spinner spinner = (Spinner)findViewById(R.id.SyncDnsEnvironmentPicker);
        final Button cancel = (Button)findViewById(R.id.EditSyncDnsCancelButton);
        final Button ok = (Button)findViewById(R.id.EditSyncDnsOKButton);
        
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(dnsEditBox);
                controller.postEvent(new Event(65543));
            }
        });

        final EditSyncDnsViewActivity context = this;
        
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A blank box shows the DNS_BLANK_ERROR toast and keeps the view open, with
                // nothing written.
                if (dnsEditBox.getText().length() <= 0) {
                    String text = StringResources.getString(IntConstants.DNS_BLANK_ERROR);
                    Toast.makeText(context, text, Toast.LENGTH_LONG).show();
                } else {
                    // Reads the record again just before writing, so only serverHost changes and
                    // every other field is written back as currently stored.
                    ServerConfig config = new ServerConfig();
                    session.readConfigRecord(config);
                    config.serverHost = dnsEditBox.getText().toString();
                    session.writeConfig(config);
                    hideKeyboard(dnsEditBox);
                    controller.postEvent(new Event(65543));
                }
            }
        });
        
        // With HTTPS on, the label text changes, Cancel and the spinner are hidden, and OK gets
        // the plain OK caption. Typing then becomes the only way to change the host, and OK the
        // only way out.
        if (config.useHttps) {
            ((TextView)findViewById(R.id.SyncDnsLabel)).setText(StringResources.getString(IntConstants.SYNC_DNS_LABEL));
            cancel.setVisibility(View.GONE);
            spinner.setVisibility(View.GONE);
            ok.setText(StringResources.getString(IntConstants.OK));
        }
        
        if (!config.useHttps) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, SyncHelper.knownServers);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                // When the stored host is not among the known servers (index below 0), the first
                // selection callback is ignored. This stops the spinner's initial item from
                // overwriting a custom host, while later picks are still copied into the box.
                boolean armed = index >= 0;
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    if (armed) {
                        int pos = arg0.getSelectedItemPosition();
                        // Skips any position outside knownServers, such as -1 when nothing is
                        // selected.
                        if (pos >= 0 && pos < SyncHelper.knownServers.length) {
                            logger.debug("onItemSelected", "Changing to Pod 1 url at index " + pos);
                            dnsEditBox.setText(SyncHelper.knownServers[pos]);
                        }
                    } else {
                        armed = true;
                    }
                }
    
                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                    dnsEditBox.setText("");                
                }
            });
            // Preselects the entry matching the stored host, when one was found.
            spinner.setSelection(index);
        }

        logger.debug("initView", "KeyConfig.dns: " + config.serverHost);
        dnsEditBox.setText(config.serverHost);
    }

}
