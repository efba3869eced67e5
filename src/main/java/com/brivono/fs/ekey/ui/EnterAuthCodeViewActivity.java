/*
 * Collects a six-field authorization code, entered by the on-screen keypad or the fields' key
 * listeners, and checks it after every text change. onSetupView stores the launch arguments, binds
 * each field to this activity as TextWatcher, and wires the keypad buttons to pressKey, which
 * edits whichever field has focus. Each text change may move focus onward, then joins all six
 * fields through getAuthCode and tries CodeToken.parse. A non-null result shows the ok image and
 * posts event 66304 with the code; otherwise the error image is shown. Whether launch arguments
 * were non-null decides both the extra "fromManageKeys" element and the back event.
 */
package com.brivono.fs.ekey.ui;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.diag.model.CodeToken;
import app.diag.model.Event;

import com.brivono.fs.traccess.ekey.R;

public class EnterAuthCodeViewActivity extends BaseActivity implements TextWatcher {
	private Object launchArgs;

	TextView authDigit1;
	TextView authDigit2;
	TextView authDigit3;
	TextView authDigit4;
	TextView authDigit5;
	TextView authDigit6;
	
	TextView keyButton;

	/**
	 * Looks each field up by id on every call instead of using the cached fields, and joins their
	 * texts in order auth1 to auth6; for example "1","2","3","4","5","6" gives "123456", and empty
	 * fields add nothing.
	 */
	private final String getAuthCode() {
		StringBuffer buf = new StringBuffer();
		buf.append(((EditText) findViewById(R.id.auth1)).getText());
		buf.append(((EditText) findViewById(R.id.auth2)).getText());
		buf.append(((EditText) findViewById(R.id.auth3)).getText());
		buf.append(((EditText) findViewById(R.id.auth4)).getText());
		buf.append(((EditText) findViewById(R.id.auth5)).getText());
		buf.append(((EditText) findViewById(R.id.auth6)).getText());
		return buf.toString();
	}

	/**
	 * Left empty; of the TextWatcher callbacks only onTextChanged does work.
	 */
	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	/**
	 * No launch arguments gives event 66305; with arguments, back posts event 65536 carrying the
	 * current view.
	 */
	@Override
	protected Event getBackAction() {
		if (launchArgs == null)
			return new Event(66305);
		else
			return new Event(65536, getCurrentView());
	}

	@Override
	protected String getHelpKey() {
		return null;
	}

	@Override
	protected String getTitleText() {
		return StringResources.getString(IntConstants.AUTHORIZATION_CODE);
	}

