/*
 * Turns sync progress callbacks into text and widget state on the sync screen. Each progress
 * setter stores its value in a field and then rebuilds the progress text from all of those fields.
 * Fields set to -1 are left out of that text. initView must run before bindViews, because
 * bindViews uses the stored resultCode to build the header. setReport ends the run by switching
 * state to 1, which swaps the spinner for the done image and button.
 */
package com.brivono.fs.ekey.ui;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivono.fs.ekey.application.AppComponents;
import com.brivono.fs.traccess.ekey.R;

import app.sync.soap.SyncSummary;

/**
 * Controller of the SyncViewActivity
 */
public class SyncViewController extends ViewModel implements SyncCallback {

	private int resultCode;
	/**
	 * 0 while the sync is running, 1 once setReport has handled the summary; updateViews reads it
	 * to choose which widgets to show.
	 */
	private int state = 0;
	private int phase;
	private int detailType, detailValue;
	private int bytesDone, bytesTotal;
	private int partIndex, partCount;
	private String message;
	
	private TextView headerText;
	private TextView progressText;
	private ImageView doneImage;
	private ProgressBar progressSpinner;
	private Button doneButton;
	
    public SyncViewController(int viewId, AppComponents app) {
    	super(viewId, SyncViewActivity.class, app);
    }

	/**
	 * The header and progress text are always shown; the spinner shows only in state 0, and the
	 * done button and image only in state 1.
	 */
	private void updateViews() {
		setViewVisibility(headerText, true);
		setViewVisibility(progressText, true);
		setViewVisibility(progressSpinner, state == 0);
		setViewVisibility(doneButton, state == 1);
		setViewVisibility(doneImage, state == 1);
	}
		
	private void updateVerboseOutput() {
		try {
			String text = null;
			// In phase 5 the text is the message plus the transfer-mode label, with the part count
			// added when both part fields are set; for example partIndex 2 and partCount 5 append
			// " (2 / 5)".
			if (phase == 5) {
				StringBuffer sb = new StringBuffer();
				sb.append(StringResources.getTransferModeLabel(detailValue));
				if (partIndex != -1 && partCount != -1) {
					sb.append(" (");
					sb.append(String.valueOf(partIndex));
					sb.append(" / ");
					sb.append(String.valueOf(partCount));
					sb.append(")");
				}
				text = new StringBuffer().append(message).append('\n').append(sb.toString()).toString();
			} else {
				String modeText;
				// Byte progress replaces the mode label only when detailType is 3 and both byte
				// counts are set; otherwise the mode label is used.
				if (detailType == 3
						&& bytesDone != -1 && bytesTotal != -1) {
					modeText = StringResources.formatByteProgress(bytesDone, bytesTotal);
				} else {
					modeText = StringResources.getModeLabel(detailType);
				}
				text = new StringBuffer().append(StringResources.getSyncStatusLabel(phase)).append('\n').append(modeText).toString();
			}
			setViewText(progressText, text);
		} catch (Exception ex) {
			logger.error("updateVerboseOutput", "", ex);
		}
	}
    
    @Override
    public void setStage(final int value) {
    	phase = value;
    	// A new stage resets the detail type to 7 and clears the byte, part and transfer fields,
    	// so progress from the previous stage is not shown.
    	detailType = 7;
    	bytesDone = bytesTotal = -1;
    	partIndex = partCount = -1;
    	detailValue = -1;
    	updateVerboseOutput();
    }

    @Override
    public void setSubState(final int value) {
    	detailType = value;
    	updateVerboseOutput();
    }

    @Override
    public void setTransferMode(final int value) {
    	detailValue = value;
    	updateVerboseOutput();
    }
    
    @Override
    public void setLabel(final String text) {
    	// setLabel, setNote and setTitle all store the text in the same message field and clear
    	// the same progress fields.
    	message = text;
    	bytesDone = bytesTotal = -1;
    	partIndex = partCount = -1;
    	detailValue = -1;
    	updateVerboseOutput();
    }
    
    @Override
    public void setNote(final String text) {
    	message = text;
    	bytesDone = bytesTotal = -1;
    	partIndex = partCount = -1;
    	detailValue = -1;
    	updateVerboseOutput();
    }
    
    @Override
    public void setTitle(final String text) {
    	message = text;
    	bytesDone = bytesTotal = -1;
    	partIndex = partCount = -1;
    	detailValue = -1;
    	updateVerboseOutput();
    }
    
    @Override
    public void setByteProgress(final long cur, final long max) {
    	// The cast to int truncates any value outside the int range.
    	bytesDone = (int)cur;
    	bytesTotal = (int)max;
    	updateVerboseOutput();
    }
    
    @Override
    public void setReport(SyncSummary stats) {
		try {
			StringBuffer serverInfo = new StringBuffer();
			StringBuffer deviceInfo = new StringBuffer();
			StringResources.appendExitResult(stats, serverInfo, deviceInfo);
			int code = stats.exitCode;
			boolean ok = (code == 0);
			// state is set before updateViews so the spinner is hidden and the done widgets
			// appear; an exitCode of 0 selects the ok image, and any other code selects the error
			// image.
			state = 1;
			setViewText(progressText, serverInfo.toString());
			setViewImage(doneImage, ok ? R.drawable.ok : R.drawable.error);
			updateViews();
		} catch (Exception ex) {
			logger.error("done", "", ex);
		}
	}
    
    @Override
    public void setPartProgress(int cur, final int max) {
    	partIndex = cur;
    	partCount = max;
    	updateVerboseOutput();
    }

    @Override
    public void initView(final Object data) {
    	state = 0;
    	bytesDone = bytesTotal = -1;
    	// data must be an Integer, or the cast throws.
    	resultCode = ((Integer)data).intValue();
    }
    
	public void bindViews() {
		// Any failure while looking up views is swallowed, and the remaining view fields stay
		// unset.
		try {
			headerText = (TextView)activity.findViewById(R.id.HeaderText);
			progressText = (TextView)activity.findViewById(R.id.ProgressText);
			doneImage = (ImageView)activity.findViewById(R.id.DoneImage);
			progressSpinner = (ProgressBar)activity.findViewById(R.id.ProgressSpinner);
			doneButton = (Button)activity.findViewById(R.id.DoneButton);
			headerText.setText(StringResources.getUnknownLabel(resultCode));
			progressText.setText(StringResources.getString(IntConstants.SYNC_IN_PROGRESS));
			updateViews();
		} catch (Exception ex) {
		}
	}
}
