/*
 * Lists the session's keys in a RecyclerView whose adapter reports user actions back through
 * KeyActionListener, and turns those actions into controller events, dialogs and list updates. The
 * keys field holds the list the adapter shows, and filterKeys replaces it from session.getKeys on
 * every search-bar change. Deleting, renaming and switching all find their key by adapter position
 * in that current list. ItemTouchHelper with ItemMoveCallback handles drag reordering, which the
 * adapter starts through startDrag. Adding a key sets pendingRefresh so that onResume posts the
 * refresh event once when the user comes back.
 */
package com.brivono.fs.ekey.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivono.fs.ekey.application.AppFactory;
import com.brivono.fs.ekey.ui.drag.ItemMoveCallback;
import com.brivono.fs.ekey.ui.drag.OnStartDragListener;
import com.brivono.fs.traccess.ekey.R;
import app.diag.model.Event;
import app.diag.storage.KeyboxStore;
import app.diag.storage.PrefsStore;
import app.util.AndroidPlatform;

import java.util.ArrayList;

public class ManageKeysActivity extends BaseActivity implements OnStartDragListener {

    private Button editButton;
    private Button doneButton;
    private EditText searchBar;
    public ManagedKeysAdapter keyAdapter;
    private ItemTouchHelper itemTouchHelper;
    /**
     * Replaced wholesale by filterKeys, so each new list is handed to the adapter through setKeys
     * rather than edited in place.
     */
    private ArrayList<KeyInfo> keys = new ArrayList<>();

    /**
     * Count passed to keyAdapter.setKeyCount. It is set from keys.size() after setup and after load,
     * and lowered by one on each delete.
     */
    private int keyCount;

    /**
     * Set by addNewKey and consumed once by onResume, which posts event 65795 with true and then
     * clears it, so returning from the add flow refreshes a single time.
     */
    private boolean pendingRefresh;

