/*
 * Drives a RecyclerView list of keys that switches between a browse mode and a selection mode with
 * drag handles, per-row delete buttons and a delete confirmation. One listener serves every row's
 * buttons. It updates the keys' confirm flags and either redraws the list or passes the action to
 * the KeyActionListener. The caller owns the key list, and drags reorder it in place. setKeyCount
 * must be kept current, because a count of one changes what the delete and confirm buttons do.
 */
package com.brivono.fs.ekey.ui;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivono.fs.ekey.ui.touch.DragStartListener;
import com.brivono.fs.ekey.ui.touch.HighlightableViewHolder;
import com.brivono.fs.ekey.ui.touch.ItemTouchAdapter;
import com.brivono.fs.traccess.ekey.R;

import java.util.ArrayList;
import java.util.Collections;

public class ManagedKeysAdapter extends RecyclerView.Adapter<ManagedKeysAdapter.KeyViewHolder> implements ItemTouchAdapter {
 
  private final DragStartListener listener;
  public ArrayList<KeyInfo> keys;
  private boolean showDeleteButton = true;
  private ManageKeysActivity.KeyActionListener callback;
  /**
   * Index of the row whose delete is waiting for confirmation, or -1 when there is none. Only
   * clearSelection reads it.
   */
  private int selectedPosition = -1;
  /**
   * When false, rows hide every edit control and taps select keys. When true, taps edit nicknames
   * or cancel a pending delete.
   */
  private boolean selectionMode;
  /**
   * Set by setKeyCount, not taken from keys.size(). A value of 1 lets any key start a delete and
   * turns confirm into the secondary action.
   */
  private int keyCount = 0;

  public ManagedKeysAdapter(DragStartListener listener, ArrayList<KeyInfo> keys,
      ManageKeysActivity.KeyActionListener callback) {
    this.listener = listener;
    this.keys = keys;
    this.callback = callback;
  }

  /**
   * The pending key's confirm flag is reset before the index is dropped. Every key's flag is
   * reset, since drags and searches move the pending key away from the stored index.
   */
  public void clearSelection() {
    if (selectedPosition != -1) {
      for (KeyInfo selectedKey : keys) {
        selectedKey.setConfirmingDelete(false);
      }
    }
    selectedPosition = -1;
    selectionMode = false;
    notifyDataSetChanged();
  }

  /**
   * Only changes the mode. Confirm flags and selectedPosition stay until clearSelection.
   */
  public void enterSelectionMode() {
    selectionMode = true;
    notifyDataSetChanged();
  }

  /**
   * The flag only decides whether the drag handle shows in selection mode. Delete buttons follow
   * selectionMode alone.
   */
  public void setShowDeleteButton(boolean showDeleteButton) {
    this.showDeleteButton = showDeleteButton;
    notifyDataSetChanged();
  }
  
  /**
   * Finds one row's views once, wires its three buttons to the shared click listener and its
   * handle to the drag touch listener, and sets the row background for highlighting.
   */
  public class KeyViewHolder extends RecyclerView.ViewHolder implements HighlightableViewHolder {

    final TextView orgName;
    final TextView serialNumber;
    final TextView nickName;
    final ImageView handle;
    final ImageButton deleteButton;
    final RelativeLayout rowContent;
    final Button deleteConfirm;

