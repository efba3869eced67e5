/*
 * Keeps one inventory keybox for its detail screen as two records: the stored one taken from the
 * init data, and a working copy that edits change. onReady resets the copy from the stored record
 * and clears the edited flag and the message. setListingId and showMessage change the copy or the
 * message and refresh the screen.
 */
package com.brivono.fs.ekey.ui;

import app.ble.session.ProfileRecord;
import app.diag.model.Event;

import com.brivono.fs.ekey.application.AppComponents;

/**
 * The keybox snapshot (view 59): one stored keybox of the inventory, shown by
 * KeyboxSnapshotActivity. Edits go to a copy of the stored record until it is programmed.
 */
public class KeyboxSnapshotView extends ViewModel implements MessageView {

	public KeyboxSnapshotView(AppComponents components) {
		// 59 is this screen's view id.
		super(59,KeyboxSnapshotActivity.class,components);
	}

	/// Takes the stored record out of Object[]{int[], boolean[], ProfileRecord} and starts a fresh copy.
	public void beginInitView(Object initData) {
		// The other array elements are ignored. initData must be an array with a ProfileRecord at
		// index 2, or this line throws.
		stored = (ProfileRecord)((Object[])initData)[2];
		// Resetting first means the copy already matches the stored record when the superclass
		// posts its init event.
		onReady();
		super.beginInitView(initData);
	}

	/// Drops the edits and the message: the copy is the stored record again.
	public void onReady() {
		// The same record object is refilled each time, since the field is final, so a reference
		// obtained from getRecord stays current.
		record.copyFrom(stored);
		edited = false;
		message = null;
		refreshView();
	}

	public void showMessage(String body) {
		message = body;
		refreshView();
	}

	public void setListingId(String listingId) {
		record.title = listingId;
		edited = true;
		refreshView();
	}

	/// Done carries whether the copy holds edits.
	protected Event buildDoneCommand() {
		return new Event(67840,Boolean.valueOf(edited));
	}

	protected ProfileRecord getRecord() {
		return record;
	}

	protected String getMessage() {
		return message;
	}

	private final ProfileRecord record = new ProfileRecord();
	private ProfileRecord stored;
	private boolean edited;
	private String message;
}