    /**
     * Reruns filterKeys with the full text after each edit, including when addNewKey clears the
     * bar to an empty string.
     */
    private final TextWatcher searchWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {
            filterKeys(s.toString());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    /**
     * Length of the previous search term, so filterKeys toggles delete buttons only when the term
     * switches between empty and non-empty. It starts at 1 so the first empty filter, from
     * onLoadContent, counts as a switch: 1 > 0 with an empty term calls setShowDeleteButton(true).
     */
    private int lastSearchLength = 1;

    /***********************************************************************************************
     * CALLABLE METHODS
     **********************************************************************************************/

    private final KeyActionListener keyActionListener = new KeyActionListener() {
        // Posts event 73735 carrying the keys field's list object.
        @Override
        public void onKeysChanged() {
            controller.postEvent(new Event(73735, keys));
        }

        @Override
        public void onDeleteKey(int position) {
            deleteKey(position);
        }
        @Override
        public void onShowInfo() {
            showMessage();
        }
        @Override
        public void onSecondaryAction() {
            controller.postEvent(new Event(73737));
        }

        @Override
        public void onSelectKey(int position) {
            confirmSwitch(position);
        }

        @Override
        public void onEditNickname(int position) {
            editKey(position);
        }
    };

    /**
     * Callbacks handed to ManagedKeysAdapter in its constructor; the keyActionListener instance
     * forwards each one either to a method of this activity or straight to a controller event, and
     * every int argument is a position in the keys list.
     */
    public interface KeyActionListener {
        void onKeysChanged();
        void onDeleteKey(int position);
        void onShowInfo();
        void onSecondaryAction();
        void onSelectKey(int position);
        void onEditNickname(int position);
    }

    public ManageKeysActivity() {
    }

    /***********************************************************************************************
     * INHERITED METHODS / OVERRIDDEN METHODS
     **********************************************************************************************/

    @Override
    protected String getTitleText() {
        return StringResources.getString(StringKeys.MANAGE_KEYS);
    }

    @Override
    protected String getHelpKey() {
        return "switch_company_key_help.htm";
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the watcher added in onSetupView so the search bar no longer calls filterKeys
        // after the activity is destroyed.
        searchBar.removeTextChangedListener(searchWatcher);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // True only after addNewKey; clearing the flag after posting keeps later resumes from
        // repeating the refresh.
        if (pendingRefresh){
            controller.postEvent(new Event(65795, true));
            pendingRefresh = false;
        }
    }

    @Override
    protected void onSetupView(Object newViewModel) {
        setContentView(R.layout.manage_keys_view);
        editButton = findViewById(R.id.btnEdit);
        doneButton = findViewById(R.id.btnDone);

        Button newButton = findViewById(R.id.add_new_key_b);
        newButton.setText(StringResources.getString(IntConstants.ADD_KEY));

        // A null term loads the unfiltered list, the same value filterKeys passes for an empty
        // search.
        keys = session.getKeys(null);
        keyAdapter = new ManagedKeysAdapter(this, keys, keyActionListener);

        RecyclerView keysList = findViewById(R.id.recycler_view);
        keysList.setLayoutManager(new LinearLayoutManager(this));
        keysList.setAdapter(keyAdapter);

        keyCount = keys.size();
        keyAdapter.setKeyCount(keyCount);

        // ItemMoveCallback wraps the adapter so drag moves go to it; startDrag forwards the
        // adapter's drag requests to this helper.
        ItemMoveCallback callback = new ItemMoveCallback(keyAdapter);
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(keysList);

        hideKeyboard(null);

        searchBar = findViewById(R.id.keys_search_bar);
        // Registered only after keyAdapter exists, because every filterKeys call goes straight to
        // the adapter.
        searchBar.addTextChangedListener(searchWatcher);

        // Posts event 65795 without an argument; onResume and confirmSwitch post the same code
        // with true.
        controller.postEvent(new Event(65795));

        findViewById(R.id.keys_search_bar).setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                hideKeyboard(v);
            }
        });
    }

    @Override
    protected void onLoadContent() {
        super.onLoadContent();
        // Reloads the full list with an empty term. With lastSearchLength still at its initial 1,
        // this also enables delete buttons, and keyCount then follows the reloaded size.
        filterKeys("");
        keyCount = keys.size();
    }

    /***********************************************************************************************
     * CENTRAL BIND METHODS
     **********************************************************************************************/

    private void filterKeys(String searchTerm) {
        // Delete buttons are shown only while the term is empty, so deleteKey positions refer to
        // the unfiltered list. They are toggled only on the empty/non-empty transition: typing 'a'
        // then 'ab' hides them once, at 'a'.
        if (searchTerm.length() > 0 && lastSearchLength == 0){
            keyAdapter.setShowDeleteButton(false);
        }
        else if (searchTerm.length() == 0 && lastSearchLength > 0){
            keyAdapter.setShowDeleteButton(true);
        }
        lastSearchLength = searchTerm.length();

        // An empty term is sent as null, matching the initial load in onSetupView.
        String term = searchTerm.length() == 0 ? null : searchTerm;

        keys = session.getKeys(term);
        // The adapter gets the new list object and redraws every row, since the filtered rows may
        // differ arbitrarily from the previous ones.
        keyAdapter.setKeys(keys);
        keyAdapter.notifyDataSetChanged();
    }

    public void showMessage() {
        new AlertDialog.Builder(this)
                .setTitle(StringResources.getString(StringKeys.MANAGE_KEYS))
                .setMessage(StringResources.getString(StringKeys.MANAGE_KEYS_INFO))
                .setPositiveButton(StringResources.getString(IntConstants.OK), null)
                .show();
    }

    public void deleteKey(int position) {
        // The serial is read and posted with event 73734 before the entry is removed, because
        // after remove the position points at the next key or past the end.
        controller.postEvent(new Event(73734, keys.get(position).getSerialNumber()));
        keys.remove(position);
        keyAdapter.notifyDataSetChanged();
        // Pre-decrement passes the new count: with 3 keys, deleting one calls setKeyCount(2).
        keyAdapter.setKeyCount(--keyCount);
    }

    /**
     * Queued with runOnUiThread, so callers on any thread can use it; the dialog cannot be
     * cancelled, and its OK button only dismisses it.
     */
    public void showDuplicateError(final int position) {
        runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(ManageKeysActivity.this);
                builder.setTitle(StringResources.getString(StringKeys.MANAGE_KEYS))
                        .setMessage(StringResources.getString(IntConstants.NICKNAME_ALREADY_EXISTS))
                        .setPositiveButton(StringResources.getString(IntConstants.OK), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        });
    }

    public void editKey(final int position) {
        final KeyInfo key = keys.get(position);

        final EditText editText = new EditText(this);
        editText.setMaxLines(1);
        editText.setSingleLine();
        editText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        // Caps the input at 32 characters; the single-line settings keep the nickname on one line.
        editText.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(32)
        });
        editText.setText(key.getNickname());

        new AlertDialog.Builder(this)
                .setTitle(StringResources.getString(StringKeys.MANAGE_KEYS))
                .setMessage(StringResources.getString(StringKeys.NICKNAME_FOR_KEY) + " " + key.getSerialNumber())
                .setView(editText)
                .setPositiveButton(StringResources.getString(IntConstants.SAVE), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Surrounding spaces are trimmed before any comparison, so ' Van ' is
                        // stored as 'Van'.
                        String nickname = editText.getText().toString().trim();
                        // A name equal to the key's own nickname, ignoring case, skips the
                        // duplicate check, so recasing works: current 'van 2' with input 'Van 2'
                        // is posted and saved. Otherwise a name the session reports as taken shows
                        // the error dialog and changes nothing, and any other name is posted and
                        // saved the same way.
                        if (nickname.equalsIgnoreCase(key.getNickname())) {
                            // The event carries the serial and the new nickname as a two-element
                            // array; the local entry is updated too, so the row shows the name
                            // without a reload.
                            controller.postEvent(new Event(73733, new String[]{key.getSerialNumber(), nickname}));
                            keys.get(position).setNickname(nickname);
                            keyAdapter.notifyDataSetChanged();
                        } else if (
                                session.isNicknameTaken(nickname, null)
                        ) {
                            showDuplicateError(position);
                        } else {
                            controller.postEvent(new Event(73733, new String[]{key.getSerialNumber(), nickname}));
                            keys.get(position).setNickname(nickname);
                            keyAdapter.notifyDataSetChanged();
                        }
                    }
                })
                .setNegativeButton(StringResources.getString(IntConstants.CANCEL), null)
                .show();
    }

    public void confirmSwitch(final int position) {
        final KeyInfo key = keys.get(position);

        // The prompt shows the serial alone, or 'serial - nickname' when a nickname is set: serial
        // S1 with nickname Front gives 'S1 - Front'.
        String data = key.getSerialNumber();
        if (key.getNickname() != null && key.getNickname().length() > 0) {
            data += " - " + key.getNickname();
        }

        new AlertDialog.Builder(this)
                .setTitle(StringResources.getString(StringKeys.MANAGE_KEYS))
                .setMessage(StringResources.getString(StringKeys.SWITCH_KEY_CONFIRM) + "\n" + data)
                .setPositiveButton(StringResources.getString(IntConstants.YES), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Only on Yes, and in this order: the session is prepared and its cache
                        // cleared, the chosen serial is saved in preferences, and event 65795 with
                        // true is posted.
                        session.prepare();
                        session.clearCache();
                        PrefsStore.putString(getApplicationContext(), KeyboxStore.EKEY_SERIAL_MANAGE_KEYS_SCREEN_KEY, key.getSerialNumber());
                        controller.postEvent(new Event(65795, true));
                    }
                })
                .setNegativeButton(StringResources.getString(IntConstants.NO), null)
                .show();
    }

    @Override
    public void startDrag(RecyclerView.ViewHolder viewHolder) {
        // Called by the adapter through OnStartDragListener; itemTouchHelper exists only after
        // onSetupView.
        itemTouchHelper.startDrag(viewHolder);
    }

    /***********************************************************************************************
     * ON-CLICK METHODS FOR XML
     **********************************************************************************************/

    public void addNewKey(View v) {
        // When the network check fails, only the keyboard is hidden.
        if (AndroidPlatform.checkNetworkAndAlert(this, StringResources.getString(StringKeys.MANAGE_KEYS))){
            // Leaves selection mode first if it is active; the Done button is visible only in that
            // mode.
            if (doneButton.getVisibility()==View.VISIBLE) {
                doneClick(doneButton);
            }
            // Clearing the bar fires the watcher, which restores the full list and the delete
            // buttons before event 73732 is posted.
            searchBar.setText("");
            pendingRefresh = true;
            controller.postEvent(new Event(73732));
        }
        hideKeyboard(v);
    }

    /**
     * Keeps Edit and Done mutually exclusive: doneClick shows Edit and clears the adapter's
     * selection, while editClick shows Done and enters selection mode.
     */
    public void doneClick(View v) {
        editButton.setVisibility(View.VISIBLE);
        doneButton.setVisibility(View.GONE);
        keyAdapter.clearSelection();
        hideKeyboard(v);
    }

    public void editClick(View v) {
        editButton.setVisibility(View.GONE);
        doneButton.setVisibility(View.VISIBLE);
        keyAdapter.enterSelectionMode();
        hideKeyboard(v);
    }
}