    /**
     * Shared by the delete button, the row body and the confirm button. The view id picks the
     * branch, and any other id is ignored.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        int position = getAdapterPosition();
        // A row being removed or rebound has no position; a tap on it is dropped.
        if (position == RecyclerView.NO_POSITION) {
          return;
        }
        KeyInfo key = keys.get(position);
        switch (v.getId()) {
          case R.id.btn_delete:
            // Only state 0 keys, or the only key, may start a delete. Other keys show
            // info instead.
            if (key.getState() == 0 || keyCount == 1) {
              // only one key at a time waits for confirmation
              for (KeyInfo other : keys) {
                other.setConfirmingDelete(false);
              }
              selectedPosition = position;
              key.setConfirmingDelete(true);
            } else {
              callback.onShowInfo();
              return;
            }
            break;
          case R.id.delete_confirm:
            // For the only key, confirming refreshes the keys instead of deleting.
            if (keyCount == 1) {
              callback.onSecondaryAction();
              return;
            } else {
              selectedPosition = -1;
              callback.onDeleteKey(position);
            }
            break;
          case R.id.rowContent:
            // Outside selection mode, a tap asks to switch to the key unless the key is in
            // state 1.
            if (!selectionMode) {
              if (key.getState() != 1) {
                callback.onSelectKey(position);
              }
              return;
            } else if (!key.isConfirmingDelete()) {
              callback.onEditNickname(position);
              return;
            } else {
              // Tapping a row that is waiting for confirmation cancels that delete, and the redraw
              // below brings its delete button back.
              selectedPosition = -1;
              key.setConfirmingDelete(false);
            }
            break;
          default:
            return;
        }
        // Branches that pass the action to the callback return early and skip this full redraw.
        notifyDataSetChanged();
      }
    };

    /**
     * Pressing the handle starts a drag at once, using the holder that onBindViewHolder stored in
     * the handle's tag. Returning false lets the touch keep flowing to other handlers.
     */
    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
          listener.startDrag((RecyclerView.ViewHolder) v.getTag());
        }
        return false;
      }
    };

    public KeyViewHolder(View itemView) {
      super(itemView);

      orgName = (TextView) itemView.findViewById(R.id.key_org_name);
      serialNumber = (TextView) itemView.findViewById(R.id.key_serial_number);
      nickName = (TextView) itemView.findViewById(R.id.key_nick_name);

      handle = (ImageView) itemView.findViewById(R.id.handle);
      deleteButton = (ImageButton) itemView.findViewById(R.id.btn_delete);
      rowContent = (RelativeLayout) itemView.findViewById(R.id.rowContent);
      deleteConfirm = (Button) itemView.findViewById(R.id.delete_confirm);

      deleteButton.setOnClickListener(clickListener);
      rowContent.setOnClickListener(clickListener);
      deleteConfirm.setOnClickListener(clickListener);
      handle.setOnTouchListener(touchListener);
    }
    
    @Override
    public void highlight() {
      itemView.setBackgroundColor(Color.LTGRAY);
    }

    @Override
    public void unhighlight() {
      itemView.setBackgroundColor(Color.TRANSPARENT);
    }
  }

  @Override
  public KeyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View v = null;
    try {
      v = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.managed_key_item, null, false);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return new KeyViewHolder(v);
  }

  @Override
  public void onBindViewHolder(KeyViewHolder holder, int position) {
    KeyInfo key = keys.get(position);
    holder.orgName.setText(key.getName());
    holder.serialNumber.setText(key.getSerialNumber());
    holder.nickName.setText(key.getNickname());
    // Keys in state 1 get the selected background. The same state also blocks tap-to-select in
    // browse mode.
    holder.rowContent.setBackgroundResource((key.getState() == 1) ? R.drawable.roundcorner_selected : R.drawable.roundcorner);
    // In selection mode, a key confirming its delete shows the confirm button in place of the
    // delete button, and other keys show the delete button. The handle follows showDeleteButton.
    if (selectionMode) {
      holder.handle.setVisibility((showDeleteButton) ? View.VISIBLE : View.GONE);
      holder.deleteButton.setVisibility(View.VISIBLE);
      if (key.isConfirmingDelete()) {
        holder.deleteConfirm.setVisibility(View.VISIBLE);
        holder.deleteButton.setVisibility(View.GONE);
      } else {
        holder.deleteConfirm.setVisibility(View.GONE);
      }
    } else {
      holder.deleteButton.setVisibility(View.GONE);
      holder.handle.setVisibility(View.GONE);
      holder.deleteConfirm.setVisibility(View.GONE);
    }
    // Reset on each bind because holders are reused for other positions, and the touch listener
    // reads the holder back from this tag.
    holder.handle.setTag(holder);
  }

  @Override
  public int getItemCount() {
    // Counts the list itself, which can differ from keyCount.
    return keys.size();
  }

  /**
   * The key count and key setters do not redraw, so the caller must notify after using them.
   */
  public void setKeyCount(int count) {
    keyCount = count;
  }

  public void setKeys(ArrayList<KeyInfo> keys) {
    this.keys = keys;
  }

  @Override
  public void onItemDismiss(int position) {
    // Removes the entry without telling the callback, then redraws every row.
    keys.remove(position);
    notifyDataSetChanged();
  }

  @Override
  public boolean onItemMove(int fromPosition, int toPosition) {
    // Swapping the two entries keeps the backing list in the order shown. The callback is told of
    // the new order, and returning true accepts the move.
    Collections.swap(keys, fromPosition, toPosition);
    notifyItemMoved(fromPosition, toPosition);
    callback.onKeysChanged();
    return true;
  }
}
