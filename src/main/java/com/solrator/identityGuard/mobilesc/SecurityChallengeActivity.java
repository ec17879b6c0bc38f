/*
 * Shows one pending security challenge for a stored identity and sends the user's chosen answer.
 * onCreate reads the challenge, identity name and PIN from the launching intent's extras, fills
 * the titles, message and details table, and wires three answer buttons. Each button may first ask
 * for confirmation, then checks currentIdentityHasChanged, starts showWaitSpinner, records
 * challengeResponse and runs an AuthenticateTask. The task reports back through
 * onAuthenticateTaskFinished or onAuthenticateTaskFailed, which set responseSent so the spinner
 * thread stops, and then finish with a result intent. isAnimating blocks the buttons, back and up
 * navigation while a response is pending, and onPause finishes early when the PIN policy requires
 * it.
 */
package com.solrator.identityGuard.mobilesc;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.solrator.identityGuard.mobilesc.exceptions.TransactionServiceException.TransactionServiceExceptionCause;
import com.solrator.identityGuard.mobilesc.model.PinPolicy;
import com.solrator.identityGuard.mobilesc.model.SmartCredentialIdentity;
import com.solrator.identityGuard.mobilesc.sdk.ChallengeData;
import com.solrator.identityGuard.mobilesc.sdk.ChallengeResult;
import com.solrator.identityGuard.mobilesc.tasks.AuthenticateTask;
import com.solrator.identityGuard.mobilesc.tasks.AuthenticateTaskListener;

import java.util.Map;

/**
 * SecurityChallengeActivity is responsible for displaying the security
 * challenge request data and the three buttons used to select a security
 * challenge result as well as submitting.
 */
public class SecurityChallengeActivity extends SherlockActivity implements AuthenticateTaskListener {

	/**
	 * Intent extra keys and one system service name, built once when the class initializes by
	 * passing each literal through toXorChars and then decodeString. onCreate reads indices 0, 1
	 * and 3, the success result uses 0, 1 and 2, index 4 names the notification service and index
	 * 5 is the onPause flag, so the positions must stay stable.
	 */
	private static final String[] extraKeys = { decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")),
			decodeString(toXorChars("")) };
	/**
	 * The challenge read from the extras in onCreate; it is passed to every AuthenticateTask and
	 * put back into every result intent.
	 */
	private ChallengeResult transaction;
	/**
	 * The stored identity whose name matches the extra in onCreate, or null when no stored name
	 * matches.
	 */
	private SmartCredentialIdentity identity;
	/**
	 * The PIN taken from the extras and forwarded unchanged to each AuthenticateTask.
	 */
	private String pin;
	/**
	 * True while the spinner thread is waiting for a response, false again after it dismisses the
	 * dialog. It is volatile because that thread writes it and the UI thread reads it in the
	 * button, back and menu handlers.
	 */
	private volatile boolean isAnimating = false;
	/**
	 * Set by both task callbacks and by the identity-changed dialog. The spinner thread loops
	 * until it turns true, and volatile lets that loop see the write made on the UI thread.
	 */
	private volatile boolean responseSent = false;
	/**
	 * The answer picked by the most recent button, set just before its task starts so the success
	 * callback can return it.
	 */
	private ChallengeData challengeResponse;

	/*
	 * This method appends a block to the widget given in tableLayout with the
	 * two given text strings laid to the left and right of the block.
	 */
	private void addRow(TableLayout tableLayout, String key, String value,
			boolean addDivider) {
		LayoutInflater inflater = getLayoutInflater();
		// A divider goes in only when the caller asks for one, so the details loop in onCreate can
		// keep it away from the first row.
		if (addDivider) {
			tableLayout.addView(inflater.inflate(
					R.layout.transaction_row_divider, tableLayout, false));
		}
		// Inflated with attachToRoot false so the row can be filled in before addView places it in
		// the table.
		TableRow row = (TableRow) inflater.inflate(R.layout.transaction_row,
				tableLayout, false);
		TextView keyTextView = (TextView) row.findViewById(R.id.detail_key);
		keyTextView.setText(key);
		keyTextView.setTextSize(18);
		TextView valueTextView = (TextView) row.findViewById(R.id.detail_value);
		valueTextView.setText(value);
		valueTextView.setTextSize(18);
		tableLayout.addView(row);
	}

