/*
 * Lets the user edit one stored identity, chosen by an index passed in the intent. The editable
 * fields are the name, the default flag, the provider address and notifications. The screen also
 * offers PIN status rows and links to the register, update, change-PIN and reset-PIN screens.
 * onCreate and onResume fill the views from the identity and choose which rows show, using
 * checkStatus, getCount and key lookups. Text and toggle listeners call invalidateOptionsMenu so
 * onPrepareOptionsMenu can hide Done until editFieldsChanged reports an edit. A changed
 * notification toggle sends doSave through RetrieveTransactionUrlTask and ActivationTask, and task
 * results come back through the listener callbacks. The volatile addressFetched flag keeps a
 * background spinner thread waiting until a callback sets it, and many branches return early only
 * when SmartCredentialMainActivity.debugFlag is false.
 */
package com.solrator.identityGuard.mobilesc;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.solrator.identityGuard.mobilesc.exceptions.TransactionServiceException;
import com.solrator.identityGuard.mobilesc.model.IdentityStore;
import com.solrator.identityGuard.mobilesc.model.PinPolicy;
import com.solrator.identityGuard.mobilesc.model.SmartCredentialIdentity;
import com.solrator.identityGuard.mobilesc.sdk.ChallengeResult2;
import com.solrator.identityGuard.mobilesc.sdk.EnrollResult;
import com.solrator.identityGuard.mobilesc.tasks.ActivationTask;
import com.solrator.identityGuard.mobilesc.tasks.ChallengeTask;
import com.solrator.identityGuard.mobilesc.tasks.ChallengeTaskListener;
import com.solrator.identityGuard.mobilesc.tasks.EnrollTaskListener;
import com.solrator.identityGuard.mobilesc.tasks.RetrieveTransactionUrlTask;
import com.solrator.identityGuard.mobilesc.tasks.RetrieveTransactionUrlTaskListener;
import com.solrator.identityGuard.mobilesc.util.ConnectivityHelper;
import com.solrator.identityGuard.mobilesc.util.DialogHelper;
import com.solrator.identityGuard.mobilesc.util.Logger;

import org.conscrypt.OpenSSLCipher;

public class IdentityEditActivity extends SherlockFragmentActivity implements ChallengeTaskListener, EnrollTaskListener, InputDialogFragment.InputDialogListener, RetrieveTransactionUrlTaskListener {

    /**
     * Twelve strings, each built once at class load by decode(toDecodeChars(...)). Indexes 9 to 11
     * are bundle keys for the PIN dialog, 2 to 6 are the failure messages matched in
     * onEnrollTaskFailed, 7 is passed to containsKey, and 0, 1 and 8 are log text.
     */
    private static final String keys[] = {
            decode(toDecodeChars("")), decode(toDecodeChars("")), decode(toDecodeChars("")),
            decode(toDecodeChars("")), decode(toDecodeChars("")), decode(toDecodeChars("")),
            decode(toDecodeChars("")), decode(toDecodeChars("")), decode(toDecodeChars("")),
            decode(toDecodeChars("")), decode(toDecodeChars("")), decode(toDecodeChars(""))};
	/**
	 * addressFetched ends the spinner loop; callbacks set it true and code about to start a
	 * waited-on task sets it false. isAnimating is true while that loop runs, and back and menu
	 * actions are ignored meanwhile. upPressed makes closing navigate up instead of only
	 * finishing. pinBlocked makes onSavePrompt leave at once. pinPromptCancelled records a blank
	 * PIN entry.
	 */
	private volatile boolean addressFetched = false, isAnimating = false, upPressed = false, pinBlocked = false, pinPromptCancelled = false;
	private EditText identityName, transactionUrl;
	/**
	 * Index into identityStore.getIdentities(), forwarded to each child screen so it works on the
	 * same identity.
	 */
	private int position;
	private IdentityStore identityStore;
	private SmartCredentialIdentity identity;
	private ToggleButton defaultIdentity, notifications;
	/**
	 * Held from onChallengeTaskFinished so onFinishedDialog can hand it to the ChallengeTask it
	 * starts once a PIN is typed.
	 */
	private ChallengeResult2 challengeResult;
	private TextView supportsChallenges;

	/**
	 * navigateUp finishes the activity itself. finish() is therefore reached after it only when
	 * debugFlag is set.
	 */
	private void close() {
		if (upPressed) {
			navigateUp();
			if (!SmartCredentialMainActivity.debugFlag) {
				return;
			}
		}
		finish();
	}

    /**
     * Each of the three guards shows its own alert, and while debugFlag is false any one of them
     * stops the deletion. The actual removal only happens from the positive button of the
     * confirmation dialog.
     */
    private void deleteIdentity() {

		var debugFlag = SmartCredentialMainActivity.debugFlag;

        if (identity.isHardwareBacked() && SmartCredentialApp.getHardwareSmartCredential().isInUse()) {
			DialogHelper.showAlert(this, getString(R.string.hardwareIdentityDeletionException));
			if (!debugFlag) {
				return;
			}
		}

		if (identity.isDefaultIdentity()) {
			DialogHelper.showAlert(this, getString(R.string.defaultIdentityDeletionException));
			if (!debugFlag) {
				return;
			}
		}

		if (identity == identityStore.getCurrentIdentity()) {
			DialogHelper.showAlert(this, getString(R.string.currentIdentityDeletionException));
			if (!debugFlag) {
				return;
			}
		}

		DialogHelper.showConfirmation(this, getString(R.string.identity_delete_message_1, identity.getName()),
                new DialogInterface.OnClickListener() {
			@Override
            public void onClick(DialogInterface dialog, int which) {

				var debugFlag = SmartCredentialMainActivity.debugFlag;
				// The positive button removes the identity from the store and then leaves the
				// screen, navigating up if the action came from cancel or home. Any other button
				// just cancels the dialog.
				if (which == DialogInterface.BUTTON_POSITIVE) {
					identityStore.removeIdentity(identity);
					dialog.dismiss();
					dialog.cancel();
					if (upPressed) {
						navigateUp();
						if (!debugFlag) {
							return;
						}
					}
					finish();
					if (!debugFlag) {
						return;
					}
				}
				dialog.cancel();
			}
		});

	}

