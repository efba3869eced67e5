package com.brivono.fs.ekey.ui;

import android.app.Activity;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import com.brivono.fs.traccess.ekey.R;

import java.util.Vector;

/**
 * A named field along with an EditText
 */
class EditTextRow extends DetailRow {

	private EditText input;
	private int inputType;
	private String hint;
	private String initialText;
	private boolean masked;
	private int maxLength;
	private int lineCount;
	private char[] allowedChars;
	private TextWatcher textWatcher;
	
	/**
	 * Create an editable text view
	 * @param context
	 * @param value
	 * @param maxLength
	 * @param digitsAllowed
	 * @param inputType
	 */
	public EditTextRow(Activity context, String value, int maxLength, String digitsAllowed, int inputType) {
		// Same as the masked variant with masking off.
		this(context, value, maxLength, digitsAllowed, inputType, false);
	}

	/**
	 * Create an editable text view
	 * @param context
	 * @param value
	 * @param maxLength
	 * @param digitsAllowed
	 * @param inputType
	 * @param numLines
	 */
	public EditTextRow(Activity context, String value, int maxLength, String digitsAllowed, int inputType, int numLines) {
		// lineCount is set after delegation; when it stays 0, populate keeps the layout's line
		// count.
		this(context, value, maxLength, digitsAllowed, inputType, false);
		this.lineCount = numLines;
	}
	
	/**
	 * Create an editable text view
	 * @param context
	 */
	public EditTextRow(Activity context, String value, int maxLength, String digitsAllowed, int inputType, boolean masked) {
		// Edit rows have no row click listener. Without a digits string, allowedChars stays null
		// and no character filter is added.
		super(context, R.layout.edit_single_line_text_row, null);
		this.initialText = value;
		this.maxLength = maxLength;
		this.inputType = inputType;
		this.masked = masked;
		this.hint = "";
		if (digitsAllowed != null) {
			allowedChars = digitsAllowed.toCharArray();
		}
	}

	@SuppressWarnings("unchecked")
	private InputFilter[] buildFilters(Vector results) {
		InputFilter[] filterList = null;
		if (results != null) {
			filterList = new InputFilter[results.size()];
			for (int mx = 0; mx < results.size(); mx++) {
				filterList[mx] = (InputFilter)results.elementAt(mx);
			}
		}
		return filterList;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.brivono.fs.ekey.ui.DetailRow#populate()
	 */
	@Override
	public void populate() {
		// get view handles
		input = (EditText)rowView.findViewById(R.id.EditText);
		// populate must run before getText or getInputView, which read input.
		input.setText(initialText);
		input.setHint(hint);
		// The watcher is attached only if setTextWatcher was called before populate.
		if (textWatcher != null) {
			input.addTextChangedListener(textWatcher);
		}
		if (lineCount > 0) {
			input.setLines(lineCount);
		}
		// -1 keeps the layout's input type.
		if (inputType != -1) {
			input.setInputType(inputType);
		}
		// Applied after setInputType, which can replace the transformation method.
		if (masked) {
			input.setTransformationMethod(new PasswordTransformationMethod());
		}
		Vector<InputFilter> filterMask = new Vector<InputFilter>();
		// A value of 0 or less sets no length limit.
		if (maxLength > 0) {
			InputFilter.LengthFilter lf = new InputFilter.LengthFilter(maxLength);
			filterMask.add(lf);
		}
		if (allowedChars != null) {
			// filter character input to the supplied range
			InputFilter df = new DigitsKeyListener() {
				@Override
				protected char[] getAcceptedChars() {
					return allowedChars;
				}
			};
			filterMask.add(df);
		}
		InputFilter[] filters = buildFilters(filterMask);
		// With no filters the layout's own filters are left in place.
		if (filters != null && filters.length > 0) {
			input.setFilters(filters);
		}
	}
	
	/**
	 * @return The value entered in this instance.
	 */
	public String getText() {
		// Returns "" when there is no editable text.
		return input.getEditableText() == null ? "" : input.getEditableText().toString();
	}
	
	/**
	 * @return The EditText row view.
	 */
	public EditText getInputView() {
		return input;
	}
	
	public void setTextWatcher(TextWatcher tw) {
		this.textWatcher = tw;
	}
}