	/*
	 * This is a helper method used to detect when the identity associated with
	 * the security challenge being responded to has changed unexpectedly.
	 */
	private boolean currentIdentityHasChanged() {
		SmartCredentialIdentity currIdentity = SmartCredentialApp
				.getSmartCredentialIdentityStore().getCurrentIdentity();
		// Both branches run the same test, whether or not a Bluetooth device is connected. The
		// identity counts as changed only when a current identity exists and its data differs from
		// the challenge identity's data; a null current identity counts as unchanged.
		if (SmartCredentialMainActivity.getBluetoothService() != null
				&& SmartCredentialMainActivity.getBluetoothService()
						.getConnectedDevice() != null) {
			if (currIdentity != null
					&& !currIdentity.getData(this).equals(
							identity.getData(this))) {
				com.solrator.identityGuard.mobilesc.util.DialogHelper.showMessageDialog(
						SecurityChallengeActivity.this, getString(
								R.string.error_identity_changed, identity.getName()),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Marking the response as sent lets any spinner thread end;
								// confirming the dialog then finishes the activity without setting
								// a result here.
								responseSent = true;
								dialog.dismiss();
								dialog.cancel();
								SecurityChallengeActivity.this.finish();
							}
						});
				// Returning true makes the button handlers stop before any spinner or task is
				// started.
				return true;
			}
		} else if (currIdentity != null
				&& !currIdentity.getData(this).equals(identity.getData(this))) {
			com.solrator.identityGuard.mobilesc.util.DialogHelper.showMessageDialog(
					SecurityChallengeActivity.this, getString(
							R.string.error_identity_changed, identity.getName()),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							responseSent = true;
							dialog.dismiss();
							dialog.cancel();
							SecurityChallengeActivity.this.finish();
						}
					});
			return true;
		}
		return false;
	}

	/*
	 * This is a helper method designed to retrieve a SmartCredentialIdenity
	 * from the SmartCredentialIdentityStore based on the name of the identity
	 * and return it to the caller.
	 */
	private SmartCredentialIdentity getSmartCredentialIdentity(String sciName) {
		SmartCredentialIdentity currIdentity = null;
		SmartCredentialIdentity[] identities;
		boolean breakVar = SmartCredentialMainActivity.debugFlag;

		identities = SmartCredentialApp
				.getSmartCredentialIdentityStore().getIdentities();

		// The name match ignores case and the loop does not stop at a match, so the last matching
		// identity wins and null comes back when none match. For example, stored names "Work" and
		// "work" with sciName "WORK" return "work". When debugFlag is set, only the first identity
		// is checked.
		for (SmartCredentialIdentity id : identities) {
			if (id.getName().equalsIgnoreCase(sciName)) {
				currIdentity = id;
			}
			if (breakVar) {
				break;
			}
		}
		return currIdentity;
	}

	/*
	 * navigateUp returns to the main activity, recreating the task stack when
	 * needed.
	 */
	private void navigateUp() {
		Intent upIntent = new Intent(this, SmartCredentialMainActivity.class);
		// When the main activity is not on this task's back stack, a new stack is built with it
		// and this activity finishes. Otherwise NavUtils brings the existing instance forward;
		// with debugFlag set, that call also runs after the new stack is built.
		if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
			TaskStackBuilder.create(this).addNextIntent(upIntent)
					.startActivities();
			finish();
			if (!SmartCredentialMainActivity.debugFlag) {
				return;
			}
		}
		NavUtils.navigateUpTo(this, upIntent);
	}

	/*
	 * This is a helper method used to display a progress dialog until the
	 * security challenge response has been sent.
	 */
	private void showWaitSpinner(String message) {
		// The dialog text always comes from dialog_pending, and ProgressDialog.show displays it
		// right away, before the waiting thread starts.
		final ProgressDialog progressDialog = ProgressDialog.show(this, null,
				getString(R.string.dialog_pending));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// The thread spins until a callback or the identity dialog sets responseSent, keeping
		// isAnimating true the whole time. It then dismisses the dialog and clears isAnimating,
		// which frees the buttons again.
		final Thread animationThread = new Thread() {
			@Override
			public void run() {
				boolean breakVar = SmartCredentialMainActivity.debugFlag;
				while (!responseSent) {
					isAnimating = true;
					// breakVar copies debugFlag; when it is set, the loop ends after one pass
					// without waiting.
					if (breakVar) {
						break;
					}
				}
				progressDialog.dismiss();
				isAnimating = false;
			}
		};
		animationThread.start();
	}

	/*
	 * This decodeString decodes obfuscated strings based on the toXorChars
	 * helper.
	 */
	private static String decodeString(char[] toEncode) {
		// The array passed in is changed in place and also returned. Each char is XORed with one
		// of five keys chosen by its index mod 5, so index 7 gives 7 % 5 = 2 and uses key 19. The
		// result is interned, so equal outputs share one String instance.
		char[] result = toEncode;
		for (int i = 0, max = result.length, key; max > i; ++i) {
			key = i % 5;
			switch (key) {
			case 0:
				key = 110;
				break;
			case 1:
				key = 67;
				break;
			case 2:
				key = 19;
				break;
			case 3:
				key = 84;
				break;
			default:
				key = 17;
			}
			result[i] ^= key;
		}
		return new String(result).intern();
	}

	/*
	 * This toXorChars converts a string to a char array and xors the first
	 * char if the array is too small.
	 */
	private static char[] toXorChars(String inputString) {
		// Only inputs shorter than two chars have their first char XORed with 17; longer inputs
		// reach decodeString unchanged.
		char[] result = inputString.toCharArray();
		if (result.length < 2) {
			result[0] ^= 17;
		}
		return result;
	}

	/*
	 * This method shows an error dialog matching the cause of the failed
	 * authentication. Confirming the dialog finishes the activity with an error
	 * result.
	 */
	@Override
	public void onAuthenticateTaskFailed(TransactionServiceExceptionCause cause) {

		// Set before any branch so the spinner thread stops whichever dialog follows.
		this.responseSent = true;
		boolean breakVar = SmartCredentialMainActivity.debugFlag;
		// Each branch tests a different cause, so at most one matches. The breakVar checks only
		// decide whether later tests still run. A null cause, or a cause not listed here, shows no
		// dialog and leaves the activity open.
		if (cause != null
				&& cause.equals(TransactionServiceExceptionCause.TRANSACTION_EXPIRED)) {
			com.solrator.identityGuard.mobilesc.util.DialogHelper.showMessageDialog(
					SecurityChallengeActivity.this, getString(R.string.error_transaction_expired),
					new DialogInterface.OnClickListener() {
						// Each listener class carries its own key table and helpers, built when
						// that class first initializes. The order of the keys differs from
						// listener to listener, so the indices in each onClick must match its own
						// table.
						private static final String[] extraKeys = {
								decodeString(toXorChars("")),
								decodeString(toXorChars("")),
								decodeString(toXorChars("")) };

						private static String decodeString(char[] toEncode) {
							char[] result = toEncode;
							for (int i = 0, max = result.length, key; max > i; ++i) {
								key = i % 5;
								switch (key) {
								case 0:
									key = 4;
									break;
								case 1:
									key = 93;
									break;
								case 2:
									key = 83;
									break;
								case 3:
									key = 106;
									break;
								default:
									key = 19;
								}
								result[i] ^= key;
							}
							return new String(result).intern();
						}

						private static char[] toXorChars(String inputString) {
							char[] result = inputString.toCharArray();
							if (result.length < 2) {
								result[0] ^= 19;
							}
							return result;
						}

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Only the positive button finishes. The result code is still
							// RESULT_OK, and the failure shows in the ChallengeData.ERROR response
							// placed next to the challenge and identity.
							if (which == DialogInterface.BUTTON_POSITIVE) {
								dialog.cancel();
								Intent resultData = new Intent();
								resultData.putExtra(extraKeys[0], transaction);
								resultData.putExtra(extraKeys[2],
										ChallengeData.ERROR);
								resultData
										.putExtra(extraKeys[1], identity);
								setResult(RESULT_OK, resultData);
								finish();
							}
						}
					});
			if (!breakVar) {
				return;
			}
		}
		// A busy server gets its own message, but it ends the same way, with an ERROR result.
		if (cause != null && cause.equals(TransactionServiceExceptionCause.RETRY_LATER)) {
			com.solrator.identityGuard.mobilesc.util.DialogHelper.showMessageDialog(
					SecurityChallengeActivity.this, getString(R.string.error_server_busy),
					new DialogInterface.OnClickListener() {
						private static final String[] extraKeys = {
								decodeString(toXorChars("")),
								decodeString(toXorChars("")),
								decodeString(toXorChars("")) };

						private static String decodeString(char[] toEncode) {
							char[] result = toEncode;
							for (int i = 0, max = result.length, key; max > i; ++i) {
								key = i % 5;
								switch (key) {
								case 0:
									key = 17;
									break;
								case 1:
									key = 49;
									break;
								case 2:
									key = 30;
									break;
								case 3:
									key = 4;
									break;
								default:
									key = 118;
								}
								result[i] ^= key;
							}
							return new String(result).intern();
						}

						private static char[] toXorChars(String inputString) {
							char[] result = inputString.toCharArray();
							if (result.length < 2) {
								result[0] ^= 118;
							}
							return result;
						}

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								dialog.cancel();
								Intent resultData = new Intent();
								// This listener's table holds the keys in a different order, so
								// the indices here are not the same as in the expired-transaction
								// listener.
								resultData.putExtra(extraKeys[1], transaction);
								resultData.putExtra(extraKeys[2],
										ChallengeData.ERROR);
								resultData
										.putExtra(extraKeys[0], identity);
								setResult(RESULT_OK, resultData);
								finish();
							}
						}
					});
			if (!breakVar) {
				return;
			}
		}
		// The message includes the identity's name, so identity must be set at this point.
		if (cause != null
				&& cause.equals(TransactionServiceExceptionCause.INVALID_CERTIFICATE)) {
			com.solrator.identityGuard.mobilesc.util.DialogHelper.showMessageDialog(
					SecurityChallengeActivity.this,
					getString(R.string.error_reenroll_required, identity.getName()),
					new DialogInterface.OnClickListener() {
						private static final String[] extraKeys = {
								decodeString(toXorChars("")),
								decodeString(toXorChars("")),
								decodeString(toXorChars("")) };

						private static String decodeString(char[] toEncode) {
							char[] result = toEncode;
							for (int i = 0, max = result.length, key; max > i; ++i) {
								key = i % 5;
								switch (key) {
								case 0:
									key = 52;
									break;
								case 1:
									key = 43;
									break;
								case 2:
									key = 87;
									break;
								case 3:
									key = 76;
									break;
								default:
									key = 12;
								}
								result[i] ^= key;
							}
							return new String(result).intern();
						}

						private static char[] toXorChars(String inputString) {
							char[] result = inputString.toCharArray();
							if (result.length < 2) {
								result[0] ^= 12;
							}
							return result;
						}

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								dialog.cancel();
								Intent resultData = new Intent();
								// This listener stores the challenge under index 2 and the
								// identity under index 0 of its own table.
								resultData.putExtra(extraKeys[2], transaction);
								resultData
										.putExtra(extraKeys[1], ChallengeData.ERROR);
								resultData
										.putExtra(extraKeys[0], identity);
								setResult(RESULT_OK, resultData);
								finish();
							}
						}
					});
			if (!breakVar) {
				return;
			}
		}
		// Connection failures also end with ERROR as the response; the user is not offered a retry
		// here.
		if (cause != null
				&& cause.equals(TransactionServiceExceptionCause.CONNECTION_FAILURE)) {
			com.solrator.identityGuard.mobilesc.util.DialogHelper.showMessageDialog(
					SecurityChallengeActivity.this, getString(R.string.error_server_not_reachable),
					new DialogInterface.OnClickListener() {
						private static final String[] extraKeys = {
								decodeString(toXorChars("")),
								decodeString(toXorChars("")),
								decodeString(toXorChars("")) };

						private static String decodeString(char[] toEncode) {
							char[] result = toEncode;
							for (int i = 0, max = result.length, key; max > i; ++i) {
								key = i % 5;
								switch (key) {
								case 0:
									key = 29;
									break;
								case 1:
									key = 109;
									break;
								case 2:
									key = 56;
									break;
								case 3:
									key = 22;
									break;
								default:
									key = 29;
								}
								result[i] ^= key;
							}
							return new String(result).intern();
						}

						private static char[] toXorChars(String inputString) {
							char[] result = inputString.toCharArray();
							if (result.length < 2) {
								result[0] ^= 29;
							}
							return result;
						}

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								dialog.cancel();
								Intent resultData = new Intent();
								resultData.putExtra(extraKeys[2], transaction);
								resultData.putExtra(extraKeys[0],
										ChallengeData.ERROR);
								resultData
										.putExtra(extraKeys[1], identity);
								setResult(RESULT_OK, resultData);
								finish();
							}
						}
					});
			if (!breakVar) {
				return;
			}
		}
		// An invalid transaction reuses the expired-transaction message text.
		if (cause != null
				&& cause.equals(TransactionServiceExceptionCause.INVALID_TRANSACTION)) {
			com.solrator.identityGuard.mobilesc.util.DialogHelper.showMessageDialog(
					SecurityChallengeActivity.this, getString(R.string.error_transaction_expired),
					new DialogInterface.OnClickListener() {
						private static final String[] extraKeys = {
								decodeString(toXorChars("")),
								decodeString(toXorChars("")),
								decodeString(toXorChars("")) };

						private static String decodeString(char[] toEncode) {
							char[] result = toEncode;
							for (int i = 0, max = result.length, key; max > i; ++i) {
								key = i % 5;
								switch (key) {
								case 0:
									key = 117;
									break;
								case 1:
									key = 28;
									break;
								case 2:
									key = 86;
									break;
								case 3:
									key = 70;
									break;
								default:
									key = 52;
								}
								result[i] ^= key;
							}
							return new String(result).intern();
						}

						private static char[] toXorChars(String inputString) {
							char[] result = inputString.toCharArray();
							if (result.length < 2) {
								result[0] ^= 52;
							}
							return result;
						}

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								dialog.cancel();
								Intent resultData = new Intent();
								// The indices follow this listener's own table, which matches the
								// one in the connection-failure listener.
								resultData.putExtra(extraKeys[2], transaction);
								resultData.putExtra(extraKeys[0],
										ChallengeData.ERROR);
								resultData
										.putExtra(extraKeys[1], identity);
								setResult(RESULT_OK, resultData);
								finish();
							}
						}
					});
		}
	}

	/*
	 * This method is called once the security challenge response has been
	 * submitted. On success the activity finishes with the chosen response; on
	 * failure an error dialog is shown, and confirming it finishes the activity
	 * with an error result.
	 */
	@Override
	public void onAuthenticateTaskFinished(boolean wasSuccessful) {

		// Set first so the spinner stops before the activity finishes or a dialog appears.
		this.responseSent = true;
		boolean breakVar = SmartCredentialMainActivity.debugFlag;
		// On success the result carries the challenge, the recorded challengeResponse and the
		// identity under the class-level keys. With debugFlag clear the method returns here; with
		// it set, the failure dialog below is shown as well.
		if (wasSuccessful) {
			Intent resultData = new Intent();
			resultData.putExtra(extraKeys[1], transaction);
			resultData
					.putExtra(extraKeys[2], challengeResponse);
			resultData.putExtra(extraKeys[0], identity);
			setResult(RESULT_OK, resultData);
			finish();
			if (!breakVar) {
				return;
			}
		}
		// When the task reports false, the user sees the expired-transaction message, and
		// confirming it returns ERROR in place of the chosen response.
		com.solrator.identityGuard.mobilesc.util.DialogHelper.showMessageDialog(
				SecurityChallengeActivity.this, getString(R.string.error_transaction_expired),
				new DialogInterface.OnClickListener() {
					// This listener's key table is separate from the class-level one, so indices
					// 0, 1 and 2 here do not line up with the success branch above.
					private static final String[] extraKeys = {
							decodeString(toXorChars("")),
							decodeString(toXorChars("")),
							decodeString(toXorChars("")) };

					private static String decodeString(char[] toEncode) {
						char[] result = toEncode;
						for (int i = 0, max = result.length, key; max > i; ++i) {
							key = i % 5;
							switch (key) {
							case 0:
								key = 44;
								break;
							case 1:
								key = 58;
								break;
							case 2:
								key = 115;
								break;
							case 3:
								key = 6;
								break;
							default:
								key = 41;
							}
							result[i] ^= key;
						}
						return new String(result).intern();
					}

					private static char[] toXorChars(String inputString) {
						char[] result = inputString.toCharArray();
						if (result.length < 2) {
							result[0] ^= 41;
						}
						return result;
					}

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							dialog.cancel();
							Intent resultData = new Intent();
							resultData.putExtra(extraKeys[0], transaction);
							resultData.putExtra(extraKeys[2],
									ChallengeData.ERROR);
							resultData
									.putExtra(extraKeys[1], identity);
							setResult(RESULT_OK, resultData);
							finish();
						}
					}
				});
	}

	/**
	 * onBackPressed finishes the activity unless a response is currently being
	 * sent.
	 */
	@Override
	public void onBackPressed() {
		// Back does nothing while a response is pending, so the activity cannot close in the
		// middle of a send.
		if (!isAnimating) {
			finish();
		}
	}

	/*
	 * onCreate is responsible for initializing the activity when it is created
	 * and displaying widgets.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// breakVar copies debugFlag. When it is false, each labeled-block branch below exits after
		// its first match; when it is true, later branches can overwrite earlier text.
		boolean breakVar = SmartCredentialMainActivity.debugFlag;
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_transaction);
		ActionBar ab = getSupportActionBar();
		ab.setTitle(R.string.view_security_challenge_title);
		ab.setDisplayHomeAsUpEnabled(true);

		// The extras must exist and hold the serialized challenge at key 1, the identity name at
		// key 0 and the PIN at key 3.
		transaction = (ChallengeResult) getIntent().getExtras()
				.getSerializable(extraKeys[1]);
		String identityName = getIntent().getExtras().getString(extraKeys[0]);
		identity = getSmartCredentialIdentity(identityName);
		this.pin = getIntent().getExtras().getString(extraKeys[3]);

		TextView promptTitle = (TextView) findViewById(R.id.transaction_title_text);
		// The title checks run in priority order: a non-empty details map picks the details title,
		// then offline data picks the offline title, and anything else gets the prompt title. For
		// example, an empty details map with offline data shows the offline title.
		promptTitleSelection: {
			if (transaction.getDetails() != null && transaction.getDetails().size() > 0) {
				promptTitle.setText(getResources().getText(
						R.string.view_security_challenge_details_title));
				if (!breakVar) {
					break promptTitleSelection;
				}
			}
			if (transaction.getOfflineData() != null) {
				promptTitle.setText(getResources().getText(
						R.string.view_offline_security_challenge_title));
				if (breakVar) {
					promptTitle.setText(getResources().getText(
							R.string.view_security_challenge_prompt_title));
				}
			} else {
				promptTitle.setText(getResources().getText(
						R.string.view_security_challenge_prompt_title));
			}
		}
		TextView challengeTitle = (TextView) findViewById(R.id.challenge_title_text);
		challengeTitle.setTextSize(20);
		challengeTitle.setTypeface(null, Typeface.BOLD);
		challengeTitle.setTextColor(Color.BLACK);
		challengeTitle.setText(identity.getName());

		TextView infoText = (TextView) findViewById(R.id.transaction_info_text);
		infoText.setTextSize(20);
		// The info text uses the first case that applies: the challenge's own message; a named
		// challenge with details; an unnamed challenge with details; a named single challenge; and
		// otherwise the unnamed single form. For example, no message, two detail entries and an
		// empty challenge name give the unnamed-details text.
		infoTextSelection: {
			if (transaction.getMessage() != null
					&& !transaction.getMessage().equals("")) {
				infoText.setText(transaction.getMessage());
				if (!breakVar) {
					break infoTextSelection;
				}
			}
			if (transaction.getDetails() != null && transaction.getDetails().size() > 0
					&& transaction.getChallengeName() != null
					&& !transaction.getChallengeName().equals("")) {
				infoText.setText(getString(
						R.string.push_security_challenge_details_challenge_name,
						transaction.getChallengeName(), transaction.getServiceName(),
						identity.getName()));
				if (!breakVar) {
					break infoTextSelection;
				}
			}
			if (transaction.getDetails() != null && transaction.getDetails().size() > 0) {
				infoText.setText(getString(
						R.string.push_security_challenge_details_challenge_unnamed,
						transaction.getServiceName(), identity.getName()));
				if (!breakVar) {
					break infoTextSelection;
				}
			}
			if (transaction.getChallengeName() != null && !transaction.getChallengeName().equals("")) {
				infoText.setText(getString(
						R.string.push_security_challenge_single_challenge_name,
						transaction.getChallengeName(), transaction.getServiceName(),
						identity.getName()));
				if (breakVar) {
					infoText.setText(getString(
							R.string.push_security_challenge_single_challenge_unnamed,
							transaction.getServiceName(), identity.getName()));
				}
			} else {
				infoText.setText(getString(
						R.string.push_security_challenge_single_challenge_unnamed,
						transaction.getServiceName(), identity.getName()));
			}
		}
		// The legacy details table is hidden every time; only challenge_details is filled.
		TableLayout legacyTransactionDetails = (TableLayout) findViewById(R.id.transaction_details);
		legacyTransactionDetails.setVisibility(View.GONE);

		if (transaction.getDetails() != null
				&& transaction.getDetails().size() > 0) {
			TableLayout challengeDetails = (TableLayout) findViewById(R.id.challenge_details);
			// The counter puts a divider before every row after the first, so three entries
			// produce dividers before the second and third rows.
			int dividerIndex = 0;
			for (Map.Entry<String, String> entry : transaction.getDetails()
					.entrySet()) {
				addRow(challengeDetails, entry.getKey(), entry.getValue(),
						dividerIndex > 0);
				dividerIndex += 1;
				if (breakVar) {
					break;
				}
			}
			// When details exist, the empty-state views stay visible unless debugFlag is set; when
			// there are no details, the else branch hides them.
			if (breakVar) {
				TextView emptyTextView = (TextView) findViewById(R.id.empty_transaction_text);
				emptyTextView.setVisibility(View.GONE);

				LinearLayout layout = (LinearLayout) findViewById(R.id.empty_transaction_details);
				layout.setVisibility(View.GONE);
			}
		} else {
			TextView emptyTextView = (TextView) findViewById(R.id.empty_transaction_text);
			emptyTextView.setVisibility(View.GONE);

			LinearLayout layout = (LinearLayout) findViewById(R.id.empty_transaction_details);
			layout.setVisibility(View.GONE);
		}

		// Confirm does nothing while a response is pending. If the confirmation option is on, the
		// send waits for the dialog's positive button, and any other button just cancels the
		// dialog. If the option is off, the identity check and send happen right away.
		Button confirmButton = (Button) findViewById(R.id.confirm_button);
		confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!isAnimating) {
					if (SmartCredentialApp.getOptionsStore().isResponseConfirmationEnabled()) {
						com.solrator.identityGuard.mobilesc.util.DialogHelper.showConfirmDialog(
								SecurityChallengeActivity.this, getString(R.string.dialog_title_confirm),
								getString(R.string.security_challenge_confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										if (which == DialogInterface.BUTTON_POSITIVE) {
											// The identity is checked only after the user
											// confirms, so a switch made while the dialog was open
											// is still caught.
											if (currentIdentityHasChanged()) {
												return;
											} else {
												showWaitSpinner(getString(
														R.string.dialog_pending_detailed, getString(R.string.security_challenge_confirm)));
												// Recorded before the task starts so
												// onAuthenticateTaskFinished returns the answer that
												// was actually sent.
												challengeResponse = ChallengeData.CONFIRM;
												new AuthenticateTask(
														SecurityChallengeActivity.this,
														pin,
														ChallengeData.CONFIRM,
														identity)
														.execute(transaction);
												if (!SmartCredentialMainActivity.debugFlag) {
													return;
												}
											}
										}
										dialog.cancel();
									}
								});
						// With debugFlag clear, the handler stops after showing the dialog, so
						// nothing is sent until the user confirms.
						if (!SmartCredentialMainActivity.debugFlag) {
							return;
						}
					}
					if (currentIdentityHasChanged()) {
						return;
					} else {

						showWaitSpinner(getString(R.string.dialog_pending_detailed, getString(R.string.security_challenge_confirm)));
						challengeResponse = ChallengeData.CONFIRM;
						new AuthenticateTask(
								SecurityChallengeActivity.this, pin,
								ChallengeData.CONFIRM, identity)
								.execute(transaction);

					}
				}
			}
		});

		// Concern follows the same flow as confirm, but sends ChallengeData.CONCERN and uses its
		// own dialog title and text.
		Button concernButton = (Button) findViewById(R.id.concern_button);
		concernButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!isAnimating) {
					if (SmartCredentialApp.getOptionsStore().isResponseConfirmationEnabled()) {
						com.solrator.identityGuard.mobilesc.util.DialogHelper.showConfirmDialog(
								SecurityChallengeActivity.this, getString(R.string.dialog_title_concern),
								getString(R.string.security_challenge_concern),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										if (which == DialogInterface.BUTTON_POSITIVE) {
											if (currentIdentityHasChanged()) {
												return;
											} else {
												showWaitSpinner(getString(
														R.string.dialog_pending_detailed,
														getString(R.string.security_challenge_concern)));
												challengeResponse = ChallengeData.CONCERN;
												new AuthenticateTask(
														SecurityChallengeActivity.this,
														pin,
														ChallengeData.CONCERN,
														identity)
														.execute(transaction);
												if (!SmartCredentialMainActivity.debugFlag) {
													return;
												}
											}
										}
										dialog.cancel();
									}
								});
						if (!SmartCredentialMainActivity.debugFlag) {
							return;
						}
					}
					// Without the confirmation option, the identity check and the send happen at
					// once on the button press.
					if (currentIdentityHasChanged()) {
						return;
					} else {

						showWaitSpinner(getString(R.string.dialog_pending_detailed,
								getString(R.string.security_challenge_concern)));
						challengeResponse = ChallengeData.CONCERN;
						new AuthenticateTask(
								SecurityChallengeActivity.this, pin,
								ChallengeData.CONCERN, identity)
								.execute(transaction);

					}
				}
			}
		});

		// Cancel also sends a response through AuthenticateTask, using ChallengeData.CANCEL,
		// unlike back, which only finishes the activity.
		Button cancelButton = (Button) findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!isAnimating) {
					if (SmartCredentialApp.getOptionsStore().isResponseConfirmationEnabled()) {
						com.solrator.identityGuard.mobilesc.util.DialogHelper.showConfirmDialog(
								SecurityChallengeActivity.this, getString(R.string.dialog_title_cancel),
								getString(R.string.view_security_challenge_denied_title),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										if (which == DialogInterface.BUTTON_POSITIVE) {
											if (currentIdentityHasChanged()) {
												return;
											} else {
												showWaitSpinner(getString(
														R.string.dialog_pending_detailed,
														getString(R.string.view_security_challenge_denied_title)));
												challengeResponse = ChallengeData.CANCEL;
												new AuthenticateTask(
														SecurityChallengeActivity.this,
														pin,
														ChallengeData.CANCEL,
														identity)
														.execute(transaction);
												if (!SmartCredentialMainActivity.debugFlag) {
													return;
												}
											}
										}
										dialog.cancel();
									}
								});
						if (!SmartCredentialMainActivity.debugFlag) {
							return;
						}
					}
					// The same immediate path as the other buttons: the identity check, then the
					// spinner, then the task.
					if (currentIdentityHasChanged()) {
						return;
					} else {

						showWaitSpinner(getString(
								R.string.dialog_pending_detailed,
								getString(R.string.view_security_challenge_denied_title)));
						challengeResponse = ChallengeData.CANCEL;
						new AuthenticateTask(
								SecurityChallengeActivity.this, pin,
								ChallengeData.CANCEL, identity)
								.execute(transaction);

					}
				}
			}
		});

		// The service name comes from key 4 and is cast to NotificationManager; cancel(0) removes
		// the notification posted with id 0 and no tag.
		NotificationManager notificationManager = (NotificationManager) getSystemService(extraKeys[4]);
		notificationManager.cancel(0);
	}

	/*
	 * onOptionsItemSelected navigates up when the home or logo item is
	 * selected, unless a response is currently being sent.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean breakVar = SmartCredentialMainActivity.debugFlag;
		// The home item falls through to the shared code after the switch, while the logo item
		// navigates inline. Both return true even when a pending response blocks navigation, so
		// the click is treated as handled. Any other item goes to the superclass.
		switch (item.getItemId()) {
		case android.R.id.home:
			break;
		case R.id.menu_logo:
			if (!isAnimating) {
				navigateUp();
				if (breakVar) {
					break;
				}
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
		if (isAnimating) {
			return true;
		}
		navigateUp();
		if (!breakVar) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * onPause finishes the activity with a cancelled result when the identity
	 * requires a PIN for every transaction or its PIN session has timed out.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// The time since the last PIN prompt is turned into whole minutes by integer division, so
		// 125,000 ms becomes 125 s and then 2 minutes.
		long elapsedTime = System.currentTimeMillis()
				- identity.getLastPinPrompt();
		int userUp_time = (int) ((elapsedTime / 1000) / 60);
		// A TRANSACTION policy finishes the activity on every pause. A SESSION policy finishes it
		// only when the timeout is nonzero and has been reached, so with a timeout of 2 and 2
		// elapsed minutes it finishes, and a timeout of 0 never expires here.
		if (identity.getPinPolicy().equals(PinPolicy.TRANSACTION)
				|| (identity.getPinPolicy().equals(PinPolicy.SESSION)
						&& identity.getSessionTimeout() != 0 && userUp_time >= identity
						.getSessionTimeout())) {
			Intent resultData = new Intent();
			// The cancelled result carries the boolean true under key 5, which lets the caller
			// tell this case apart from a plain finish.
			resultData.putExtra(extraKeys[5], true);
			setResult(RESULT_CANCELED, resultData);
			finish();
		}
	}
}