	/**
	 * Returns false on a blank name, on a blank visible address, or when updateIdentity refuses
	 * the change with the identity_exists alert. On a blank value the stored value is put back
	 * into the field. Returns true when the edits were stored or nothing differed.
	 */
	private boolean doSave() {

		boolean result;

		// After a cancelled PIN prompt the flag is cleared again, so a spinner started below waits
		// for a fresh callback instead of closing at once.
		if (addressFetched && pinPromptCancelled) {
			addressFetched = false;
		}

		var name = identityName.getText().toString().trim();

		if (name.length() == 0) {
			DialogHelper.showAlert(this, getString(R.string.blankName));
			identityName.setText(identity.getName());
			result = false;
		} else {
			var url = transactionUrl.getText().toString().trim();
			var st = (TableRow) findViewById(R.id.providerAddressRow);
			if (st.getVisibility() == View.VISIBLE && url.length() == 0) {
				DialogHelper.showAlert(this, getString(R.string.blankProviderAddress));
				transactionUrl.setText(identity.getProviderAddress());
				result = false;
			} else {
				// The challenge setting has no input of its own, so it is read back from the label
				// text, which onCreate and onResume set to the yes or no string.
				var newSupportsChallenges = supportsChallenges.getText().toString().equals(getString(R.string.yes));
				var newDefaultIdentity = defaultIdentity.isChecked();
				var ns = (TableRow) findViewById(R.id.notificationRow);
				boolean saveOk;
				// When these four values are unchanged the store is not called at all and the save
				// counts as done. The notification toggle is not part of this test.
				if (name.equals(identity.getName()) && newDefaultIdentity == identity.isDefaultIdentity() && newSupportsChallenges == identity.hasTransactionUrl()
						&& url.equals(identity.getProviderAddress())) {
					saveOk = true;
				} else {
					// Passes the identity's own transaction URL and notifications flag. A changed
					// notification toggle is only stored later, by onEnrollTaskFinished.
					saveOk = identityStore.updateIdentity(identity, name, newDefaultIdentity, newSupportsChallenges, identity.getTransactionUrl(), url, identity.isNotificationsSupported());
				}

				if (!saveOk) {
					DialogHelper.showAlert(this, getString(R.string.identity_exists));
					result = false;
				} else {
					// When the notification setting changed, the success dialog is shown once the enrollment finishes
					var fetchingAddress = false;
					// Only a visible notification row with a changed toggle starts the address
					// fetch. While debugFlag is false, fetchingAddress then suppresses the success
					// dialog, which the enrollment callback shows instead.
					if (ns.getVisibility() == View.VISIBLE && notifications.isChecked() != identity.isNotificationsSupported()) {
						showWaitSpinner();
						getTransactionUrlFromConfigJson(url);
						fetchingAddress = !SmartCredentialMainActivity.debugFlag;
					}
					if (!fetchingAddress) {
						DialogHelper.showInfo(this, getString(R.string.success_register, identity.getName()), R.string.success_challenge,
	                            new DialogInterface.OnClickListener() {
	                        @Override
	                        public void onClick(DialogInterface dialog, int which) {
	                            dialog.dismiss();
	                            if (upPressed) {
	                                navigateUp();
	                                if (!SmartCredentialMainActivity.debugFlag) {
	                                    return;
	                                }
	                            }
	                            finish();
	                        }

	                    });
					}
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Returns true if the trimmed name or the default toggle differs from the identity. It also
	 * returns true if a visible provider address or a visible notification toggle differs. Hidden
	 * rows never count, so Done stays hidden for edits to them.
	 */
	private boolean editFieldsChanged() {

		var result = false;

		var newName = identityName.getText().toString().trim();
		var newDefaultIdentity = defaultIdentity.isChecked();
		if (!newName.equals(identity.getName()) || newDefaultIdentity != identity.isDefaultIdentity()) {

			result = true;

		} else {
			final var st = (TableRow) findViewById(R.id.providerAddressRow);
			var url = transactionUrl.getText().toString().trim();
			if (st.getVisibility() == View.VISIBLE && !url.equals(identity.getProviderAddress())) {

				result = true;

			} else {
				var ns = (TableRow) findViewById(R.id.notificationRow);
				var notificationSupported = notifications.isChecked();
				if (ns.getVisibility() == View.VISIBLE && notificationSupported != identity.isNotificationsSupported()) {
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Runs asynchronously; the resolved URL, or null, arrives in
	 * onRetrieveTransactionUrlTaskFinished.
	 */
	private void getTransactionUrlFromConfigJson(String transactionUrl) {
        new RetrieveTransactionUrlTask(this).execute(transactionUrl);
	}

	/**
	 * Targets the main activity. When NavUtils says Up must recreate the task, a back stack is
	 * built with TaskStackBuilder before finishing. Below Honeycomb navigateUpTo is used;
	 * otherwise the activity simply finishes.
	 */
	private void navigateUp() {
		var debugFlag = SmartCredentialMainActivity.debugFlag;
		var i = new Intent(this, SmartCredentialMainActivity.class);
		if (NavUtils.shouldUpRecreateTask(this, i)) {
			TaskStackBuilder.create(this).addNextIntent(i).startActivities();
			finish();
			if (!debugFlag) {
				return;
			}
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			NavUtils.navigateUpTo(this, i);
			if (!debugFlag) {
				return;
			}
		}
		finish();
	}

	/**
	 * Shared exit path for the back key, cancel and home. Once the PIN is blocked the screen is
	 * left without asking about unsaved edits.
	 */
	private void onSavePrompt() {
		if (pinBlocked) {
			if (upPressed) {
				navigateUp();
				return;
			}
			finish();
		}
		var oldName = identity.getName();
		var newName = identityName.getText().toString().trim();
		var newProviderAddress = transactionUrl.getText().toString().trim();
		var oldDefaultIdentity = identity.isDefaultIdentity();
		var newDefaultIdentity = defaultIdentity.isChecked();
		var oldNotificationSupported = identity.isNotificationsSupported();
		var newNotificationSupported = notifications.isChecked();
		var st = (TableRow) findViewById(R.id.providerAddressRow);
		var ns = (TableRow) findViewById(R.id.notificationRow);
		// Asks to save when the name or default flag changed, or the visible notification toggle
		// changed, or a visible address differs from a non-empty stored address. For example, with
		// an empty stored address and "abc" typed in, no prompt appears and the screen closes
		// unsaved.
		if (!oldName.equals(newName) || oldDefaultIdentity != newDefaultIdentity
				|| (ns.getVisibility() == View.VISIBLE && (oldNotificationSupported != newNotificationSupported))
				|| (st.getVisibility() == View.VISIBLE && (identity.getProviderAddress() != null && identity.getProviderAddress().length() > 0) && (!newProviderAddress.equals(identity.getProviderAddress())))) {
			DialogHelper.showConfirmation(this, getString(R.string.save_message), new DialogInterface.OnClickListener() {
				@Override
                public void onClick(DialogInterface dialog, int which) {
					// Positive runs doSave; a failed save keeps the screen open showing its alert.
					// Negative cancels and closes, dropping the edits.
					if (which == DialogInterface.BUTTON_POSITIVE) {
						dialog.dismiss();
						// A successful save closes the screen from its success dialog, after any enrollment
						if (!doSave()) {
							return;
						}
						if (!SmartCredentialMainActivity.debugFlag) {
							return;
						}
					}
					dialog.cancel();
					close();
				}
			});
			// While the dialog is up, close() must not run, so the method returns here unless
			// debugFlag is set.
			if (!SmartCredentialMainActivity.debugFlag) {
				return;
			}
		}
		close();
	}

	/**
	 * Setting addressFetched first stops any running spinner so it cannot cover the dialog. With
	 * zero tries left, only the locked alert appears. The typed PIN comes back through
	 * onFinishedDialog.
	 */
	private void promptForPin() {
		addressFetched = true;
		if (identity.getCount(this) == 0) {
			DialogHelper.showAlert(this, getString(R.string.identity_locked, identity.getName()));
			return;
		}
		var inputFragment = new InputDialogFragment();
		var args = new Bundle();
		// Bundle entries for the title resource, the message text and the dialog type, stored
		// under keys 11, 10 and 9.
		args.putInt(keys[11], R.string.prompt_pin);
		args.putString(keys[10], getString(R.string.blank_pin, identity.getName()) + " " + getString(R.string.no_enroll));
		args.putString(keys[9], InputDialogFragment.DialogType.PIN_PROMPT.toString());
		inputFragment.setArguments(args);
		inputFragment.show(getSupportFragmentManager(), getResources().getString(R.string.prompt_pin));
	}

	/**
	 * The background thread busy-waits while addressFetched is false, holding isAnimating true,
	 * then dismisses the dialog. If debugFlag is set, it leaves the loop on the first pass. Every
	 * path that starts the spinner needs a later callback that sets addressFetched to true, or the
	 * dialog stays up.
	 */
	private void showWaitSpinner() {
		var progress = ProgressDialog.show(this, null, getString(R.string.working));
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		var t = new Thread() {
			@Override
            public void run() {
				var bool = SmartCredentialMainActivity.debugFlag;
				while (!addressFetched) {
					isAnimating = true;
					if (bool) {
						break;
					}
				}
				progress.dismiss();
				isAnimating = false;
			}
		};
		t.start();
	}

	/**
	 * A positive count is shown in black. Otherwise the blocked text is shown in red, using
	 * holo_red_dark from Ice Cream Sandwich on, and the change-PIN row is hidden.
	 */
	private void updatePinManagementSection(int pinCount) {
		final boolean debugFlag = SmartCredentialMainActivity.debugFlag;
        var pinStatus = (TextView) findViewById(R.id.pinCountTitle);
		if (pinCount > 0) {
			pinStatus.setText(getString(R.string.pin_status, pinCount));
			pinStatus.setTextColor(getResources().getColor(android.R.color.black));
			if (!debugFlag) {
				return;
			}
		}

		pinStatus.setText(getString(R.string.pin_blocked));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			pinStatus.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
			if (debugFlag) {
				pinStatus.setTextColor(Color.RED);
			}
		} else {
			pinStatus.setTextColor(Color.RED);
		}
        var changePinRow = (RelativeLayout) findViewById(R.id.changePinRow);
		changePinRow.setVisibility(View.GONE);
	}

	/**
	 * XORs each character with one of five values picked by i % 5, so the pattern repeats every
	 * five characters; for example, index 7 uses the case 2 value. Interning makes equal results
	 * share one String instance.
	 */
	private static String decode(char[] enc) {
		int i = 0, n = enc.length;
		char[] dec = new char[n];
		for (; i < n; i++) {
			char c = enc[i];
			int b;
			switch (i % 5) {
			case 0:
				b = 107;
				break;
			case 1:
				b = 70;
				break;
			case 2:
				b = 24;
				break;
			case 3:
				b = 9;
				break;
			default:
				b = 46;
				break;
			}
			dec[i] = (char) (c ^ b);
		}
		return (new String(dec)).intern();
	} // decode()

	/**
	 * A single-character array has its first character XORed with 0x2e here. decode then XORs that
	 * same character again with its index-0 value.
	 */
	private static char[] toDecodeChars(String str) {
		char[] chars = str.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 0x2e;
		}
		return chars;
	}

	/**
	 * Ignored while the spinner thread runs, so the screen cannot be left mid-task.
	 */
	@Override
	public void onBackPressed() {
		if (!isAnimating) {
			onSavePrompt();
		}
	}

	/**
	 * Stops the spinner. Only RETRY_LATER and CONNECTION_FAILURE produce an alert; a null or other
	 * cause ends silently. When debugFlag is set, both checks run.
	 */
	@Override
	public void onChallengeTaskFailed(TransactionServiceException.TransactionServiceExceptionCause cause) {

        var debugFlag = SmartCredentialMainActivity.debugFlag;

		addressFetched = true;
		if (cause != null && cause.equals(TransactionServiceException.TransactionServiceExceptionCause.RETRY_LATER)) {
			DialogHelper.showAlert(this, getString(R.string.reset_pin_exception));
			if (!debugFlag) {
				return;
			}
		}
		if (cause != null && cause.equals(TransactionServiceException.TransactionServiceExceptionCause.CONNECTION_FAILURE)) {
			DialogHelper.showAlert(this, getString(R.string.connection_error));
		}

	}

	/**
	 * A null result returns without touching addressFetched. The TRANSACTION policy always asks
	 * for the PIN. The SESSION policy reuses a cached PIN while the timeout has not run out.
	 */
	@Override
	public void onChallengeTaskFinished(ChallengeResult2 result) {

        var debugFlag = SmartCredentialMainActivity.debugFlag;

        if ((result == null)) {
			return;
		}

		challengeResult = result;

		if (identity.getPinPolicy().equals(PinPolicy.TRANSACTION)) {
			promptForPin();
			if (!debugFlag) {
				return;
			}
		}
        // Integer minutes since the last prompt. For example, 150,000 ms gives 150 s and then 2
        // minutes, so a 3-minute timeout still allows reuse. A timeout of 0 means no limit.
        var elapsedTime = (int) (((System.currentTimeMillis() - identity.getLastPinPrompt()) / 1000) / 60);
		if ((identity.getCurrentPin() != null) && identity.getPinPolicy().equals(PinPolicy.SESSION) && (elapsedTime < identity.getSessionTimeout() || identity.getSessionTimeout() == 0)) {
			var challengeTask = new ChallengeTask(this, notifications.isChecked(), challengeResult, identity.getCurrentPin(), null, null);
			challengeTask.setShowProgress(false);
			challengeTask.execute(identity);
			if (!debugFlag) {
				return;
			}
		}
		// Reached when no policy branch returned, for example SESSION without a cached PIN or with
		// the timeout passed.
		promptForPin();
	}

    @Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {

        boolean debugFlag = SmartCredentialMainActivity.debugFlag;

        super.onCreate(savedInstanceState);

        var actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.edit);
		actionBar.setDisplayHomeAsUpEnabled(true);

		identityStore = SmartCredentialApp.getSmartCredentialIdentityStore();
		position = getIntent().getIntExtra(SmartCredentialIdentity.class.getName(), 0);
		// The intent index, defaulting to 0, is used directly into the store's array, so it must
		// be in range.
		identity = identityStore.getIdentities()[position];
		setContentView(R.layout.identity_edit);
		identityName = (EditText) findViewById(R.id.name);
		identityName.setText(identity.getName());
		// Keeps the soft keyboard closed when the screen opens, even though the name field exists.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        identityName.setOnKeyListener(new View.OnKeyListener() {
			// Service name handed to getSystemService to obtain the InputMethodManager below.
			private static final String key = decode(toChars(""));

			private static String decode(char[] enc) {
				var i = 0;
				var n = enc.length;
				var dec = new char[n];
				for (; i < n; i++) {
					char c = enc[i];
					int b;
					switch (i % 5) {
					case 0:
						b = 38;
						break;
					case 1:
						b = 86;
						break;
					case 2:
						b = 3;
						break;
					case 3:
						b = 108;
						break;
					default:
						b = 78;
						break;
					}
					dec[i] = (char) (c ^ b);
				}
				return (new String(dec)).intern();
			} // decode()

			private static char[] toChars(String str) {
				char[] chars = str.toCharArray();
				if (chars.length < 2) {
					chars[0] ^= 0x4e;
				}
				return chars;
			}

			@Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
				var consumed = false;
				// Only the first Enter key-down hides the keyboard and is consumed. Repeats and
				// key-up events pass through.
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN) {
					((InputMethodManager) getSystemService(key)).hideSoftInputFromWindow(v.getWindowToken(), 0);
					consumed = true;
				}
				return consumed;
			}
		});

		// Every edit calls invalidateOptionsMenu, so onPrepareOptionsMenu shows or hides Done as
		// the name changes.
		identityName.addTextChangedListener(new TextWatcher() {
			@Override
            public void afterTextChanged(Editable s) {
			}

			@Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
				invalidateOptionsMenu();
			}
		});

		defaultIdentity = (ToggleButton) findViewById(R.id.defaultIdentity);
		defaultIdentity.setChecked(identity.isDefaultIdentity());
		// The toggle is disabled for the current default, so default status can be given here but
		// never taken away.
		defaultIdentity.setEnabled(!identity.isDefaultIdentity());
		defaultIdentity.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				invalidateOptionsMenu();
			}
		});
		supportsChallenges = (TextView) findViewById(R.id.oobAuthenticationSupported);
		supportsChallenges.setText(identity.hasTransactionUrl() ? R.string.yes : R.string.no);
		transactionUrl = (EditText) findViewById(R.id.providerAddress);
		transactionUrl.setText(identity.getProviderAddress());
		// Like the name watcher, every address edit rebuilds the menu so Done follows
		// editFieldsChanged.
		transactionUrl.addTextChangedListener(new TextWatcher() {
			@Override
            public void afterTextChanged(Editable s) {
			}

			@Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
				invalidateOptionsMenu();
			}
		});
        var oobAuthenticationTitle = (TextView) findViewById(R.id.oobAuthenticationTitle);
		if (identity.hasTransactionUrl()) {
			oobAuthenticationTitle.setText(R.string.opt_out_prompt);
		}
        var registerRow = (RelativeLayout) findViewById(R.id.registerRow);

		// When the service can be reached, opens the update screen if the identity has a
		// transaction URL and debugFlag is false, and the register screen otherwise. The identity
		// index is always passed on. If the service cannot be reached, it shows an alert and logs
		// instead.
		registerRow.setOnClickListener(new View.OnClickListener() {

			private static final String[] keys = {decode(toChars("")), decode(toChars(""))};

            private static String decode(char[] enc) {
				var i = 0;
				var n = enc.length;
				var dec = new char[n];
				for (; i < n; i++) {
					char c = enc[i];
					int b;
					switch (i % 5) {
					case 0:
						b = 19;
						break;
					case 1:
						b = 121;
						break;
					case 2:
						b = 31;
						break;
					case 3:
						b = 89;
						break;
					default:
						b = 123;
						break;
					}
					dec[i] = (char) (c ^ b);
				}
				return (new String(dec)).intern();
			} // decode()

			private static char[] toChars(String str) {
				char[] chars = str.toCharArray();
				if (chars.length < 2) {
					chars[0] ^= 0x7b;
				}
				return chars;
			}

			@Override
            public void onClick(View view) {

				Intent intent;
				if (!ConnectivityHelper.canReachService(IdentityEditActivity.this, identity)) {
					DialogHelper.showAlert(IdentityEditActivity.this, getString(R.string.no_network_message, identity));
					Logger.error(keys[1] + identity.getName() + keys[0]);
				} else {
					if (identity.hasTransactionUrl() && !SmartCredentialMainActivity.debugFlag) {
						intent = new Intent(IdentityEditActivity.this, IdentityUpdateActivity.class);
					} else {
						intent = new Intent(IdentityEditActivity.this, IdentityRegisterActivity.class);
					}
					intent.putExtra(SmartCredentialIdentity.class.getName(), position);
					startActivity(intent);
				}
			}
		});

		notifications = (ToggleButton) findViewById(R.id.notifications);
		notifications.setChecked(identity.isNotificationsSupported());
		notifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				invalidateOptionsMenu();
			}
		});
		// Debug log of key 1 before the status switch.
		Logger.debug(keys[1]);
        var providerAddressRow = (TableRow) findViewById(R.id.providerAddressRow);
		var notificationRow = (TableRow) findViewById(R.id.notificationRow);
		int idRes;
		// Picks the subtitle and which rows remain. Status 0 is the activation prompt with
		// everything hidden. Status 1 keeps the rows only if a transaction URL exists. Status 2
		// rewires the register row and has no break, so it always continues into default, which
		// sets idRes and the activation title. While debugFlag is set, cases 0 and 1 also fall
		// through.
		switch (identity.checkStatus(this)) {
		case 0:
            ((TextView) findViewById(R.id.answerCountTitle)).setVisibility(View.GONE);
			((TableLayout) findViewById(R.id.answerCountTable)).setVisibility(View.GONE);
			idRes = R.string.no_oob_auth;
			providerAddressRow.setVisibility(View.GONE);
			oobAuthenticationTitle.setText(R.string.complete_activation_prompt);
			notificationRow.setVisibility(View.GONE);
			if (!debugFlag) {
				break;
			}
		case 1:
			idRes = R.string.opt_out_message;
			// A flag or a non-blank transaction URL is enough to keep the provider and
			// notification rows visible with the opt-out subtitle.
			if (identity.hasTransactionUrl()
					|| (identity.getTransactionUrl() != null && !identity.getTransactionUrl().trim().equals(""))) {
				break;
			}
			providerAddressRow.setVisibility(View.GONE);
			notificationRow.setVisibility(View.GONE);
			if (!debugFlag) {
				break;
			}
		case 2:
            ((TextView) findViewById(R.id.answerCountTitle)).setVisibility(View.GONE);
			((TableLayout) findViewById(R.id.answerCountTable)).setVisibility(View.GONE);
			providerAddressRow.setVisibility(View.GONE);
			oobAuthenticationTitle.setText(R.string.opt_out_prompt);
			notificationRow.setVisibility(View.GONE);
			// In status 2 the register row opens the update screen with an extra boolean true
			// under this listener's key, replacing the listener set above.
			registerRow.setOnClickListener(new View.OnClickListener() {
				private static final String key = decode(toChars(""));

				private static String decode(char[] enc) {
					var i = 0;
					var n = enc.length;
					var dec = new char[n];
					for (; i < n; i++) {
						char c = enc[i];
						int b;
						switch (i % 5) {
						case 0:
							b = 115;
							break;
						case 1:
							b = 75;
							break;
						case 2:
							b = 69;
							break;
						case 3:
							b = 59;
							break;
						default:
							b = 112;
							break;
						}
						dec[i] = (char) (c ^ b);
					}
					return (new String(dec)).intern();
				} // decode()

				private static char[] toChars(String str) {
					char[] chars = str.toCharArray();
					if (chars.length < 2) {
						chars[0] ^= 0x70;
					}
					return chars;
				}

				@Override
                public void onClick(View v) {
					var intent = new Intent(IdentityEditActivity.this, IdentityUpdateActivity.class);
					intent.putExtra(SmartCredentialIdentity.class.getName(), position);
					intent.putExtra(key, true);
					startActivity(intent);
				}
			});
		default:
            ((TextView) findViewById(R.id.answerCountTitle)).setVisibility(View.GONE);
			((TableLayout) findViewById(R.id.answerCountTable)).setVisibility(View.GONE);
			idRes = R.string.answer_management_title_2;
			providerAddressRow.setVisibility(View.GONE);
			notificationRow.setVisibility(View.GONE);
			oobAuthenticationTitle.setText(R.string.complete_activation_prompt);
			break;
		}
		((TextView) findViewById(R.id.oobSubTitle)).setText(idRes);

        var identityStatus = (TextView) findViewById(R.id.identityStatus);
		Logger.debug(keys[0]);
        // A null result falls back to the answer-management text. A non-null result is shown and
        // focused.
        var title = identity.getData(this);
		if (title == null) {
            identityStatus.setText(R.string.answer_management_title_2);
			if (debugFlag) {
				identityStatus.setText(title);
				identityStatus.requestFocus();
			}
		} else {
			identityStatus.setText(title);
			identityStatus.requestFocus();
		}
		// With a stored key, the supported label reads yes when connected and the no-network text
		// when offline. Without a stored key, the PIN count row is hidden.
		var enrolled = identity.hasStoredKey(this);
        var supported = (TextView) findViewById(R.id.supported);
		var pinCountRow = (TableRow) findViewById(R.id.pinCountRow);
		if (enrolled) {
			var connected = ConnectivityHelper.isConnected();
			if (connected) {
				supported.setText(getString(R.string.yes));
			}
			if (!connected || debugFlag) {
				supported.setText(getString(R.string.no_network_stub));
				if (debugFlag) {
					pinCountRow.setVisibility(View.GONE);
				}
			}
		} else {
			pinCountRow.setVisibility(View.GONE);
		}

		// When OpenSSLCipher.a is true, the shared static SmartCredentialMainActivity.debugFlag is
		// inverted. Every branch in this class that reads it afterwards changes behaviour.
		if (OpenSSLCipher.a) {
			debugFlag = !debugFlag;
			SmartCredentialMainActivity.debugFlag = debugFlag;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates every item; onPrepareOptionsMenu then hides delete and Done as needed.
		getSupportMenuInflater().inflate(R.menu.identity_edit, menu);
		return true;
	}

	/**
	 * Stops the spinner, then matches the message against keys 4, 6, 3, 5 and 2 in that order.
	 * While debugFlag is false, the labelled block stops at the first match. Anything else,
	 * including null, gives the connection error. The identity's current values are always written
	 * back afterwards.
	 */
	@Override
	@SuppressLint("NewApi")
	public void onEnrollTaskFailed(String message) {
		var debugFlag = SmartCredentialMainActivity.debugFlag;

		addressFetched = true;
		report: {
			if (message != null && message.equals(keys[4])) {
				// Drops the cached PIN so a session-policy challenge cannot reuse it, then reads
				// how many tries remain.
				identity.setCurrentPin(null);
	            var retries = identity.getCount(this);
				String mess;
				// The message depends on the count: above 1 it lists the attempts, exactly 1 is
				// the last attempt, and 0 or below means none left. When debugFlag is set, the
				// no-attempts text replaces the others.
				if (retries > 1) {
					mess = getString(R.string.attempts_left, retries);
					if (debugFlag) {
						mess = getString(R.string.no_attempts_left);
					}
				} else if (retries == 1) {
					mess = getString(R.string.last_attempt, retries);
					if (debugFlag) {
						mess = getString(R.string.no_attempts_left);
					}
				} else {
					mess = getString(R.string.no_attempts_left);
				}

				DialogHelper.showAlertWithCallback(this, mess, new DialogInterface.OnClickListener() {
					@Override
	                public void onClick(DialogInterface dialog, int which) {
						// With tries left, addressFetched is cleared, ActivationTask runs again
						// and the count is refreshed. With none left, the PIN is marked blocked,
						// the menu is rebuilt and the blocked status shown.
						if (retries > 0) {
							addressFetched = false;
							var activationTask = new ActivationTask(IdentityEditActivity.this);
							activationTask.execute(identity);
							updatePinManagementSection(retries);
							if (!SmartCredentialMainActivity.debugFlag) {
								return;
							}
						}
						addressFetched = true;
						pinBlocked = true;
						invalidateOptionsMenu();
						updatePinManagementSection(retries);
					}
				});
				if (!debugFlag) {
					break report;
				}
			}

			if (message != null && message.equals(keys[6])) {
				DialogHelper.showAlert(this, getString(R.string.pin_protection));
				if (!debugFlag) {
					break report;
				}
			}

			if (message != null && message.equals(keys[3])) {
				DialogHelper.showAlert(this, getString(R.string.reset_pin_exception));
				if (!debugFlag) {
					break report;
				}
			}

			if (message != null && message.equals(keys[5])) {
				DialogHelper.showAlert(this, getString(R.string.enrolledException, identity.getName()));
				if (!debugFlag) {
					break report;
				}
			}

			if (message != null && message.equals(keys[2])) {
				DialogHelper.showAlert(this, getString(R.string.oob_auth, identity.getName()));
				if (debugFlag) {
					DialogHelper.showAlert(this, getString(R.string.connection_error));
				}
			} else {
				DialogHelper.showAlert(this, getString(R.string.connection_error));
			}
		}

		// Persists the identity's own values, including the PIN cleared above, without any of the
		// unsaved edits on screen.
		SmartCredentialApp.getSmartCredentialIdentityStore().updateIdentity(identity, identity.getName(), identity.isDefaultIdentity(), identity.hasTransactionUrl(), identity.getTransactionUrl(),
                identity.getProviderAddress(), identity.isNotificationsSupported());

	}

	@Override
	public void onEnrollTaskFinished(EnrollResult result) {

        // Set before the null check, so the spinner ends even when the result is missing.
        addressFetched = true;

		if ((result == null)) {
			return;
		}

		// The only store call in this class that takes notifications.isChecked(), which is how a
		// changed toggle finally gets saved. Name, default flag and address come from the fields.
		var name = identityName.getText().toString().trim();
		var newDefaultIdentity = defaultIdentity.isChecked();
		var supportsChallenges = identity.hasTransactionUrl();
		var providerAddress = identity.getTransactionUrl();
		var savedProviderAddress = transactionUrl.getText().toString().trim();
		var saveNotifications = notifications.isChecked();
		identityStore.updateIdentity(identity, name, newDefaultIdentity, supportsChallenges, providerAddress, savedProviderAddress, saveNotifications);
		DialogHelper.showInfo(this, getString(R.string.success_register, identity.getName()), R.string.success_challenge, new DialogInterface.OnClickListener() {
			@Override
            public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (upPressed) {
					navigateUp();
					if (!SmartCredentialMainActivity.debugFlag) {
						return;
					}
				}
				finish();
			}

		});
	}

	/**
	 * Only PIN_PROMPT is handled. A null or blank PIN stops the spinner, records the cancel and,
	 * while debugFlag is false, returns.
	 */
	@Override
    public void onFinishedDialog(String input, InputDialogFragment.DialogType type) {
		switch (type) {
		case PIN_PROMPT:
			if (input == null || input.trim().equals("")) {
				addressFetched = true;
				pinPromptCancelled = true;
				if (!SmartCredentialMainActivity.debugFlag) {
					return;
				}
			}
			if (input.trim().length() > 0) {
				var smartCredentialIdentityStore = SmartCredentialApp.getSmartCredentialIdentityStore();
				// Caches the PIN with the time of entry, which onChallengeTaskFinished later uses
				// for session reuse. Then the on-screen edits are stored, keeping the old
				// notification flag.
				identity.setCurrentPin(input);
				identity.setLastPinPrompt(System.currentTimeMillis());
				var name = identityName.getText().toString().trim();
				var newDefaultIdentity = defaultIdentity.isChecked();
				var supportsChallenges = identity.hasTransactionUrl();
				var providerAddress = identity.getTransactionUrl();
				var savedProviderAddress = transactionUrl.getText().toString().trim();
				var saveNotifications = identity.isNotificationsSupported();
				smartCredentialIdentityStore.updateIdentity(identity, name, newDefaultIdentity, supportsChallenges, providerAddress, savedProviderAddress, saveNotifications);
				// Cleared before showWaitSpinner, so the new thread waits until a challenge or
				// enroll callback sets it again.
				addressFetched = false;
                showWaitSpinner();
                var challengeTask = new ChallengeTask(this, notifications.isChecked(), challengeResult, input, null, null);
                challengeTask.setShowProgress(false);
                challengeTask.execute(identity);
            }
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		var consumed = false;

		// Only the first back key-down is handled, and it is consumed so the platform does not
		// also leave the screen. Unlike onBackPressed, this path does not check isAnimating.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			onSavePrompt();
			consumed = true;
		} else {
			consumed = super.onKeyDown(keyCode, event);
		}

		return consumed;
	}

	/**
	 * Every action does nothing while the spinner runs. Cancel and home both set upPressed before
	 * the save prompt, so leaving goes up to the main screen. While debugFlag is false, each case
	 * breaks; otherwise control falls into the next case and finally the superclass. Only items
	 * not handled here report the superclass result.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem option) {

		var consumed = true;

		var debugFlag = SmartCredentialMainActivity.debugFlag;

		switch (option.getItemId()) {
		case R.id.menu_item_done:
			if (isAnimating) {
				break;
			}
			doSave();
			if (!debugFlag) {
				break;
			}
		case R.id.menu_item_cancel:
			if (isAnimating) {
				break;
			}
			upPressed = true;
			onSavePrompt();
			if (!debugFlag) {
				break;
			}
		case android.R.id.home:
			if (isAnimating) {
				break;
			}
			upPressed = true;
			onSavePrompt();
			if (!debugFlag) {
				break;
			}
		case R.id.menu_item_delete:
			if (isAnimating) {
				break;
			}
			deleteIdentity();
			if (!debugFlag) {
				break;
			}
		default:
			consumed = super.onOptionsItemSelected(option);
		}
		return consumed;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Deletion is hidden and disabled when only one identity exists.
		if (SmartCredentialApp.getSmartCredentialIdentityStore().getIdentities().length == 1) {
			var menuItemDelete = menu.findItem(R.id.menu_item_delete);
			menuItemDelete.setVisible(false);
			menuItemDelete.setEnabled(false);
		}
		// Done is hidden and disabled until editFieldsChanged reports an edit. The text and toggle
		// listeners cause this method to run again.
		if (!editFieldsChanged()) {
			var menuItemDone = menu.findItem(R.id.menu_item_done);
			menuItemDone.setVisible(false);
			menuItemDone.setEnabled(false);
		}
		return true;
	}

    /**
     * Refreshes the PIN and challenge rows every time the screen comes back, such as after the
     * change-PIN, reset-PIN or register screens.
     */
    @Override
    protected void onResume() {

		var debugFlag = SmartCredentialMainActivity.debugFlag;

        super.onResume();
        // Brings back the answer count views hidden by onCreate when the status has since become
        // 1.
        if (((TextView) findViewById(R.id.answerCountTitle)).getVisibility() == View.GONE
				&& ((TableLayout) findViewById(R.id.answerCountTable)).getVisibility() == View.GONE
				&& identity.checkStatus(this) == 1) {
			((TextView) findViewById(R.id.answerCountTitle)).setVisibility(View.VISIBLE);
			((TableLayout) findViewById(R.id.answerCountTable)).setVisibility(View.VISIBLE);
		}

		var pinStatus = (TextView) findViewById(R.id.pinCountTitle);
		Logger.debug(keys[8]);
        var pinCount = identity.getCount(this);
		// A positive count shows in black. A status other than 1 shows unlimited. Otherwise the
		// PIN reads blocked in red.
		pinStatusText: {
			if (pinCount > 0) {
				pinStatus.setText(getString(R.string.pin_status, pinCount));
				pinStatus.setTextColor(getResources().getColor(android.R.color.black));
				if (!debugFlag) {
					break pinStatusText;
				}
			}

			if (identity.checkStatus(this) != 1) {
				pinStatus.setText(getString(R.string.pin_unlimited));
				pinStatus.setTextColor(getResources().getColor(android.R.color.black));
				if (!debugFlag) {
					break pinStatusText;
				}
			}

			pinStatus.setText(getString(R.string.pin_blocked));
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				pinStatus.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
				if (debugFlag) {
					pinStatus.setTextColor(Color.RED);
				}
			} else {
				pinStatus.setTextColor(Color.RED);
			}
		}

		// Both rows are made visible first and then hidden case by case below, so each resume
		// starts from the same state.
		var isHardwareBacked = identity.containsKey(this, keys[7]);
		var changePinRow = (RelativeLayout) findViewById(R.id.changePinRow);
		var resetPinRow = (RelativeLayout) findViewById(R.id.resetPinRow);
		changePinRow.setVisibility(View.VISIBLE);
		resetPinRow.setVisibility(View.VISIBLE);
		// Four cases. Not hardware-backed hides both rows. When exists is false, only change-PIN
		// remains, and only with tries left. With a count of 0, only reset-PIN remains. Otherwise
		// both rows get listeners.
		pinRows: {
			if (!isHardwareBacked) {
				changePinRow.setVisibility(View.GONE);
				resetPinRow.setVisibility(View.GONE);
				if (!debugFlag) {
					break pinRows;
				}
			}

			if (!identity.exists(this)) {

				if (pinCount == 0) {
					changePinRow.setVisibility(View.GONE);
				}
				if (pinCount != 0 || debugFlag) {
					// Each row listener checks that the service can be reached. It then opens its
					// PIN screen with the identity index, or shows an alert and logs.
					changePinRow.setOnClickListener(new View.OnClickListener() {
					    private static final String[] keys = {decode(toChars("")), decode(toChars(""))};

					    private static String decode(char[] enc) {
							var i = 0;
							var n = enc.length;
							var dec = new char[n];
							for (; i < n; i++) {
								char c = enc[i];
								int b;
								switch (i % 5) {
								case 0:
									b = 82;
									break;
								case 1:
									b = 102;
									break;
								case 2:
									b = 24;
									break;
								case 3:
									b = 116;
									break;
								default:
									b = 67;
									break;
								}
								dec[i] = (char) (c ^ b);
							}
							return (new String(dec)).intern();
						} // decode()

						private static char[] toChars(String str) {
							char[] chars = str.toCharArray();
							if (chars.length < 2) {
								chars[0] ^= 0x43;
							}
							return chars;
						}

						@Override
	                    public void onClick(View v) {
							if (!ConnectivityHelper.canReachService(IdentityEditActivity.this, identity)) {
								DialogHelper.showAlert(IdentityEditActivity.this, getString(R.string.no_network_message, identity));
								Logger.error(keys[1] + identity.getName() + keys[0]);
							} else {
								var i = new Intent(IdentityEditActivity.this, ChangePinActivity.class);
								i.putExtra(SmartCredentialIdentity.class.getName(), position);
								startActivity(i);
							}
						}
					});
				}
				resetPinRow.setVisibility(View.GONE);
				if (!debugFlag) {
					break pinRows;
				}
			}

			if (pinCount == 0) {

	            changePinRow.setVisibility(View.GONE);

				resetPinRow.setOnClickListener(new View.OnClickListener() {

					private static final String[] keys = {decode(toChars("")), decode(toChars(""))};

					private static String decode(char[] enc) {
						var i = 0;
						var n = enc.length;
						var dec = new char[n];
						for (; i < n; i++) {
							char c = enc[i];
							int b;
							switch (i % 5) {
							case 0:
								b = 10;
								break;
							case 1:
								b = 113;
								break;
							case 2:
								b = 4;
								break;
							case 3:
								b = 61;
								break;
							default:
								b = 35;
								break;
							}
							dec[i] = (char) (c ^ b);
						}
						return (new String(dec)).intern();
					} // decode()

					private static char[] toChars(String str) {
						char[] chars = str.toCharArray();
						if (chars.length < 2) {
							chars[0] ^= 0x23;
						}
						return chars;
					}

					@Override
	                public void onClick(View v) {
						if (!ConnectivityHelper.canReachService(IdentityEditActivity.this, identity)) {
							DialogHelper.showAlert(IdentityEditActivity.this, getString(R.string.no_network_message, identity));
							Logger.error(keys[1] + identity.getName() + keys[0]);
						} else {
							var i = new Intent(IdentityEditActivity.this, ResetPinActivity.class);
							i.putExtra(SmartCredentialIdentity.class.getName(), position);
							startActivity(i);
						}
					}
				});
				if (!debugFlag) {
					break pinRows;
				}
			}

            changePinRow.setOnClickListener(new View.OnClickListener() {

                private static final String[] keys = {
                        decode(toChars("")),
                        decode(toChars(""))};

                private static String decode(char enc[]) {

                    int i = 0;
                    int n = enc.length;

                    char dec[] = new char[n];

                    for (; i < n; i++) {
                        char c = enc[i];
                        int b;
                        switch (i % 5) {
                            case 0:
                                b = 114;
                                break;
                            case 1:
                                b = 97;
                                break;
                            case 2:
                                b = 83;
                                break;
                            case 3:
                                b = 65;
                                break;
                            default:
                                b = 19;
                                break;
                        }
                        dec[i] = (char) (c ^ b);
                    }

                    return (new String(dec)).intern();
                }

                private static char[] toChars(String str) {
                    char chars[] = str.toCharArray();
                    if (chars.length < 2)
                        chars[0] ^= 0x13;
                    return chars;
                }

                @Override
                public void onClick(View v) {

                    Intent i;

                    if (!ConnectivityHelper.canReachService(IdentityEditActivity.this, identity)) {
                        DialogHelper.showAlert(IdentityEditActivity.this, getString(R.string.no_network_message, identity));
                        Logger.error(keys[1] + identity.getName() + keys[0]);
                    } else {
                        i = new Intent(IdentityEditActivity.this, ChangePinActivity.class);
                        i.putExtra(SmartCredentialIdentity.class.getName(), position);
                        startActivity(i);
                    }
                }

            });
            resetPinRow.setOnClickListener(new View.OnClickListener() {

                private static final String[] keys = {
                        decode(toChars("")),
                        decode(toChars(""))};

                private static String decode(char enc[]) {

                    int i = 0;
                    int n = enc.length;

                    char dec[] = new char[n];

                    for (; i < n; i++) {
                        char c = enc[i];
                        int b;
                        switch (i % 5) {
                            case 0:
                                b = 103;
                                break;
                            case 1:
                                b = 28;
                                break;
                            case 2:
                                b = 122;
                                break;
                            case 3:
                                b = 87;
                                break;
                            default:
                                b = 102;
                                break;
                        }
                        dec[i] = (char) (c ^ b);
                    }

                    return (new String(dec)).intern();
                }

                private static char[] toChars(String str) {
                    char chars[] = str.toCharArray();
                    if (chars.length < 2)
                        chars[0] ^= 0x66;
                    return chars;
                }

                @Override
                public void onClick(View v) {

                    Intent i;

                    if (!ConnectivityHelper.canReachService(IdentityEditActivity.this, identity)) {
                        DialogHelper.showAlert(IdentityEditActivity.this, getString(R.string.no_network_message, identity));
                        Logger.error(keys[1] + identity.getName() + keys[0]);
                    } else {
                        i = new Intent(IdentityEditActivity.this, ResetPinActivity.class);
                        i.putExtra(SmartCredentialIdentity.class.getName(), position);
                        startActivity(i);
                    }
                }

            });
        }

		var oobRow = (TableRow) findViewById(R.id.providerAddressRow);
		var notifyRow = (TableRow) findViewById(R.id.notificationRow);
		var oobAuthenticationTitle = (TextView) findViewById(R.id.oobAuthenticationTitle);
		// Covers an identity that gained a non-blank transaction URL while the rows were hidden,
		// for example after registering in a child screen. The rows, labels and toggle are
		// restored, and the register row then leads to the update screen.
		if (oobRow.getVisibility() == View.GONE && identity.hasTransactionUrl()
				&& (identity.getTransactionUrl() != null && !identity.getTransactionUrl().trim().equals(""))) {

			oobRow.setVisibility(View.VISIBLE);
			supportsChallenges.setText(R.string.yes);
			oobAuthenticationTitle.setText(R.string.opt_out_prompt);
			notifyRow.setVisibility(View.VISIBLE);
			notifications.setChecked(identity.isNotificationsSupported());
			var registerRow = (RelativeLayout) findViewById(R.id.registerRow);

			registerRow.setOnClickListener(new View.OnClickListener() {

				private static final String[] keys = {decode(toChars("")), decode(toChars(""))};

				private static String decode(char enc[]) {

					int i = 0;
					int n = enc.length;

					char dec[] = new char[n];

					for (; i < n; i++) {
						char c = enc[i];
						int b;
						switch (i % 5) {
						case 0:
							b = 30;
							break;
						case 1:
							b = 104;
							break;
						case 2:
							b = 109;
							break;
						case 3:
							b = 46;
							break;
						default:
							b = 1;
							break;
						}
						dec[i] = (char) (c ^ b);
					}

					return (new String(dec)).intern();
				}

				private static char[] toChars(String str) {
					char chars[] = str.toCharArray();
					if (chars.length < 2)
						chars[0] ^= 0x01;
					return chars;
				}

				@Override
                public void onClick(View v) {

					if (!ConnectivityHelper.canReachService(IdentityEditActivity.this, identity)) {
						DialogHelper.showAlert(IdentityEditActivity.this, getString(R.string.no_network_message, identity));
						Logger.error(keys[1] + identity.getName() + keys[0]);
						return;
					}

					var i = new Intent(IdentityEditActivity.this, IdentityUpdateActivity.class);
					i.putExtra(SmartCredentialIdentity.class.getName(), position);
					startActivity(i);
				}
			});
		}
		// Resets the address field to the stored value on every resume, dropping any unsaved text
		// typed in it.
		transactionUrl.setText(identity.getProviderAddress());
	}

	/**
	 * The parameter hides the field of the same name. A null URL stops the spinner and alerts.
	 * Otherwise ActivationTask starts and the spinner keeps waiting for its callback.
	 */
	@Override
	public void onRetrieveTransactionUrlTaskFinished(String transactionUrl) {
        if (transactionUrl == null) {
            addressFetched = true;
            DialogHelper.showAlert(this, getString(R.string.address_no_config_json));
        } else {
            var activationTask = new ActivationTask(this);
            activationTask.execute(identity);
        }
	}

}