	// Digits are appended to the focused field; -1 clears it.
	private final void pressKey(int number) {
		// Keypad input goes to the view that currently holds focus, which the touch listeners set
		// to the field last touched; with no focused view the press is dropped.
		EditText field = (EditText) getCurrentFocus();
		if (field != null) {
			// Digits are appended, -1 empties the field, and any other negative value changes
			// nothing.
			if (number >= 0)
				field.append(String.valueOf(number));
			else if (number == -1)
				field.setText("");
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// One watcher serves all six fields, so the switch finds the edited field from the focused
		// view rather than from the s argument.
		final View view = getCurrentFocus();
		if (view != null) {
			// auth6 has no case, so focus stays on the last field.
			switch (view.getId()) {
			case R.id.auth1:
				if (s.length() == 5)
					authDigit2.requestFocus();
				break;
			case R.id.auth2:
				if (s.length() == 5)
					authDigit3.requestFocus();
				break;
			case R.id.auth3:
				if (s.length() == 5)
					authDigit4.requestFocus();
				break;
			case R.id.auth4:
				if (s.length() == 5)
					authDigit5.requestFocus();
				break;
			case R.id.auth5:
				if (s.length() == 5)
					authDigit6.requestFocus();
				break;
			}
			// Runs after every change in any field, so each change that still parses posts another
			// 66304 event.
			if (CodeToken.parse(getAuthCode()) != null) {
				ImageView keyExpiredImage = (ImageView)findViewById(R.id.KeyExpiredImage);
				keyExpiredImage.setImageResource(R.drawable.ok);
				// The second array element is added only when the screen was launched with
				// non-null arguments, the same test getBackAction uses.
				if (launchArgs == null) {
					controller.postEvent(new Event(66304, new String[]{getAuthCode()}));
				} else {
					controller.postEvent(new Event(66304, new String[]{getAuthCode(), "fromManageKeys"}));
				}
			} else {
				((ImageView)findViewById(R.id.KeyExpiredImage)).setImageResource(R.drawable.error);
			}
		}
	}

	@Override
	protected void onSetupView(Object args) {
		// Stored first because getBackAction and onTextChanged branch on whether it is null.
		launchArgs = args;

		// The layout must be set before the findViewById lookups below can find the fields.
		setContentView(R.layout.enter_auth_code_view);

		authDigit1 = (TextView) findViewById(R.id.auth1);
		authDigit2 = (TextView) findViewById(R.id.auth2);
		authDigit3 = (TextView) findViewById(R.id.auth3);
		authDigit4 = (TextView) findViewById(R.id.auth4);
		authDigit5 = (TextView) findViewById(R.id.auth5);
		authDigit6 = (TextView) findViewById(R.id.auth6);

		authDigit1.addTextChangedListener(this);
		authDigit1.setKeyListener(new AuthCodeKeyListener());
		// The listener returns true, consuming the touch so the default text-field touch handling
		// does not run; the only effect is moving focus to this field.
		authDigit1.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent e) {
				authDigit1.requestFocus();
				return true;
			}
		});
		authDigit2.addTextChangedListener(this);
		authDigit2.setKeyListener(new AuthCodeKeyListener());
		authDigit2.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent e) {
				authDigit2.requestFocus();
				return true;
			}
		});
		authDigit3.addTextChangedListener(this);
		authDigit3.setKeyListener(new AuthCodeKeyListener());
		authDigit3.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent e) {
				authDigit3.requestFocus();
				return true;
			}
		});
		authDigit4.addTextChangedListener(this);
		authDigit4.setKeyListener(new AuthCodeKeyListener());
		authDigit4.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent e) {
				authDigit4.requestFocus();
				return true;
			}
		});
		authDigit5.addTextChangedListener(this);
		authDigit5.setKeyListener(new AuthCodeKeyListener());
		authDigit5.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent e) {
				authDigit5.requestFocus();
				return true;
			}

		});
		authDigit6.addTextChangedListener(this);
		authDigit6.setKeyListener(new AuthCodeKeyListener());
		authDigit6.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent e) {
				authDigit6.requestFocus();
				return true;
			}

		});
		
		// The prompt is formatted with an empty argument.
		setTitleText(R.id.authcodeLabel, StringResources.formatMessage(IntConstants.AUTHORIZE_ENTER_AUTH_CODE_PROMPT, ""));
		setTitleText(R.id.title, StringResources.getString(IntConstants.AUTHORIZE_ENTER_AUTH_CODE_HEADER));
		PackageManager manager = this.getPackageManager();
		PackageInfo info;
		// If the own package cannot be found, the stack trace is printed and the version label is
		// left unset.
		try {
			info = manager.getPackageInfo(this.getPackageName(), 0);
			setTitleText(R.id.authcodeVersion, StringResources.getString(IntConstants.VERSION) + " " + info.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// keyButton is reused for each keypad view, so after setup the field holds only the last
		// one assigned, the Clear key.
		keyButton = (TextView)findViewById(R.id.KeyNumber0);
		keyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pressKey(0);
			}
		});
		keyButton.setOnTouchListener(new TouchHighlightListener());
		
		keyButton = (TextView)findViewById(R.id.KeyNumber1);
		keyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pressKey(1);
			}
		});
		keyButton.setOnTouchListener(new TouchHighlightListener());
		
		keyButton = (TextView)findViewById(R.id.KeyNumber2);
		keyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pressKey(2);
			}
		});
		keyButton.setOnTouchListener(new TouchHighlightListener());
		
		keyButton = (TextView)findViewById(R.id.KeyNumber3);
		keyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pressKey(3);
			}
		});
		keyButton.setOnTouchListener(new TouchHighlightListener());
		
		keyButton = (TextView)findViewById(R.id.KeyNumber4);
		keyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pressKey(4);
			}
		});
		keyButton.setOnTouchListener(new TouchHighlightListener());
		
		keyButton = (TextView)findViewById(R.id.KeyNumber5);
		keyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pressKey(5);
			}
		});
		keyButton.setOnTouchListener(new TouchHighlightListener());
		
		keyButton = (TextView)findViewById(R.id.KeyNumber6);
		keyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pressKey(6);
			}
		});
		keyButton.setOnTouchListener(new TouchHighlightListener());
		
		keyButton = (TextView)findViewById(R.id.KeyNumber7);
		keyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pressKey(7);
			}
		});
		keyButton.setOnTouchListener(new TouchHighlightListener());
		
		keyButton = (TextView)findViewById(R.id.KeyNumber8);
		keyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pressKey(8);
			}
		});
		keyButton.setOnTouchListener(new TouchHighlightListener());
		
		keyButton = (TextView)findViewById(R.id.KeyNumber9);
		keyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pressKey(9);
			}
		});
		keyButton.setOnTouchListener(new TouchHighlightListener());
		// Clear passes -1, which pressKey turns into emptying the focused field.
		keyButton = (TextView)findViewById(R.id.KeyNumberClear);
		keyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pressKey(-1);
			}
		});
		keyButton.setOnTouchListener(new TouchHighlightListener());		
	}
}
