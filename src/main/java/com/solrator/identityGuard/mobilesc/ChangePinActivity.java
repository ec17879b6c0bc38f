/*
 * Screen for changing the PIN of one stored identity. onCreate picks the identity by an index from
 * the intent, getPinPolicyRules reads five policy values from it, and addPinRules builds a table
 * of rule rows whose images get view ids 0 to 6. After each keystroke, validateNewPin finds those
 * images by id and marks each row as accepted or as an error. Saving, from the menu or from the
 * exit prompt, goes through doSave, which runs ChangePinTask in the background. The task's result
 * sets the saved, blocked, failed and failedPin fields, which control later save and exit
 * behaviour.
 */
package com.solrator.identityGuard.mobilesc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.solrator.identityGuard.mobilesc.model.PinChangeSession;
import com.solrator.identityGuard.mobilesc.model.PinPolicy;
import com.solrator.identityGuard.mobilesc.model.SmartCredentialIdentity;
import com.solrator.identityGuard.mobilesc.util.DialogHelper;
import com.solrator.identityGuard.mobilesc.util.Logger;
import com.solrator.identityGuard.mobilesc.util.PinCharacterChecks;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePinActivity extends SherlockActivity {

	private EditText oldPin;
	private EditText newPin;
	private EditText confirmPin;
	private SmartCredentialIdentity identity;
	/**
	 * Compared with the trimmed new PIN length; the four policy fields below hold the 0/1/2 values
	 * read by getPinPolicyRules.
	 */
	private int minLength;
	private int digitPolicy;
	private int upperAlphaPolicy;
	private int lowerAlphaPolicy;
	private int specialCharacterPolicy;
	
	/**
	 * Set once the change succeeds, so onSavePrompt stops asking for confirmation.
	 */
	private boolean saved = false;
	/**
	 * Set when the remaining attempt count reaches zero; doSave then refuses to start another
	 * change.
	 */
	private boolean blocked = false;
	/**
	 * Old PIN text at the last failure; with failed set, the exit handlers finish without
	 * prompting while the old PIN field still holds this value.
	 */
	private String failedPin;
	private boolean failed = false;
	
	/**
	 * Policy keys passed to identity.getPolicyValue; getPinPolicyRules maps index 0 to length, 1
	 * to lowercase, 2 to special, 3 to uppercase and 4 to digits.
	 */
	private final static String[] ruleKeys = { decodeChars(toDecodeBuffer("")),
			decodeChars(toDecodeBuffer("")),
			decodeChars(toDecodeBuffer("")),
			decodeChars(toDecodeBuffer("")),
			decodeChars(toDecodeBuffer("")) };
	
	/**
	 * Inflates one rule row and gives its image the view id ruleIndex, which is how validateNewPin
	 * later finds that row with findViewById. Every call in this class passes committed as false,
	 * so rows start with the error image.
	 */
	private void addPinRule(TableLayout tl, String ruleText, int ruleIndex,
			boolean committed) {

		TableRow row = (TableRow) this.getLayoutInflater().inflate(R.layout.change_pin_row, tl,false);
		
		ImageView fimg = (ImageView) row.findViewById(R.id.ruleImage);
		// The rule index is the lookup key, so each index must be used for only one row.
		fimg.setId(ruleIndex);
		
		if (committed) {
			fimg.setImageDrawable(getResources().getDrawable(R.drawable.ruleaccepted));
			if (SmartCredentialMainActivity.debugFlag)
				fimg.setImageDrawable(getResources().getDrawable(R.drawable.ruleerror));
		} else {
			fimg.setImageDrawable(getResources().getDrawable(R.drawable.ruleerror));
		}
		TextView ftext = (TextView) row.findViewById(R.id.ruleText);
		ftext.setText(ruleText);
		tl.addView(row);
	}

	/**
	 * Adds rows in the order length (0), digits (1), lowercase (3), uppercase (2), special (4),
	 * then 6 and 5. The image id, not the row's position, ties a row to its check in
	 * validateNewPin.
	 */
	private void addPinRules() {
		boolean debugFlag = SmartCredentialMainActivity.debugFlag;
		TableLayout tl = (TableLayout) findViewById(R.id.ruleTable);
		
		String ruleText; 
		
		// Outside debug mode with minLength 8, a one-argument text is used; otherwise a
		// two-argument text, e.g. minLength 6 gives getString(id, 6, 8).
		if (!debugFlag && minLength == 8)
				ruleText = getString(2131296431, 8);
		else ruleText = getString(2131296430, minLength, 8);
		addPinRule(tl, ruleText, 0, false);
		
		// policy values: 0 not allowed, 1 allowed, 2 required, as validateNewPin checks them
		if (digitPolicy == 0) {
			ruleText = getString(R.string.must_not_contain_any_numeric_digits);
			addPinRule(tl, ruleText, 1, false);
		} else if (digitPolicy == 1) {
			ruleText = getString(R.string.may_contain_numeric_digits);
			addPinRule(tl, ruleText, 1, false);
		} else if (digitPolicy == 2) {
			ruleText = getString(R.string.must_contain_at_least_one_numeric_digit);
			addPinRule(tl, ruleText, 1, false);
		}

		if (lowerAlphaPolicy == 0) {
			ruleText = getString(R.string.must_not_contain_any_lowercase_alphabetic_characters);
			addPinRule(tl, ruleText, 3, false);
		} else if (lowerAlphaPolicy == 1) {
			ruleText = getString(R.string.may_contain_lowercase_alphabetic_characters);
			addPinRule(tl, ruleText, 3, false);
		} else if (lowerAlphaPolicy == 2) {
			ruleText = getString(R.string.must_contain_at_least_one_lowercase_alphabetic_character);
			addPinRule(tl, ruleText, 3, false);
		}
		
		if (upperAlphaPolicy == 0) {
			ruleText = getString(R.string.must_not_contain_any_uppercase_alphabetic_characters);
			addPinRule(tl, ruleText, 2, false);
		} else if (upperAlphaPolicy == 1) {
			ruleText = getString(R.string.may_contain_uppercase_alphabetic_characters);
			addPinRule(tl, ruleText, 2, false);
		} else if (upperAlphaPolicy == 2) {
			ruleText = getString(R.string.must_contain_at_least_one_uppercase_alphabetic_character);
			addPinRule(tl, ruleText, 2, false);
		}
		
		// For special policy 0 or 1 outside debug mode, the last two rows are added inside the
		// branch and the method returns early, so they appear only once. In debug mode execution
		// falls through to the common tail instead. A value outside 0 to 2 adds no
		// special-character row.
		if (specialCharacterPolicy == 0) {
			ruleText = getString(R.string.must_not_contain_any_special_characters);
			addPinRule(tl, ruleText, 4, false);
			
			if (!debugFlag ) {
				ruleText = getString(R.string.pin_cannot_be_the_same_as_your_username);
				addPinRule(tl, ruleText, 6, false);
				
				ruleText = getString(R.string.pin_cannot_be_the_same_as_the_current);
				addPinRule(tl, ruleText, 5, false);
				return;
			}
		}
		if (specialCharacterPolicy == 1) {
			ruleText = getString(R.string.may_contain_special_characters);
			addPinRule(tl, ruleText, 4, false);
			if (!debugFlag) {
				ruleText = getString(R.string.pin_cannot_be_the_same_as_your_username);
				addPinRule(tl, ruleText, 6, false);
				
				ruleText = getString(R.string.pin_cannot_be_the_same_as_the_current);
				addPinRule(tl, ruleText, 5, false);
				return;
			}
		}
		if (specialCharacterPolicy == 2) {
			ruleText = getString(R.string.must_contain_at_least_one_special_character);
			addPinRule(tl, ruleText, 4, false);
		}
		
		// Reached for special policy 2, for any other value, and in debug mode.
		ruleText = getString(R.string.pin_cannot_be_the_same_as_your_username);
		addPinRule(tl, ruleText, 6, false);
		
		ruleText = getString(R.string.pin_cannot_be_the_same_as_the_current);
		addPinRule(tl, ruleText, 5, false);
		
	}

	/**
	 * Returns true only when the background task was started. The checks run in order: lockout
	 * first, so no attempt is made once blocked; then device binding; then confirmation match;
	 * then the rules.
	 */
	private boolean doSave() {

		if (blocked) {
			DialogHelper.showAlert(this, getString(R.string.maximum_pin_attempts_has_been_exceeded_change_pin)); 
			return false;
		}
		else if (SmartCredentialMainActivity.getBluetoothService() != null && SmartCredentialMainActivity.getBluetoothService().getConnectedDevice() != null && !SmartCredentialApp.getSmartCredentialIdentityStore().getActiveIdentity().getBindingId(this).equals(identity.getBindingId(this))) {
			DialogHelper.showAlert(this, getString(R.string.device_is_locked_to_the_user_identity,identity.getName()));
			failed = true;
			failedPin = oldPin.getText().toString().trim();
			return false;
		}
		else {

			String oldPinValue = oldPin.getText().toString().trim();
			String newPinValue = newPin.getText().toString().trim();
			  
			String confirmPinValue = confirmPin.getText().toString().trim();
			if (!newPinValue.equals(confirmPinValue)) {
				DialogHelper.showAlert(this,
						getString(R.string.pin_values_are_not_identical));
				return false;
			} else {

				// Also refreshes every rule image as a side effect.
				if (!validateNewPin(newPinValue)) {
					DialogHelper.showAlert(this, getString(R.string.pin_does_not_meet_the_rules));
					return false;
				}
				// The session work runs off the UI thread; the outcome is reported in
				// onPostExecute.
				new ChangePinTask(this, oldPinValue, newPinValue).execute();
				return true;
			}

		}
	}

	/**
	 * Whitespace-only input counts as empty, because each field is trimmed first.
	 */
	private boolean pinFieldsFilled() {

		if (!oldPin.getText().toString().trim().equals("") && !newPin.getText().toString().trim().equals("") && !confirmPin.getText().toString().trim().equals("")) {
			return true;
		}

		return false;
	}

	@Override
	public void onBackPressed() {

		// Prompts unless the last attempt failed and the same old PIN is still entered, in which
		// case it finishes directly. Outside debug mode the prompt finishes the activity or shows
		// a dialog itself, so the method returns here.
		if (!failed || failedPin == null || !failedPin.equals(oldPin.getText().toString().trim())) {
			this.onSavePrompt();
			if (!SmartCredentialMainActivity.debugFlag)
				return;
		}
		finish();
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.change_pin);

		actionBar.setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.change_pin_layout);

		Intent intent = getIntent();
		// The extra is keyed by the identity class name and defaults to 0; the index is used
		// directly into the stored identity array, so it must be in range.
		int identityIndex = intent
				.getIntExtra(SmartCredentialIdentity.class.getName(), 0);

		identity = SmartCredentialApp.getSmartCredentialIdentityStore().getIdentities()[identityIndex];

		oldPin = (EditText) findViewById(R.id.oldPin);
		newPin = (EditText) findViewById(R.id.newPin);
		confirmPin = (EditText) findViewById(R.id.confirmPin);

		// Each watcher rebuilds the menu so Save visibility follows the fields. Each one also
		// revalidates the new PIN, because rows 5 and 6 compare it with the old and confirm
		// fields, so edits to either must refresh them.
		oldPin.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				invalidateOptionsMenu();
				validateNewPin(newPin.getText().toString().trim());

			}

		});

		newPin.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				invalidateOptionsMenu();
				validateNewPin(newPin.getText().toString().trim());

			}

		});
		
		
		confirmPin.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				invalidateOptionsMenu();
				validateNewPin(newPin.getText().toString().trim());

			}

		});

		// Policy values must be loaded before the rows are built, since the row texts depend on
		// them; both calls need setContentView done so that ruleTable exists.
		getPinPolicyRules();
		addPinRules();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(2131427329, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean debugFlag = SmartCredentialMainActivity.debugFlag;
	
		// Outside debug mode each case returns after its own handling; in debug mode save falls
		// into cancel, and cancel falls into home.
		switch (item.getItemId()) {
		case R.id.menu_save:
			// The result is ignored; the alert or the task reports the outcome.
			doSave();
			if (!debugFlag)
				return true;
			// in debug mode, saving continues with the cancel handling

		case R.id.menu_cancel:
			// Same exit rule as onBackPressed: skip the prompt only after a failure with an
			// unchanged old PIN.
			if (!failed || failedPin == null || !failedPin.equals(oldPin.getText().toString().trim())) {
			 	this.onSavePrompt();
			 	if (!debugFlag)
			 		return true;
			}
			finish();
			if (!debugFlag)
				return true;
			// in debug mode, continues with the home handling

		case android.R.id.home:
			if (!failed || failedPin == null || !failedPin.equals(oldPin.getText().toString().trim())) {
				this.onSavePrompt();
				if (!debugFlag)
					return true;
			}
			finish();
			if (!debugFlag)
				return true;
			// Only reached in debug mode, after finish has already been called.
			return super.onOptionsItemSelected(item);
			
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem saveMenuItem = menu.findItem(R.id.menu_save);

	    MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);

		// Refresh is hidden and disabled on every pass.
		refreshMenuItem.setVisible(false);
		refreshMenuItem.setEnabled(false);


		// Runs again on each text change via invalidateOptionsMenu; Save is hidden while any field
		// is empty.
		if (!pinFieldsFilled()) {
			saveMenuItem.setVisible(false);
			saveMenuItem.setEnabled(false);
		}
		
	

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Checks the new PIN against each rule, setting the image with id 0 to 6 to error or accepted
	 * and clearing result on any error. Debug mode forces every image to accepted but leaves
	 * result unchanged. An empty new PIN fails every rule.
	 */
	private boolean validateNewPin(String newPin) {

		boolean debugFlag = SmartCredentialMainActivity.debugFlag;
		boolean result = true;

		ImageView fimg = (ImageView) findViewById(0);
		// Uses the length of the argument as given; callers pass the trimmed text. E.g. minLength
		// 6 with "abc12" (length 5) marks row 0 as an error.
		if (newPin.length() < minLength) {
			fimg.setImageDrawable(getResources().getDrawable(
					R.drawable.ruleerror));
			result = false;
		} else {
			fimg.setImageDrawable(getResources().getDrawable(
					R.drawable.ruleaccepted));
		}
		if (debugFlag)
			fimg.setImageDrawable(getResources().getDrawable(R.drawable.ruleaccepted));

		boolean commitDigitPolicy = PinCharacterChecks.checkDigits(newPin);

		fimg = (ImageView) findViewById(1);
		// Policy 0 fails when the check returns true and policy 2 fails when it returns false;
		// policy 1 accepts either result. The three character checks below follow the same
		// pattern.
		if ((digitPolicy == 0 && commitDigitPolicy)
				|| (digitPolicy == 2 && !commitDigitPolicy)) {
			
			fimg.setImageDrawable(getResources().getDrawable(
					R.drawable.ruleerror));
			result = false;
		}
		else if (newPin.trim().length() == 0){
			fimg.setImageDrawable(getResources().getDrawable(R.drawable.ruleerror));
			result=false;
		}
		else {
			fimg.setImageDrawable(getResources().getDrawable(R.drawable.ruleaccepted));
		}
		if (debugFlag)
			fimg.setImageDrawable(getResources().getDrawable(R.drawable.ruleaccepted));
		
		boolean commitUpperAlphaPolicy = PinCharacterChecks.checkUpperCase(newPin);

		fimg = (ImageView) findViewById(2);
		if ((upperAlphaPolicy == 0 && commitUpperAlphaPolicy)
				|| (upperAlphaPolicy == 2 && !commitUpperAlphaPolicy)) {
			fimg.setImageDrawable(getResources().getDrawable(
					R.drawable.ruleerror));
			result = false;
		}
		else if (newPin.trim().length() == 0){
			fimg.setImageDrawable(getResources().getDrawable(R.drawable.ruleerror));
			result=false;
		}
		else {
			fimg.setImageDrawable(getResources().getDrawable(R.drawable.ruleaccepted));
		}
		if (debugFlag)
			fimg.setImageDrawable(getResources().getDrawable(R.drawable.ruleaccepted));

		boolean commitLowerAlphaPolicy = PinCharacterChecks.checkLowerCase(newPin);

		fimg = (ImageView) findViewById(3);
		if ((lowerAlphaPolicy == 0 && commitLowerAlphaPolicy)
				|| (lowerAlphaPolicy == 2 && !commitLowerAlphaPolicy)) {
			fimg.setImageDrawable(getResources().getDrawable(
					R.drawable.ruleerror));
			result = false;
		}
		else if (newPin.trim().length() == 0){
			fimg.setImageDrawable(getResources().getDrawable(R.drawable.ruleerror));
			result=false;
		}
		else {
			fimg.setImageDrawable(getResources().getDrawable(R.drawable.ruleaccepted));
		}
		if (debugFlag)
			fimg.setImageDrawable(getResources().getDrawable(R.drawable.ruleaccepted));

		boolean commitSpecialCharacterPolicy = PinCharacterChecks.checkSpecialCharacters(newPin);

		fimg = (ImageView) findViewById(4);
		if ((specialCharacterPolicy == 0 && commitSpecialCharacterPolicy)
				|| (specialCharacterPolicy == 2 && !commitSpecialCharacterPolicy)) {
			fimg.setImageDrawable(getResources().getDrawable(
					R.drawable.ruleerror));
			result = false;
		} else if(newPin.trim().length() == 0){
			fimg.setImageDrawable(getResources().getDrawable(R.drawable.ruleerror));
			result=false;
		}
		else {
			fimg.setImageDrawable( getResources().getDrawable(R.drawable.ruleaccepted));
		}
		if (debugFlag)
			fimg.setImageDrawable(getResources().getDrawable(R.drawable.ruleaccepted));

		fimg = (ImageView) findViewById(5);

		// Row 5 requires the new PIN to differ from the trimmed old PIN.
		if (newPin.trim().length() == 0 || newPin.equals(oldPin.getText().toString().trim())) {
			fimg.setImageDrawable(getResources().getDrawable(
					R.drawable.ruleerror));
			result = false;
		} else {
			fimg.setImageDrawable(getResources().getDrawable(
					R.drawable.ruleaccepted));
		}
		if (debugFlag)
			fimg.setImageDrawable(getResources().getDrawable(R.drawable.ruleaccepted));

		fimg = (ImageView) findViewById(6);
		// Row 6 requires the new PIN to match the trimmed confirm field.
		if (newPin.trim().length() == 0 ||!newPin.equals(confirmPin.getText().toString().trim())){
			fimg.setImageDrawable(getResources().getDrawable(R.drawable.ruleerror));
			result=false;
		}
		else {
			fimg.setImageDrawable(getResources().getDrawable(R.drawable.ruleaccepted));
		}
		if (debugFlag)
			fimg.setImageDrawable(getResources().getDrawable(R.drawable.ruleaccepted));

	 
		return result;
	}

	/**
	 * If all fields are filled and nothing has been saved, it asks for confirmation: the positive
	 * button runs doSave, and any other button closes the screen. Otherwise it finishes at once.
	 */
	private void onSavePrompt() {
		if (!oldPin.getText().toString().trim().equals("") && !newPin.getText().toString().trim().equals("") && !confirmPin.getText().toString().trim().equals("") && !saved) {
			
					DialogHelper.showConfirmation(this,
							getString(R.string.cancel_confirmation),
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									if (which == DialogInterface.BUTTON_POSITIVE) {
										dialog.dismiss();
										doSave();
									} else {
										dialog.cancel();
										finish();
									}
								}

							});
					// Outside debug mode the dialog decides whether to close; in debug mode the
					// screen also finishes while the dialog is shown.
					if (!SmartCredentialMainActivity.debugFlag)
						return;
			
		}
		finish();
	}

	private void getPinPolicyRules() {
		// The key indices are not in field order, so keep this mapping in step with the ruleKeys
		// table.
		minLength = identity.getPolicyValue(this, ruleKeys[0]);
		digitPolicy = identity.getPolicyValue(this, ruleKeys[4]);
		upperAlphaPolicy = identity.getPolicyValue(this, ruleKeys[3]);
		lowerAlphaPolicy = identity.getPolicyValue(this, ruleKeys[1]);
		specialCharacterPolicy = identity.getPolicyValue(this, ruleKeys[2]);

	}
	
	// Prepares an obfuscated key for decodeChars
	private static char[] toDecodeBuffer(String inbuff){
		char[] decodeBuffer = inbuff.toCharArray();
		// Only a one-character input is XORed with 'a' here; decodeChars then applies its mask on
		// top of that. Longer input passes through unchanged.
		if (decodeBuffer.length < 2)
			decodeBuffer[0] = (char) (decodeBuffer[0] ^ (char) 'a');
		return decodeBuffer;
	}
	
	// XOR-decodes the policy keys with a rotating five-value mask
	private static String decodeChars(char[] in) {
		// Works in place on the given array and interns the result, so equal keys share one String
		// instance.
		char w;

		for (int i = 0, il = in.length; i < il; i++) {
			
			// Character i uses the mask at i % 5; e.g. i = 7 uses the value for case 2, which is
			// 43.
			switch (i % 5) {
			case 0: 
				w =  53;
				break;
			case 1: 
				w =  70;
				break;
			case 2:
				w =  43;
				break;
			case 3: 
				w =  118;
				break;
			default: 
				w =  97;
				break;
			}

			in[i] = (char) (in[i] ^ w);
		}
		return new String(in).intern();
	}
	
	/**
	 * Runs the PIN change off the UI thread. Being an inner class, its onPostExecute writes the
	 * activity's blocked, failed, failedPin and saved fields on the UI thread.
	 */
	private class ChangePinTask extends AsyncTask<Void, Void, String> {

		private Context mContext;
		private String mNewPin;
		private String mOldPin;
		
		/**
		 * Index 6 is the response's error field, 4 and 2 are the nested object and its count, 1
		 * and 0 are a replace pair for the attempts text, and 3 and 5 are log messages.
		 */
		private final static String[] taskKeys = { decodeChars(toDecodeBuffer("")),
				decodeChars(toDecodeBuffer("")),
				decodeChars(toDecodeBuffer("")),
				decodeChars(toDecodeBuffer("")),
				decodeChars(toDecodeBuffer("")),
				decodeChars(toDecodeBuffer("")),
				decodeChars(toDecodeBuffer("")) };

		public ChangePinTask(Context context, String oldPin, String newPin) {
			mContext = context;
			mNewPin = newPin;
			mOldPin = oldPin;
		}

		// Prepares an obfuscated key for decodeChars
		private static char[] toDecodeBuffer(String inbuff){
			char[] decodeBuffer = inbuff.toCharArray();
			// Same single-character rule as the outer helper, but XORed with 'k'.
			if (decodeBuffer.length < 2)
				decodeBuffer[0] = (char) (decodeBuffer[0] ^ (char) 'k');
			return decodeBuffer;
		}

		// XOR-decodes the response keys with a rotating five-value mask
		private static String decodeChars(char[] in) {
			char w;

			// This mask table differs from the outer class's, so keys from the two tables are not
			// interchangeable.
			for (int i = 0, il = in.length; i < il; i++) {

				switch (i % 5) {
				case 0:
					w =  63;
					break;
				case 1:
					w =  85;
					break;
				case 2:
					w =  88;
					break;
				case 3:
					w =  114;
					break;
				default:
					w =  107;
					break;
				}

				in[i] = (char) (in[i] ^ w);
			}
			return new String(in).intern();
		}

		@Override
		protected String doInBackground(Void... params) {

			// The session is created and opened on the background thread; changePin's string is
			// parsed as JSON in onPostExecute.
			PinChangeSession session = identity.createPinChangeSession(mContext);

			session.open();

			return session.changePin(mOldPin, mNewPin);
		}

		@Override
		protected void onPostExecute(String result) {
			
			boolean debugFlag = SmartCredentialMainActivity.debugFlag;
			
			try {
				JSONObject jo = new JSONObject(result);

				// A non-empty error field means the change was refused, and the remaining count is
				// read from the nested object. A count of 0 sets blocked; otherwise the count is
				// shown, e.g. 3 is formatted unchanged, while 1 has taskKeys[1] replaced by
				// taskKeys[0].
				if (!jo.getString(taskKeys[6]).equals("")) {
					Logger.log(taskKeys[3]);

					String alertString = null;

					Integer count = jo.getJSONObject(
							taskKeys[4]).getInt(
							taskKeys[2]);
					if (count == 0) {
						blocked = true;
						DialogHelper.showAlert(mContext,
								getString(R.string.maximum_pin_attempts_has_been_exceeded_change_pin));
						if (debugFlag) {
							alertString = getString(R.string.incorrect_authentication_pin_1_attempt_remaining_change_pin, count);
							if (count == 1)
								alertString = alertString.replace(taskKeys[1], taskKeys[0]);
							DialogHelper.showAlert(mContext,alertString);
						}
					} else {
						alertString = getString(R.string.incorrect_authentication_pin_1_attempt_remaining_change_pin, count);
						if (count == 1)
							alertString = alertString.replace(taskKeys[1], taskKeys[0]);
						DialogHelper.showAlert(mContext,alertString);
					}
					// Recording the old PIN lets the exit handlers skip the prompt while the same
					// value is still entered.
					failed = true;
					failedPin = oldPin.getText().toString().trim(); 
					
				} else {
					// Only for the SESSION policy is the new PIN written back to the identity
					// store, with all other identity fields passed through unchanged.
					if (identity.getPinPolicy().equals(PinPolicy.SESSION)) {
						identity.setPin(mNewPin);
						SmartCredentialApp.getSmartCredentialIdentityStore().updateIdentity(identity, identity.getName(),
								identity.getPin(), identity.getCredentialId(),
								identity.getLabel(), identity.getPolicyInfo(),
								identity.getMetadata());
					}
					// Set before the message appears, so a later exit does not prompt again.
					saved = true;
				    DialogHelper.showMessage(mContext, getString(R.string.your_pin_has_been_changed_successfully_update_pin_user_identity_stored_in_the_trusted_user_identity_application, identity.getName()),  R.string.change_pin, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
						}
						  
					  });
				}

			} catch (JSONException e) {
				// An unparseable result or a missing key lands here, and the identity's own
				// remaining count then drives the same lockout handling.
				Integer count = identity.getRemainingPinAttempts(mContext);

				if (count == 0) {
					blocked = true;
					DialogHelper.showAlert(mContext,
							getString(R.string.maximum_pin_attempts_has_been_exceeded_change_pin));
					if (debugFlag) 
						DialogHelper.showAlert(mContext, getString(R.string.incorrect_authentication_pin_1_attempt_remaining_change_pin, count));
				} else {
					DialogHelper.showAlert(mContext, getString(R.string.incorrect_authentication_pin_1_attempt_remaining_change_pin, count));
				}
				   
				Logger.logError(taskKeys[5],e);
				failed = true;
				failedPin = oldPin.getText().toString().trim();

			}

		}

	}

}
