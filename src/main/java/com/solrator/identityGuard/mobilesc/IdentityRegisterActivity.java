/*
 * Turns an identity in the app's store into a registered one, starting either from a link whose
 * query parameters describe the enrollment or from a list position passed as an intent extra. For
 * secure links, the user's password is stretched into 64 bytes of key material. That material
 * checks a MAC over the link's parameters and decrypts a JSON payload that fills the form. Saving
 * validates the form, resolves or creates the store entry, and then fetches the transaction URL
 * with RetrieveTransactionUrlTask. Its callback starts ChallengeTask when encode is true and
 * ActivationTask otherwise, and the challenge, input-dialog and enroll callbacks in this class
 * then handle PIN entry and the outcome. Flags such as registrationComplete, isAnimating and
 * addressFetched are shared with background spinner threads and gate the menu, the back key and
 * the Up button.
 */
package com.solrator.identityGuard.mobilesc;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.ActionBar;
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
import com.solrator.identityGuard.mobilesc.tasks.RetrieveTransactionUrlTask;
import com.solrator.identityGuard.mobilesc.tasks.EnrollTaskListener;
import com.solrator.identityGuard.mobilesc.tasks.ChallengeTaskListener;
import com.solrator.identityGuard.mobilesc.tasks.RetrieveTransactionUrlTaskListener;
import com.solrator.identityGuard.mobilesc.util.DialogHelper;
import com.solrator.identityGuard.mobilesc.util.Logger;
import com.google.android.gcm.GCMRegistrar;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements four listener interfaces so the background tasks and InputDialogFragment report back
 * to this activity. Every callback reads and writes the same mutable fields, so the order in which
 * tasks complete decides the state the next step sees.
 */
@SuppressLint("NewApi")
public class IdentityRegisterActivity extends SherlockFragmentActivity implements
      ChallengeTaskListener, EnrollTaskListener, 
      InputDialogFragment.InputDialogListener, RetrieveTransactionUrlTaskListener {

	/**
	 * Canonical text built by getStringToMac from a secure link's query parameters; it is the
	 * input that the link's mac value is checked against.
	 */
	private String stringToMac;
	/**
	 * The store entry being registered. It is null until resolved from the link, the list position
	 * or a name during save, and it is replaced whenever an entry is removed and re-added.
	 */
	private SmartCredentialIdentity identity;
	/**
	 * True on the path that sends the registration password and ID with ChallengeTask; false when
	 * those rows are hidden and ActivationTask is used instead. It also picks which completion
	 * text doSave and onEnrollTaskFinished show.
	 */
	private boolean encode = true;
	private EditText transactionUrl;
	private EditText registrationPassword;
	private EditText scId;
	/**
	 * Base64 text from the secure link: its first 8 decoded bytes are the key-derivation salt and
	 * the remaining bytes are the ciphertext.
	 */
	private String enc;
	/**
	 * Expected MAC from the link, compared with the trimmed Base64 of the truncated tag computed
	 * in doMac.
	 */
	private String mac;
	private EditText nameField;
	private ToggleButton supportsNotifications;
	/**
	 * Identity name taken from the link or the decrypted payload, cut to the 20-character limit
	 * before it is used.
	 */
	private String name;
	/**
	 * Computed when the transaction URL arrives: true if the identity has no URL yet, the URL
	 * changed, or this is an update. The encode-path confirmation starts ChallengeTask only when
	 * it is set.
	 */
	private boolean sendEnroll;
	/**
	 * Result of the first challenge round, kept so the PIN dialog callback can pass it to the next
	 * ChallengeTask.
	 */
	private ChallengeResult2 challengeResult;
	/**
	 * Set when the requested name already belongs to an identity with a transaction URL; doSave
	 * then resolves an entry by the edited name instead.
	 */
	private boolean duplicate = false;
	/**
	 * Volatile because a spinner thread started in onRetrieveTransactionUrlTaskFinished polls it;
	 * once it is true, onPrepareOptionsMenu hides the save item.
	 */
	private volatile boolean registrationComplete = false;
	private boolean isUpdate = false;
	/**
	 * Volatile because the spinner threads write it; while it is true, the back key, save and
	 * cancel are ignored so a running task is not interrupted.
	 */
	private volatile boolean isAnimating = false;
	/**
	 * Marks a failure after which onSavePrompt leaves the screen instead of offering to save;
	 * doSave also sets it on a Bluetooth identity mismatch.
	 */
	private boolean badRegPwd = false;
	/**
	 * Written by onRetrieveTransactionUrlTaskFinished and polled by the thread started in
	 * showWaitSpinner, which dismisses its progress dialog once this turns true.
	 */
	private volatile boolean addressFetched = false;
	/**
	 * Records that leaving was triggered by the Up button, so exit paths call navigateUp instead
	 * of finish.
	 */
	private boolean upPressed = false;
	/**
	 * Set when a PIN or password dialog comes back empty; doSave uses it to clear
	 * registrationComplete so the user can try again.
	 */
	private boolean pinPromptCancelled = false;
	
	
	/**
	 * Strings used across the class (algorithm and charset names, query keys, expected task error
	 * values, log text). They are produced once at class initialization by toCharBuffer followed
	 * by decodeString, and are referenced only by index.
	 */
	private static final String[] lookupStrings = {
		decodeString(toCharBuffer("")),
		decodeString(toCharBuffer("")),
		decodeString(toCharBuffer("")),
		decodeString(toCharBuffer("")),
		decodeString(toCharBuffer("")),
		decodeString(toCharBuffer("")),
		decodeString(toCharBuffer("")),
		decodeString(toCharBuffer("")),
		decodeString(toCharBuffer("")),
		decodeString(toCharBuffer("")),
		decodeString(toCharBuffer("")),
		decodeString(toCharBuffer("")),
		decodeString(toCharBuffer("")),
		decodeString(toCharBuffer("")),
		decodeString(toCharBuffer("")),
		decodeString(toCharBuffer("")),
		decodeString(toCharBuffer("")),
		decodeString(toCharBuffer("")),
		decodeString(toCharBuffer("")),
		decodeString(toCharBuffer("")),
		decodeString(toCharBuffer("")),
		decodeString(toCharBuffer("")),
		decodeString(toCharBuffer("")),
		decodeString(toCharBuffer("")),
		decodeString(toCharBuffer("")),
		decodeString(toCharBuffer("")),
		decodeString(toCharBuffer("")),
		decodeString(toCharBuffer("")),
		decodeString(toCharBuffer("")),
		decodeString(toCharBuffer("")),
		decodeString(toCharBuffer("")),
		decodeString(toCharBuffer("")),
		decodeString(toCharBuffer("")),
		decodeString(toCharBuffer("")),
		decodeString(toCharBuffer("")),
		decodeString(toCharBuffer("")),
		decodeString(toCharBuffer("")),
		decodeString(toCharBuffer("")),
		decodeString(toCharBuffer("")),
		decodeString(toCharBuffer("")),
		decodeString(toCharBuffer("")),
		decodeString(toCharBuffer("")),
		decodeString(toCharBuffer("")),
		decodeString(toCharBuffer("")),
		decodeString(toCharBuffer("")),
		decodeString(toCharBuffer("")),
		decodeString(toCharBuffer("")),
		decodeString(toCharBuffer("")),
		decodeString(toCharBuffer("")),
		decodeString(toCharBuffer("")),
		decodeString(toCharBuffer(""))
		};

	/**
	 * Does its work through post on the image view, so it can be called from task callbacks.
	 * Starting pins the orientation to NOSENSOR, which keeps a rotation from recreating the
	 * activity mid-task; it also shows the animation and sets isAnimating. Stopping restores
	 * sensor orientation, hides the image and clears isAnimating. Nothing happens if the image or
	 * its AnimationDrawable background is missing.
	 */
	private void animateEncoding(boolean start) {

		final boolean display = start;
		ImageView image = (ImageView) findViewById(R.id.rotate);

		if (image != null) {
			final AnimationDrawable encoding = (AnimationDrawable) image
					.getBackground();
			if (encoding != null) {
				final ImageView imageView = image;
				imageView.post(new Runnable() {
					public void run() {
						if (display) {
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
							imageView.setVisibility(View.VISIBLE);
							imageView.bringToFront();
							isAnimating = true;
							encoding.start();
						} else {
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
							encoding.stop();
							isAnimating = false;
							imageView.setVisibility(View.GONE);
						}
					}
				});
			}
		}
	}

	/**
	 * Decrypts data with the given key and IV, using the cipher transformation in
	 * lookupStrings[20] and the key algorithm in lookupStrings[21]. Each listed crypto exception
	 * is logged and yields null instead of propagating.
	 */
	private byte[] decryptData(byte[] key, byte[] iv, byte[] data) {
		SecretKeySpec keySpec = null;
		IvParameterSpec ivSpec = null;
		byte[] ret = null;
		try {
			keySpec = new SecretKeySpec(key, lookupStrings[21]);
			ivSpec = new IvParameterSpec(iv);

			Cipher cipher = Cipher.getInstance(lookupStrings[20]);
			cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
			ret = cipher.doFinal(data);
		} catch (NoSuchAlgorithmException e) {
			Logger.error(lookupStrings[23], e);
		} catch (NoSuchPaddingException e) {
			Logger.error(lookupStrings[18], e);
		} catch (InvalidAlgorithmParameterException e) {
			Logger.error(lookupStrings[19], e);
		} catch (InvalidKeyException e) {
			Logger.error(lookupStrings[19], e);
		} catch (BadPaddingException e) {
			Logger.error(lookupStrings[22], e);
		} catch (IllegalBlockSizeException e) {
			Logger.error(lookupStrings[22], e);
		}
		return ret;
	}

	/**
	 * Base64-decodes enc and passes its first 8 bytes as the salt to doPbkdf2, returning 64 bytes
	 * of key material. Returns null if the charset lookup fails, or whatever doPbkdf2 returns on
	 * failure.
	 */
	private byte[] deriveKeys(String password) {

		byte[] ret = null;
		try {
			byte[] eb = enc.getBytes(lookupStrings[3]);
			byte[] salt = Base64.decode(eb, 0);
			byte[] saltTrim = Arrays.copyOfRange(salt, 0, 8);

			ret = doPbkdf2(password, saltTrim);

		} catch (UnsupportedEncodingException e) {
			Logger.error(lookupStrings[47], e);
		}
		return ret;
	}

	/**
	 * Switches the header to the activation wording for the given name; it is also used after a
	 * duplicate name is found, to invite a new name.
	 */
	private void displayActivateIdentityText(String idName) {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.activate_identity_action_bar_text);

		TextView title = (TextView) findViewById(R.id.title);
		title.setText(R.string.activate_identity_title_text);

		TextView text1 = (TextView) findViewById(R.id.text1);
		text1.setText(R.string.activate_identity_text_1);

		TextView text2 = (TextView) findViewById(R.id.text2);

		String text = getString(R.string.activate_identity_text_2, idName);
		text2.setText(text);
	}

	/**
	 * Alert for a malformed link; confirming closes the screen, through navigateUp when Up started
	 * the exit.
	 */
	private void displayInvalidLinkAlert() {

		DialogHelper.showAlert(this,
		getString(R.string.activate_identity_invalid_url),
		new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				// Close activity after dismiss
				if (which == DialogInterface.BUTTON_POSITIVE) {
					dialog.cancel();
					if (upPressed) {
						navigateUp();
					} else {
						finish();
					}
				}
			}
		});
	}

	/**
	 * Alert for a wrong secure-link password or an unreadable payload. Confirming prompts for the
	 * password again unless Up was pressed, so the user gets repeated attempts.
	 */
	private void displayInvalidSecureLinkAlert() {
		DialogHelper.showAlert(this,
		getString(R.string.secure_decode_invalid_password),
		new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				if (which == DialogInterface.BUTTON_POSITIVE) {
					dialog.cancel();
					if (upPressed) {
						navigateUp();
					} else {
						promptForPassword();
					}
				}
			}
		});
	}

	/**
	 * Reads identity.getName(), so identity must be resolved before this is called.
	 */
	private void displayRegisterIdentityText() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.register_identity_action_bar_text);

		TextView title = (TextView) findViewById(R.id.title);
		title.setText(R.string.register_identity_title_text);

		TextView text1 = (TextView) findViewById(R.id.text1);
		text1.setText(R.string.register_identity_text_1);

		TextView text2 = (TextView) findViewById(R.id.text2);

		String text = getString(R.string.register_identity_text_2, identity.getName());
		text2.setText(text);
	}

	private void displayUpdateIdentityText(String idName) {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.update_identity_action_bar_text);

		TextView title = (TextView) findViewById(R.id.title);
		title.setText(R.string.update_identity_title_text);

		TextView text1 = (TextView) findViewById(R.id.text1);
		text1.setText(R.string.update_identity_text_1);

		TextView text2 = (TextView) findViewById(R.id.text2);

		String text = getString(R.string.update_identity_text_2, idName);
		text2.setText(text);
	}

	/**
	 * Computes the MAC of data's bytes with the algorithm in lookupStrings[46], keeps the first 12
	 * bytes and returns their Base64 text. Twelve bytes encode to exactly 16 characters with no
	 * padding. Returns null on any key, algorithm or charset failure. The local stringToMac
	 * shadows the field of the same name, which this method leaves unchanged.
	 */
	private String doMac(byte[] key, String data) {

		SecretKey secretKey = null;
		String stringToMac = null;
		try {
			Mac hmacSha1 = Mac.getInstance(lookupStrings[46]);
			secretKey = new SecretKeySpec(key, lookupStrings[46]);
			hmacSha1.init(secretKey);

			byte[] db = data.getBytes(lookupStrings[3]);
			byte[] hmacDigest = Arrays.copyOfRange(
					hmacSha1.doFinal(db), 0, 12);
			String h = new String(Base64.encode(hmacDigest, 0));
			stringToMac = h;
		} catch (InvalidKeyException e) {
			Logger.error(lookupStrings[45], e);
			stringToMac = null;
		} catch (NoSuchAlgorithmException e) {
			Logger.error(lookupStrings[43], e);
			stringToMac = null;
		} catch (UnsupportedEncodingException e) {
			Logger.error(lookupStrings[44], e);
			stringToMac = null;
		}
		return stringToMac;
	}

	/**
	 * Stretches the password with the salt over 1000 iterations into 512 bits, i.e. 64 bytes,
	 * which is exactly the length verifyMacAndDecryptData splits into encryption key, MAC key and
	 * IV. Wrapping the result in SecretKeySpec only relabels the bytes; the returned array is the
	 * raw derived key.
	 */
	private byte[] doPbkdf2(String password, byte[] salt) {

		byte[] ret = null;
		SecretKeyFactory factory;
		try {

			factory = SecretKeyFactory.getInstance(lookupStrings[48]);

			PBEKeySpec pbe = new PBEKeySpec(password.toCharArray(), salt, 1000, 512);

			SecretKey tmp = factory.generateSecret(pbe);
			SecretKey sk = new SecretKeySpec(tmp.getEncoded(), lookupStrings[21]);
			ret = sk.getEncoded();

		} catch (NoSuchAlgorithmException e) {

			Logger.error(lookupStrings[50], e);
		} catch (InvalidKeySpecException e) {
			Logger.error(lookupStrings[49], e);
		}
		return ret;
	}

	/**
	 * Validates the form and starts the save. Returns true once the transaction-URL lookup is
	 * launched or a finished registration is re-announced, and false when validation stops it. The
	 * actual registration continues later in onRetrieveTransactionUrlTaskFinished.
	 */
	private boolean doSave() {
		boolean saved = false;
		
		// Hides the soft keyboard both for later focus changes and right now, so the alerts that
		// follow are not covered by it.
		getWindow().setSoftInputMode(
			WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	
		InputMethodManager imm = (InputMethodManager) getSystemService(
				lookupStrings[17]);
		if (imm != null) {
			if (getCurrentFocus() != null) {
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			}
		}
				
		// A cancelled PIN or password dialog set registrationComplete; clearing it here lets this
		// save take the normal path instead of re-announcing completion.
		if (registrationComplete && pinPromptCancelled) {
			registrationComplete = false;
		}
		
		// Refuses to proceed when a Bluetooth device is connected and the store's current identity
		// holds different data from this one. badRegPwd then makes the next back or cancel leave
		// the screen.
		if (SmartCredentialMainActivity.getBluetoothService() != null
			&& SmartCredentialMainActivity.getBluetoothService()
					.getConnectedDevice() != null
			&& !SmartCredentialApp.getSmartCredentialIdentityStore().getCurrentIdentity()
					.getData(IdentityRegisterActivity.this)
					.equals(identity.getData(IdentityRegisterActivity.this))) {

			DialogHelper.showAlert(this,
			 getString(R.string.match_bluetooth_device));

			badRegPwd = true;

		} else if (registrationComplete) {

			if (encode) {
				if (isUpdate) {
					DialogHelper.showAlert(this,
						getString(R.string.activate_identity_password_updated) + " "
							+ identity.getFileValue(this),
						R.string.activate_identity_finished_title);
				} else {
					DialogHelper.showAlert(this,
						getString(R.string.activate_identity_finished_success) + " "
							+ identity.getFileValue(this),
						R.string.activate_identity_finished_title);
				}
			} else {
				DialogHelper.showAlert(this,
					getString(R.string.activate_identity_pin_update),
					R.string.activate_identity_pin_update_title);
			}
			saved = true;

		} else {

			String url = transactionUrl.getText().toString().trim();
			String rp = registrationPassword.getText().toString().trim();
			String scIdStr = scId.getText().toString().trim();

			if (url == null || url.length() == 0) {
				DialogHelper.showAlert(this,
				getString(R.string.provider_address_cannot_be_blank));

				transactionUrl.setText(identity.getProviderAddress());

			} else if (encode && (rp == null || rp.length() == 0)) {
				DialogHelper.showAlert(this,getString(R.string.password_cannot_be_blank));
			} else if (encode && (scIdStr == null || scIdStr.length() == 0)) {
				DialogHelper.showAlert(this,getString(R.string.userid_cannot_be_blank));
			} else {

				// A case-insensitive name clash with another identity that already has a
				// transaction URL aborts the save, returning false.
				if (encode) {
					// Check to see that the name does not match an identity 
					// that has a transaction URL already
					
					IdentityStore sims = SmartCredentialApp
							.getSmartCredentialIdentityStore();
					SmartCredentialIdentity[] ids = sims.getIdentities();
					for (SmartCredentialIdentity i : ids) {

						if (i.getName().equalsIgnoreCase(
								nameField.getText().toString().trim())) {
							if (i.hasTransactionUrl()
									&& !i.equals(identity)) {
								DialogHelper.showAlert(this,
								getString(R.string.identity_already_exists));
								return saved;
							}
						}
					}
				}

				// if the user did not select the correct matching
				// inactive identity, look one up by name.
				if (identity == null && duplicate == true) {
					IdentityStore sims = SmartCredentialApp
							.getSmartCredentialIdentityStore();
					SmartCredentialIdentity[] ids = sims.getIdentities();
					for (SmartCredentialIdentity i : ids) {

						if (i.getName().equalsIgnoreCase(
								nameField.getText().toString().trim())
							&& (!i.hasTransactionUrl() || isUpdate == true)) {
							identity = i;
							duplicate = false;

						} else if (i.getName().equalsIgnoreCase(
								nameField.getText().toString().trim())
							&& i.hasTransactionUrl() == true) {
							duplicate = true;
						} else {
							duplicate = false;
						}
						
						// With debugFlag set, only the first entry is examined; the same early
						// break appears in each store loop in this class.
						if (SmartCredentialMainActivity.debugFlag) {
							break;
						}
					}

					// this is a new name, create one
					if (identity == null && duplicate == false) {
						String n = nameField.getText().toString()
								.trim();
						sims.addIdentity(n, false, false, "", url,
								false);
						for (SmartCredentialIdentity id : SmartCredentialApp
								.getSmartCredentialIdentityStore().getIdentities()) {

							if (id.getName().equalsIgnoreCase(n)) {
								identity = id;
							}
						}
					}
				}

				// The spinner thread ends when the fetch task's callback sets addressFetched.
				showWaitSpinner();
				getTransactionUrlFromConfigJson(url);

				saved = true;
			}
		}
		return saved;
	}

	private void endActivity() {
		finish();
	}

	/**
	 * Assigns the last case-insensitive name match to the identity field and returns it; with no
	 * match, the field keeps and returns its previous value.
	 */
	private SmartCredentialIdentity getIdentityByName(String nameStr) {

		IdentityStore sims = SmartCredentialApp
				.getSmartCredentialIdentityStore();
		SmartCredentialIdentity[] ids = sims.getIdentities();
		for (SmartCredentialIdentity i : ids) {
			if (i.getName().equalsIgnoreCase(nameStr)) {
				identity = i;
			}
			if (SmartCredentialMainActivity.debugFlag) {
				break;
			}
		}
		return identity;
	}

	/**
	 * Resolves identity from the decrypted name. An entry without a transaction URL is adopted. An
	 * entry with a URL is adopted only during an update; otherwise duplicate is set, the name
	 * field unlocked and an alert shown so the user picks another name. With no match, identity
	 * and duplicate stay as they were.
	 */
	private void getIdentityFromName() {

		IdentityStore sims = SmartCredentialApp
				.getSmartCredentialIdentityStore();
		SmartCredentialIdentity[] ids = sims.getIdentities();
		for (SmartCredentialIdentity i : ids) {

			if (i.getName().equalsIgnoreCase(name)) {
				if (i.hasTransactionUrl()) {
					if (isUpdate) {
						identity = i;
					} else {
						duplicate = true;

						// if there is no current identity name, prompt for new
						// name
						nameField.setEnabled(true);
						
						DialogHelper.showAlert(this,
						getString(R.string.identity_already_exists));

						// this alerts the user to input a new identity name
						displayActivateIdentityText(name);
					}
				} else {
					identity = i;
				}
			}

			if (SmartCredentialMainActivity.debugFlag) {
				break;
			}
		}
	}

	/**
	 * Used when no entry was resolved by name. With more than one stored identity, a new entry is
	 * added. Otherwise the first entry is renamed and reused when its checkStatus is 0, and a new
	 * entry is added for any other status.
	 */
	private void getIdentityNonDuplicate(String url) {
		
		IdentityStore sims = SmartCredentialApp
				.getSmartCredentialIdentityStore();
		if (sims.getIdentityCount() > 1) {

			sims.addIdentity(name, false, false,
					"", url, false);
			identity = getIdentityByName(name);

		} else {

			SmartCredentialIdentity first = sims.getIdentities()[0];
			
			if (first.checkStatus(IdentityRegisterActivity.this) != 0) {

				sims.addIdentity(name, false, false,
						"", url, false);
				identity = getIdentityByName(name);
			} else {
				identity = first;
				identity.setName(name);
			}
		}
	}

	/**
	 * Builds the MAC input from every query parameter except the one named by lookupStrings[16],
	 * which carries the MAC itself. Each name is followed directly by its URL-encoded value, in
	 * the iteration order of getQueryParameterNames, and the last character of the joined text is
	 * dropped. Any change to this format changes the MAC input and breaks verification of existing
	 * links.
	 */
	private String getStringToMac(Uri uri) {
		String ret = "";
		try {
			Set<String> qpn = uri.getQueryParameterNames();
			for (String p : qpn) {
				if (!p.equals(lookupStrings[16])) {
					ret += p + "" + URLEncoder.encode(uri.
						getQueryParameter(p), lookupStrings[3]) + "";
				}
				if (SmartCredentialMainActivity.debugFlag) {
					break;
				}
			}

		} catch (UnsupportedEncodingException e) {
		}
		ret = ret.substring(0, (ret.length() - 1));

		return ret;
	}

	/**
	 * Runs RetrieveTransactionUrlTask on the provider address; the result comes back in
	 * onRetrieveTransactionUrlTaskFinished.
	 */
	private void getTransactionUrlFromConfigJson(String providerAddress) {
		new RetrieveTransactionUrlTask(this).execute(providerAddress);
	}

	/**
	 * Returns to IdentityEditActivity with this identity's index in the store. The index is
	 * matched by equality, or by name when identity is null; the last match wins and 0 is the
	 * fallback. When NavUtils reports that the parent is not in the current task, a fresh stack of
	 * the main and edit activities is built and this screen finishes.
	 */
	private void navigateUp() {

		IdentityStore sims = SmartCredentialApp
				.getSmartCredentialIdentityStore();
		int p = 0;
		for (int i = 0; i < sims.getIdentities().length; i++) {
			if ((identity != null && identity.equals(sims.getIdentities()[i]))
					|| (identity == null && name.equals(sims.getIdentities()[i]
							.getName()))) {
				p = i;
			}
		}

		// Navigate to parent activity
		Intent upIntent = new Intent(this, IdentityEditActivity.class);
		upIntent.putExtra(SmartCredentialIdentity.class.getName(), p);

		if (NavUtils.shouldUpRecreateTask(this, upIntent)) {

			Intent i = new Intent(this, SmartCredentialMainActivity.class);

			TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(this);
			taskStackBuilder.addNextIntent(i);
			taskStackBuilder.addNextIntent(upIntent);
			taskStackBuilder.startActivities();

			this.finish();

		} else {

			NavUtils.navigateUpTo(this, upIntent);

		}

	}

	/**
	 * Decides what leaving the screen does. After a terminal failure (badRegPwd), it navigates up
	 * or finishes right away. If the form still holds unsent registration data, it asks whether to
	 * save: yes runs doSave, and no leaves. Otherwise it leaves directly.
	 */
	private void onSavePrompt() {
		
		if (badRegPwd) {
			// finish activity again then
			if (upPressed) {
				navigateUp();
				return;
			} else {
				finish();
			}
		}

		// && binds tighter than ||, so the prompt appears in two cases, both only while
		// registration is incomplete. The first is the encode path with address, password and ID
		// all filled. The second is any path with an address when the identity has no transaction
		// URL yet or this is an update.
		if (encode && !transactionUrl.getText().toString().trim().equals("")
			&& !registrationPassword.getText().toString().trim().equals("")
			&& !scId.getText().toString().trim().equals("")
			&& !registrationComplete
		|| !transactionUrl.getText().toString().trim().equals("")
			&& (identity.getTransactionUrl() == null || identity.getTransactionUrl().equals("") || isUpdate)
			&& !registrationComplete) {

			String m = "";
			// Message priority is update first, then the encode path, then the PIN-only path.
			if (isUpdate) {
				m = getString(R.string.activate_identity_dialog_text_3);
			} else if (encode) {
				m = getString(R.string.activate_identity_dialog_text_1);
			} else {
				m = getString(R.string.activate_identity_dialog_text_2);
			}
			DialogHelper.showPrompt(
			IdentityRegisterActivity.this, m,
			new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {

					if (which == DialogInterface.BUTTON_POSITIVE) {
						dialog.dismiss();
						doSave();
					} else {

						// allow user to go back to previous screen
						dialog.cancel();
						if (upPressed) {
							navigateUp();
						} else {
							finish();
						}
					}
				}
			});

		} else {

			// allow user to go back to previous screen
			if (upPressed) {
				navigateUp();
			} else {
				finish();
			}
		}
	}

	/**
	 * Shows the password dialog for a secure link; the answer arrives in onFinishedDialog as
	 * DialogType.PASSWORD. If the dialog is still open after prompt_dismiss_timeout milliseconds
	 * it is dismissed, using dismissAllowingStateLoss so this still works after the activity has
	 * saved its state.
	 */
	private void promptForPassword() {

		FragmentManager fm = getSupportFragmentManager();

		// get a new instance of the FragmentDialog fragment
		final InputDialogFragment inputDialogFragment = new InputDialogFragment();

		// package arguments into a bundle for the Fragment
		Bundle args = new Bundle();
		args.putInt(lookupStrings[15], R.string.secure_link_title);
		args.putString(lookupStrings[14], getString(R.string.secure_link_dialog_text));
		args.putString(lookupStrings[13],
				InputDialogFragment.DialogType.PASSWORD.toString());

		// bind the arguments to the Fragment instance
		inputDialogFragment.setArguments(args);

		// show the Fragment we just bound arguments to
		inputDialogFragment.show(fm,
				getResources().getString(R.string.secure_link_title));

		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				inputDialogFragment.dismissAllowingStateLoss();
			}
		}, getResources().getInteger(R.integer.prompt_dismiss_timeout));
	}

	/**
	 * When getCount returns 0, the PIN step is skipped: the new_pin_at_next_enroll alert is shown,
	 * registration is marked complete and the menu refreshed to hide save. Otherwise it shows the
	 * PIN dialog, answered in onFinishedDialog as PIN_PROMPT, with the same timed dismissal as
	 * promptForPassword.
	 */
	private void promptForPin() {

		if (identity.getCount(this) == 0) {
			String m = getString(R.string.activate_identity_new_pin_at_next_enroll, identity.getName());
			DialogHelper.showAlert(this, m);
			registrationComplete = true;
			invalidateOptionsMenu();
			return;

		}

		// get a new instance of the FragmentDialog fragment
		final InputDialogFragment inputDialogFragment = new InputDialogFragment();

		// package arguments into a bundle for the Fragment
		Bundle args = new Bundle();
		args.putInt(lookupStrings[15], R.string.pin_dialog_title);
		String message = getString(R.string.pin_dialog_prompt, identity.getName());
		message += " " + getString(R.string.pin_dialog_text);
		args.putString(lookupStrings[14], message);
		args.putString(lookupStrings[13],
				InputDialogFragment.DialogType.PIN_PROMPT.toString());

		// bind the arguments to the Fragment instance
		inputDialogFragment.setArguments(args);

		// show the Fragment we just bound arguments to
		inputDialogFragment.show(getSupportFragmentManager(),
				this.getResources().getString(R.string.pin_dialog_title));

		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				inputDialogFragment.dismissAllowingStateLoss();
			}
		}, getResources().getInteger(R.integer.prompt_dismiss_timeout));
	}

	/**
	 * Removes identity from the store and adds a fresh entry with the same name and default flag
	 * and the given address, then points identity at it by name. onFinishedDialog calls it when
	 * checkStatus returns 2.
	 */
	private void recreatePartiallyActivatedIdentity(String url) {

		IdentityStore sims = SmartCredentialApp
				.getSmartCredentialIdentityStore();

		// delete entry and recreate it
		boolean defaultIdentity = identity.isDefaultIdentity();
		sims.removeIdentity(identity);

		sims.addIdentity(name,
				defaultIdentity, false, "", url, false);

		// but need to refresh identity variable to the new one
		identity = getIdentityByName(name);
	}

	/**
	 * Shows a modal spinner and starts a thread that loops until addressFetched becomes true,
	 * keeping isAnimating set so back and menu actions are ignored meanwhile. Dialog.dismiss may
	 * be called from a background thread.
	 */
	private void showWaitSpinner() {
		final ProgressDialog progressDialog = ProgressDialog.show(this, null,
				getString(R.string.wait_address_spinner_msg));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		
		new Thread() {
			public void run() {
				while (false == addressFetched) {
					isAnimating = true;

					if (SmartCredentialMainActivity.debugFlag) {
						break;
					}
				}
				progressDialog.dismiss();
				isAnimating = false;
			}
		}.start();
	}

	/**
	 * Splits the 64 derived bytes into a 16-byte encryption key (bytes 0–15), a 32-byte MAC key
	 * (16–47) and a 16-byte IV (48–63). Only when the MAC of stringToMac matches the link's mac is
	 * the ciphertext decrypted and parsed as JSON. Returns null on a MAC mismatch, a MAC failure,
	 * or a charset or JSON error, and the caller treats null as a wrong password.
	 */
	private JSONObject verifyMacAndDecryptData(byte[] derivedKeys,
			String stringToMac) {

		JSONObject jsonData = null;
		byte[] encKey = Arrays.copyOfRange(derivedKeys, 0, 16);
		byte[] macKey = Arrays.copyOfRange(derivedKeys, 16, 48);
		byte[] iv = Arrays.copyOfRange(derivedKeys, 48, 64);

		String returnedMac = doMac(macKey, stringToMac);
		if (returnedMac == null) {
			Logger.error(lookupStrings[6]);

		} else {

			// trim removes the line break that Base64 DEFAULT appends, leaving the 16-character
			// tag for the comparison.
			String trimmedMac = returnedMac.trim();
			trimmedMac.replaceAll(lookupStrings[4], "");

			if (!trimmedMac.equals(mac)) {

				Logger.error(lookupStrings[1]);

			} else {

				String jsonString = null;
				try {

					byte[] ea = enc.getBytes(lookupStrings[3]);
					byte[] ed = Base64.decode(ea, 0);
					// Skips the first 8 bytes, the salt that deriveKeys used.
					byte[] edTrim = Arrays.copyOfRange(ed, 8, ed.length);

					byte[] dec = decryptData(encKey, iv, edTrim);
					jsonString = new String(dec, lookupStrings[3]);
					Logger.debug(lookupStrings[2]);
					jsonData = new JSONObject(jsonString);

				} catch (UnsupportedEncodingException e) {

					Logger.error(lookupStrings[5], e);

				} catch (JSONException e) {
					Logger.error(lookupStrings[0], e);
				}
			}
		}
		return jsonData;
	}
	
	/**
	 * Reverses a position-keyed XOR: each character is XORed with one of five fixed values chosen
	 * by its index modulo 5. The array is changed in place and the resulting string is interned.
	 */
	private static String decodeString(char[] x) {
		int kl = x.length;
		for (int i = 0; i < kl; i++) {
			int keyValue;
			switch (i % 5) {
			case 0:
				keyValue = 117;
				break;
			case 1:
				keyValue = 68;
				break;
			case 2:
				keyValue = 13;
				break;
			case 3:
				keyValue = 126;
				break;
			default:
				keyValue = 91;
			}
			x[i] = (char) (x[i] ^ keyValue);
		}
		return (new String(x)).intern();
	}

	/**
	 * Copies the string's characters; a single-character string also has its first character XORed
	 * with 0x5b before decodeString runs.
	 */
	private static char[] toCharBuffer(String x) {
		char[] ret = x.toCharArray();
		if (ret.length < 2) ret[0] ^= 0x5b;
		return ret;
	}

	
	/*** All Android Specific support code below this line. **/
	
	@Override
	public void onBackPressed() {
		// Back is ignored while an animation or spinner runs; otherwise onSavePrompt decides
		// whether to leave.
		if (!isAnimating) {
			onSavePrompt();
		}
	}

	/**
	 * Stops the animation and marks registration complete, which hides save. Only the RETRY_LATER
	 * and CONNECTION_FAILURE causes show an alert; other causes, including null, end silently.
	 */
	@Override
	public void onChallengeTaskFailed(
				TransactionServiceException.TransactionServiceExceptionCause cause) {
		animateEncoding(false);
		registrationComplete = true;
		
		if (cause != null && cause.equals(TransactionServiceException.TransactionServiceExceptionCause.RETRY_LATER)) {
			
			DialogHelper.showAlert(this, getString(R.string.retry_later_error));
			
			return;
		}
		
		if (cause != null && cause.equals(TransactionServiceException.TransactionServiceExceptionCause.CONNECTION_FAILURE)) {
			
			DialogHelper.showAlert(this, 
					getString(R.string.provider_unavailable_error));
		}
		
	}

	/**
	 * Continues after a first challenge round and stores the result. Under the TRANSACTION policy
	 * it always asks for the PIN. Otherwise it reuses the stored PIN only when the policy is
	 * SESSION and the last prompt is within the session timeout, where 0 means no limit. Example:
	 * a prompt 150000 ms ago gives 150 s, or 2 minutes, so a 5-minute timeout reuses the PIN and a
	 * 2-minute one prompts. A null result does nothing.
	 */
	@Override
	public void onChallengeTaskFinished(ChallengeResult2 result) {
		
		if (result != null) {
			challengeResult = result;

			if (identity.getPinPolicy().equals(PinPolicy.TRANSACTION)) {
				promptForPin();
			} else {
				long now = System.currentTimeMillis();
				long lastPrompt = identity.getLastPinPrompt();
				long difference = now - lastPrompt;

				long diffSeconds = difference / 1000;

				int diffMinutes = (int) (diffSeconds / 60);


				if (identity.getCurrentPin() == null 
						|| !(identity.getPinPolicy().equals(PinPolicy.SESSION)
							&& (diffMinutes < identity.getSessionTimeout() || identity
								.getSessionTimeout() == 0))) {

					promptForPin();

				} else {
					
					new ChallengeTask(IdentityRegisterActivity.this,
							supportsNotifications.isChecked(),
							result, identity.getCurrentPin(), null, null)
					.execute(identity);
				}
			}
		}
	}

	/**
	 * Wires the form and picks the starting mode from the intent. A link whose action matches
	 * lookupStrings[35] must carry a type parameter. Secure types prompt for a password; plain
	 * types fill the form from the query, finding or creating the store entry. Without a link, the
	 * identity comes from the position extra, and checkStatus 1 selects the PIN-only path. The
	 * header text is then chosen from the identity's status unless this is an update.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// Show the Up button in the action bar.
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.activity_identity_registration);

		// Registers with GCM, using the sender ID in lookupStrings[41], only when no registration
		// ID is stored yet.
		final String regId = GCMRegistrar
				.getRegistrationId(IdentityRegisterActivity.this);
		if (regId.equals("")) {

			GCMRegistrar.register(IdentityRegisterActivity.this,
					lookupStrings[41]);

		}

		transactionUrl = (EditText) findViewById(R.id.transaction_url_field);
		registrationPassword = (EditText) 
			findViewById(R.id.registration_password_field);
		scId = (EditText) findViewById(R.id.sc_id_field);
		supportsNotifications = (ToggleButton) findViewById(R.id.toggle_button);
		// Notifications default to on; nameField starts locked and is unlocked only when a
		// duplicate name has to be replaced.
		supportsNotifications.setChecked(true);
		nameField = (EditText) findViewById(R.id.name_field);
		nameField.setEnabled(false);

		// decode query parameters
		Intent intent = getIntent();
		String action = intent.getAction();
		boolean error = false;

		if (action != null && action.equals(lookupStrings[35])) {

			Uri uri = intent.getData();
			String at = uri.getQueryParameter(lookupStrings[36]);
			// error accumulates every validation failure of the link; a missing or empty type
			// parameter already fails here.
			error |= !(at != null && !at.equals(""));

			if (error) {
				displayInvalidLinkAlert();
			} else {
				String appl = at;
				String username = "";
				String onetimePassword = "";
				String providerAddress = "";

				// Secure link types: the payload stays encrypted until the user's password is
				// entered, so only enc, mac and the MAC input are kept now. The header shows the
				// update wording for lookupStrings[37] and the activation wording otherwise.
				if (appl.equalsIgnoreCase(lookupStrings[38])
					|| appl.equalsIgnoreCase(lookupStrings[37])) {
				
					enc = uri.getQueryParameter(lookupStrings[34]);
					mac = uri.getQueryParameter(lookupStrings[16]);
					stringToMac = getStringToMac(uri);

					promptForPassword();

					if (appl.equalsIgnoreCase(lookupStrings[37])) {
						
						isUpdate = true;
						ActionBar actionBar1 = getSupportActionBar();
						actionBar1.setTitle(R.string.update_identity_action_bar_text);
						TextView title1 = (TextView) findViewById(R.id.title);
						title1.setText(R.string.update_identity_title_text);
						TextView text11 = (TextView) findViewById(R.id.text1);
						text11.setText(R.string.update_identity_text_1);
					} else {
						
						isUpdate = false;
						ActionBar actionBar1 = getSupportActionBar();
						actionBar1.setTitle(R.string.activate_identity_action_bar_text);
						TextView title1 = (TextView) findViewById(R.id.title);
						title1.setText(R.string.activate_identity_title_text);
						TextView text11 = (TextView) findViewById(R.id.text1);
						text11.setText(R.string.activate_identity_text_1);
					}
				} else {

					onetimePassword = uri.getQueryParameter(lookupStrings[7]);
					// This type targets an existing identity, found by its stored data matching
					// the username. There is no password or ID entry, so those rows are hidden.
					if (appl.equalsIgnoreCase(lookupStrings[39])) {
							
						TableRow row1 = (TableRow) findViewById(R.id.password_row);
						row1.setVisibility(View.GONE);
						TableRow row2 = (TableRow) findViewById(R.id.sc_id_row);
						row2.setVisibility(View.GONE);

						username = uri.getQueryParameter(lookupStrings[42]);
						providerAddress = uri.getQueryParameter(lookupStrings[12]);

						error |= !(username != null && !username.equals("") 
								&& providerAddress != null
								&& !providerAddress.equals(""));

						if (error) {
							displayInvalidLinkAlert();
							if (identity != null) {
								displayRegisterIdentityText();
							}
						} else {
							
							IdentityStore sims = SmartCredentialApp
								.getSmartCredentialIdentityStore();
							SmartCredentialIdentity[] ids = sims.getIdentities();
							for (SmartCredentialIdentity i : ids) {

								if (i.getData(IdentityRegisterActivity.this)
									.equalsIgnoreCase(username)) {
									identity = i;
								}
								
								if (SmartCredentialMainActivity.debugFlag) {
									break;
								}
							}



							// A checkStatus of 2 ends with an alert. Status 1 with a stored
							// transaction URL marks registration complete, locks the fields and
							// selects the PIN-only path. An unknown username alerts and closes the
							// screen on dismissal. Any other existing identity is prefilled on the
							// PIN-only path.
							if (identity != null && identity
								.checkStatus(IdentityRegisterActivity.this)
								== 2) {
								String m = getString(R.string.retrieve_enrollment_data_identity_transferred, 
										identity.getName());
								DialogHelper.showAlert(this, m);
								displayRegisterIdentityText();
								return;
							} else if (identity != null && identity
								.checkStatus(IdentityRegisterActivity.this) 
										== 1 
											&& identity.hasTransactionUrl() == true
											&& identity.getTransactionUrl() != null) {

								registrationComplete = true;
								invalidateOptionsMenu();
								String m = 
										getString(R.string.retrieve_enrollment_info,
											identity.getName());
								DialogHelper.showAlert(this, m);

								displayRegisterIdentityText();
								transactionUrl.setText(providerAddress);
								transactionUrl.setEnabled(false);
								nameField.setText(identity.getName());
								nameField.setEnabled(false);
								encode = false;
								return;
							} else {
								if (identity == null) {
									String m = 
										getString(R.string.retrieve_enrollment_info_identity_removed, 
												username);
									DialogHelper.showAlert(this, m, 
										new DialogInterface.OnClickListener() {

											public void onClick(DialogInterface dialog,
													int which) {

												dialog.dismiss();
												dialog.cancel();
												finish();
											}
										});
								} else {
									transactionUrl.setText(providerAddress);
									nameField.setText(identity.getName());
									encode = false;
								}
							}
						}
					} else if (appl.equalsIgnoreCase(lookupStrings[33])) {

						// Activation type: it requires the one-time password, the name, the
						// provider address and the username.
						name = uri.getQueryParameter(lookupStrings[11]);
						providerAddress = uri.getQueryParameter(lookupStrings[12]);
						username = uri.getQueryParameter(lookupStrings[8]);
						error |= !(onetimePassword != null
							&& !onetimePassword.equals("")
							&& name != null && !name.equals("") 
							&& providerAddress != null
							&& !providerAddress.equals("")
							&& username != null
							&& !username.equals(""));

						if (Build.VERSION.SDK_INT < 16 && name != null) {
							name = name.replace("", " ");
						}
						
						// Names are limited to 20 characters
						if (name != null && name.length() > 20) {
							name = name.substring(0, 17) + lookupStrings[10];
						}

						if (error) {
							displayInvalidLinkAlert();
							// this alerts the user to input a new
							// identity name
							displayActivateIdentityText(name);
						} else {
							
							IdentityStore sims = SmartCredentialApp
								.getSmartCredentialIdentityStore();
							SmartCredentialIdentity[] ids = sims.getIdentities();
							// A name match without a transaction URL is reused. A match with a URL
							// marks a duplicate, clears identity and unlocks the name field, so
							// doSave later resolves the edited name.
							for (SmartCredentialIdentity i : ids) {

								// needs to be loose for case scenario
								if (i.getName().equalsIgnoreCase(name)) {
									if (i.hasTransactionUrl()) {
										duplicate = true;

										// if there is no current
										// identity name, prompt for
										// new name
										nameField.setEnabled(true);
										DialogHelper.showAlert(this,
											getString(R.string.identity_already_exists));
										// this alerts the user to input
										// a new identity name
										displayActivateIdentityText(name);
										identity = null;
									} else {
										identity = i;
									}
								}

								if (SmartCredentialMainActivity.debugFlag) {
									break;
								}
							}

							// this is a new name, create one - fail
							// safe, the
							// duplicate boolean should handle
							// this
							if (identity == null && duplicate == false) { 

								if (sims.getIdentityCount() > 1)	{

									sims.addIdentity(
											name, false, false, "", providerAddress, false);
									for (SmartCredentialIdentity id : 
											SmartCredentialApp
												.getSmartCredentialIdentityStore()
												.getIdentities()) {

										if (id.getName().equalsIgnoreCase(
												name)) {
											identity = id;
										}
										
										if (SmartCredentialMainActivity.debugFlag) {
											break;
										}
									}
		
								} else {

									SmartCredentialIdentity first = 
										sims.getIdentities()[0];
									if (first
										.checkStatus(IdentityRegisterActivity.this)
											!= 0) {

										sims.addIdentity(
											name, false, false, "",
												providerAddress, false);
										for (SmartCredentialIdentity id : 
											SmartCredentialApp.getSmartCredentialIdentityStore()
												.getIdentities()) {

											if (id.getName().equalsIgnoreCase(
												name)) {

												identity = id;
											}
											if (SmartCredentialMainActivity.debugFlag) {
												break;
											}
										}
									} else {
										this.identity = first;
										this.identity.setName(name);
									}
								}
							}

							// An entry with status 2 is removed and re-added under the same name
							// with its default flag kept, as recreatePartiallyActivatedIdentity
							// does.
							if (identity != null 
								&& identity.checkStatus(IdentityRegisterActivity.this)
								== 2) {

								boolean defaultIdentity = identity.isDefaultIdentity();
								sims.removeIdentity(identity);

								sims.addIdentity(
										name, defaultIdentity, false, "",
										providerAddress, false);
								for (SmartCredentialIdentity id : SmartCredentialApp
										.getSmartCredentialIdentityStore().getIdentities()) {

									if (id.getName().equalsIgnoreCase(name)) {
										identity = id;
									}
									if (SmartCredentialMainActivity.debugFlag) {
										break;
									}
								}

							}

							// The address is locked and the credential rows hidden, but the hidden
							// fields still carry the one-time password and username that doSave
							// and the confirmation callback read.
							transactionUrl.setText(providerAddress);
							transactionUrl.setEnabled(false);
							TableRow row1 = 
								(TableRow) findViewById(R.id.password_row);
							row1.setVisibility(View.GONE);
							TableRow row2 = 
								(TableRow) findViewById(R.id.sc_id_row);
							row2.setVisibility(View.GONE);

							registrationPassword.setText(onetimePassword);
							scId.setText(username);
							nameField.setText(name);

						}
					} else if (appl.equalsIgnoreCase(lookupStrings[40])) {
						
						// Upgrade type: it needs the name, the address, the one-time password, the
						// username used to find the stored identity and the ID u. The name is
						// trimmed inside the check itself.
						name = uri.getQueryParameter(lookupStrings[11]);
						providerAddress = uri.getQueryParameter(lookupStrings[12]);
						username = uri.getQueryParameter(lookupStrings[42]);
						String u = uri.getQueryParameter(lookupStrings[8]);
						error |= !(onetimePassword != null
							&& !onetimePassword.equals("")
							&& name != null && !(name = name.trim()).equals("")
							&& providerAddress != null
							&& !providerAddress.equals("") && u != null
							&& !u.equals("") && username != null && !username
							.equals(""));

						if (error) {
							displayInvalidLinkAlert();
						} else {
							
							IdentityStore sims = SmartCredentialApp
								.getSmartCredentialIdentityStore();
							SmartCredentialIdentity[] ids = sims.getIdentities();
							
							for (SmartCredentialIdentity i : ids) {

								if (i.getData(IdentityRegisterActivity.this)
									.equalsIgnoreCase(username)) {

									identity = i;
								}
								
								if (SmartCredentialMainActivity.debugFlag) {
									break;
								}
							}
							
							// No identity holds data matching username: an alert is shown, and the
							// screen closes when it is dismissed.
							if (identity == null) {
								String m = getString(R.string.upgrade_enrollment_info_unable_to_find_identity, 
									name, username);
								DialogHelper.showAlert(this, m,
									new DialogInterface.OnClickListener() {

										public void onClick(DialogInterface dialog,
													int which) {

											dialog.dismiss();
											endActivity();
										}
									});
						
							} else {
								
								// If the link renames the identity and another entry already uses
								// that name, reset unlocks the name field and a toast reports the
								// clash. Otherwise the identity takes the new name immediately.
								boolean reset = false;
								if (!name.equals(identity.getName().trim())) {
									for (SmartCredentialIdentity i : SmartCredentialApp
										.getSmartCredentialIdentityStore().getIdentities()) {
										
										if (i.getName().trim().equalsIgnoreCase(name)) {
											reset = true;
											
											Toast toast = Toast.makeText(IdentityRegisterActivity.this,
													getString(R.string.upgrade_enrollment_info_name_exists, name),
													Toast.LENGTH_LONG);
											toast.show();
										}
										
										if (SmartCredentialMainActivity.debugFlag) {
											break;
										}
									}
								}
								
								transactionUrl.setText(providerAddress);
								transactionUrl.setEnabled(false);
								TableRow row1 = (TableRow) findViewById(R.id.password_row);
								row1.setVisibility(View.GONE);
								TableRow row2 = (TableRow) findViewById(R.id.sc_id_row);
								row2.setVisibility(View.GONE);

								registrationPassword.setText(onetimePassword);
								scId.setText(u);
								nameField.setText(name);
								nameField.setEnabled(reset);

								ActionBar actionBar1 = getSupportActionBar();
								actionBar1.setTitle(R.string.update_identity_action_bar_text);
								TextView title1 = (TextView) findViewById(R.id.title);
								title1.setText(R.string.update_identity_title_text);
								TextView text11 = (TextView) findViewById(R.id.text1);
								text11.setText(R.string.update_identity_text_1);
								TextView text2 = (TextView) findViewById(R.id.text2);
								
								if (!reset) {
									identity.setName(name);

								}
								String text = getString(R.string.update_identity_text_2, 
										identity.getName());
								text2.setText(text);

								isUpdate = true;
							}
						}
					}
				}
			}
		} else {
			// Without a link, the caller passes the identity's index in the store, defaulting to
			// 0.
			int position = intent.getIntExtra(SmartCredentialIdentity.class
				.getName(), 0);
			identity = SmartCredentialApp
				.getSmartCredentialIdentityStore().getIdentities()[position];
			nameField.setText(identity.getName());
			// checkStatus 1 selects the PIN-only path and hides the password and ID rows.
			if (identity.checkStatus(IdentityRegisterActivity.this) 
				== 1) {
			
				encode = false;
				TableRow row1 = (TableRow) findViewById(R.id.password_row);
				row1.setVisibility(View.GONE);
				TableRow row2 = (TableRow) findViewById(R.id.sc_id_row);
				row2.setVisibility(View.GONE);
			} else {
				encode = true;
			}
		}

		// Header text for non-update cases with a resolved identity: status 1 uses the register
		// wording, and any other status uses the activation wording.
		if (!isUpdate && identity != null) {
			ActionBar actionBar1 = getSupportActionBar();
			actionBar1.setTitle(identity.checkStatus(IdentityRegisterActivity.this) 
					== 1 ? 
					R.string.register_identity_action_bar_text
					: R.string.activate_identity_action_bar_text);
			TextView title1 = (TextView) findViewById(R.id.title);
			title1.setText(identity.checkStatus(IdentityRegisterActivity.this) 
					== 1 ? 
					R.string.register_identity_title_text
					: R.string.activate_identity_title_text);
			TextView text11 = (TextView) findViewById(R.id.text1);
			text11.setText(identity.checkStatus(IdentityRegisterActivity.this)
						== 1 ? 
						R.string.register_identity_text_1
						: R.string.activate_identity_text_1);
			TextView text2 = (TextView) findViewById(R.id.text2);
			String text = identity.checkStatus(IdentityRegisterActivity.this)
						== 1 ? 
						getString(R.string.register_identity_text_2, identity.getName())
						: getString(R.string.activate_identity_text_2, identity.getName());
			text2.setText(text);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.register_identity_activity, menu);
		return true;
	}

	/**
	 * Maps the enroll failure string to a message and to the flags. registrationComplete stays
	 * true, hiding save, unless the failure can be fixed by retrying or editing. badRegPwd makes
	 * the next exit leave directly.
	 */
	@Override
	public void onEnrollTaskFailed(String error) {
		
		final TableRow row1 = (TableRow) findViewById(R.id.password_row);
		final TableRow row2 = (TableRow) findViewById(R.id.sc_id_row);

		animateEncoding(false);

		registrationComplete = true;
		// PIN rejected: the stored PIN is cleared and saved, and the remaining attempts are read
		// from getCount. Example: 3 gives the remaining-tries text, 1 the one-try text and 0 a
		// third text. On dismissal, remaining attempts restart ActivationTask; with none left,
		// registration stays complete and badRegPwd is set.
		if (error != null
			&& error.equals(lookupStrings[24])) {

			identity.setCurrentPin( (String) null);
			IdentityStore sims = SmartCredentialApp
				.getSmartCredentialIdentityStore();
			sims.updateIdentity(identity, identity.getName(), 
				identity.isDefaultIdentity(),
				identity.hasTransactionUrl(), identity.getTransactionUrl(), 
				identity.getProviderAddress(), identity.isNotificationsSupported());

			String m;
			final int numRetries = identity.getCount(this);

			if (numRetries > 1) {
				m = getString(R.string.activate_identity_pin_invalid_with_remaining_tries, numRetries);
			} else if (numRetries == 1) {
				m = getString(R.string.activate_identity_pin_invalid_with_one_remaining_try, numRetries);
			} else {
				m = getString(R.string.activate_identity_pin_invalid_with_successful_identity);
			}


			DialogHelper.showAlert(this, m,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

						if (numRetries > 0) {
							registrationComplete = false;
							
							new ActivationTask(IdentityRegisterActivity.this).execute(identity);
			
						} else {
							
							registrationComplete = true;
							badRegPwd = true;
							invalidateOptionsMenu();
						}
					}
			});

		} else if (error != null
						&& error
							.equals(lookupStrings[7])) {

			// Wrong registration password: save is re-enabled only when the password and ID rows
			// are visible, so the user can correct them. On link paths, where those rows are
			// hidden, the failure is final.
			DialogHelper.showAlert(this,
			getString(R.string.activate_identity_password_invalid));
			badRegPwd = true;
			if (row1.getVisibility() == View.VISIBLE
					&& row2.getVisibility() == View.VISIBLE) {

				registrationComplete = false;
			}

			invalidateOptionsMenu();

		} else if (error != null
			&& error.equals(lookupStrings[32])) {

			// Encoding failures and retry-later errors re-enable save for another attempt without
			// setting badRegPwd.
			DialogHelper.showAlert(this, getString(R.string.encode_failure_message));
			registrationComplete = false;

		} else if (error != null
			&& error.equals(lookupStrings[25])) {
			
			DialogHelper.showAlert(this, getString(R.string.retry_later_error));
			registrationComplete = false;
			
		} else if (error != null
			&& error.equals(lookupStrings[30])) {
		
			// The provider error text is filled with lookupStrings[26] for an update and with
			// lookupStrings[27] otherwise.
			if (isUpdate) {
				DialogHelper.showAlert(this,
						getString(R.string.provider_error, lookupStrings[26]));
			} else {
				
				DialogHelper.showAlert(this,
						getString(R.string.provider_error, lookupStrings[27]));
			}
			registrationComplete = false;

		} else if (error != null
			&& error.equals(lookupStrings[31])) {
			
			// Revoked and no-longer-registered responses are terminal: badRegPwd is set and save
			// stays hidden.
			DialogHelper.showAlert(this,
					getString(R.string.password_revoked, identity.getName()));
			badRegPwd = true;
			invalidateOptionsMenu();
			
		} else if (error != null
			&& error.equals(lookupStrings[28])) {
			
			DialogHelper.showAlert(this,
					getString(R.string.no_longer_registered, identity.getName()));
			badRegPwd = true;
			invalidateOptionsMenu();
		
		} else if (error != null
			&& error.equals(lookupStrings[29])) {
			
			// Exhausted one-time password attempts follow the same row-visibility rule as the
			// wrong-password case.
			DialogHelper.showAlert(this,
					getString(R.string.activate_identity_one_time_password_all_attempts_exhausted));
			badRegPwd = true;
			
			if (row1.getVisibility() == View.VISIBLE
					&& row2.getVisibility() == View.VISIBLE) {

				registrationComplete = false;
			}
			invalidateOptionsMenu();

		} else {
			// Any other error, including null, is reported as the provider being unavailable and
			// is terminal.
			DialogHelper.showAlert(this,
			getString(R.string.provider_unavailable_error));

			badRegPwd = true;
			invalidateOptionsMenu();
		}
	}

	/**
	 * Applies the enroll result. A changed PIN policy is adopted, taking the session timeout when
	 * the new policy is SESSION. With an unchanged SESSION policy, a changed timeout is copied;
	 * otherwise a stored PIN that differs from getFileValue is cleared. The entry is saved with
	 * the edited name, the notification choice and hasTransactionUrl forced to true, then a
	 * confirmation whose dismissal refreshes the menu to hide save. A null result only stops the
	 * animation.
	 */
	@Override
	public void onEnrollTaskFinished(EnrollResult result) {

		// Set before anything else, so the spinner thread that polls registrationComplete ends
		// even when result is null.
		registrationComplete = true;
		if (result == null) {
			animateEncoding(false);
		} else {
			IdentityStore sims = SmartCredentialApp
				.getSmartCredentialIdentityStore();
			
			if (!identity.getPinPolicy().equals(result.getPinPolicy())) 
			{
				identity.setPinPolicy(result.getPinPolicy());
				if (identity.getPinPolicy().equals(PinPolicy.SESSION)) 
				{
					identity.setSessionTimeout(result.getSessionTimeout());
				}
			} else if (identity.getPinPolicy().equals(PinPolicy.SESSION)
				&& identity.getSessionTimeout() != result.getSessionTimeout())
			{
				identity.setSessionTimeout(result.getSessionTimeout());
			} else if (identity.getPinPolicy().equals(PinPolicy.SESSION)
				&& identity.getCurrentPin() != null
				&& !identity.getCurrentPin()
				.equals(identity.getFileValue(this))) 
			{
				identity.setCurrentPin((String) null);
			}

			identity.setName(nameField.getText().toString().trim());
			identity.setNotificationsSupported(supportsNotifications.isChecked());
			sims.updateIdentity(identity, identity.getName(), 
				identity.isDefaultIdentity(),
				true, identity.getTransactionUrl(), identity.getProviderAddress(),
				identity.isNotificationsSupported());
			
			if (encode) {

				animateEncoding(false);
				
				if (isUpdate) {
					DialogHelper.showPrompt(this,
                                                    getString(R.string.activate_identity_password_updated) + " "
							+ identity.getFileValue(this),
						R.string.activate_identity_finished_title,
						new DialogInterface.OnClickListener() {
	
							public void onClick(DialogInterface dialog, int which) {
	
								dialog.dismiss();
								invalidateOptionsMenu();
						}
					});
				} else {

					DialogHelper.showPrompt(this,
					getString(R.string.activate_identity_finished_success) + " " + identity.getFileValue(this),
						R.string.activate_identity_finished_title,
						new DialogInterface.OnClickListener() {
	
							public void onClick(DialogInterface dialog, int which) {
	
								dialog.dismiss();
								invalidateOptionsMenu();
						}
					});
				}
			} else {
	
				DialogHelper.showPrompt(this,
					getString(R.string.activate_identity_pin_update),
					R.string.activate_identity_pin_update_title,
					new DialogInterface.OnClickListener() {
	
						public void onClick(DialogInterface dialog, int which) {
	
							dialog.dismiss();
							invalidateOptionsMenu();
					}
				});
			}
		}
	}

	/**
	 * Receives the answers from both dialogs. An empty answer counts as a cancellation:
	 * registration is marked complete, and pinPromptCancelled lets doSave start over. A PIN is
	 * stored with the time of the prompt, which the SESSION check measures from, and is sent with
	 * challengeResult in a new ChallengeTask. A password unlocks the secure link, and a failure
	 * shows the invalid-link alert, which prompts again.
	 */
	@Override
	public void onFinishedDialog(String inputText, InputDialogFragment.DialogType type) {

		if (type.equals(InputDialogFragment.DialogType.PIN_PROMPT)) {

			// activation was cancelled by the user
			if (inputText == null || inputText.trim().equals("")) {
	
				registrationComplete = true;
				pinPromptCancelled  = true;
				
				return;
			}
	
			// allow to dismiss but ensure valid input
			if (inputText.length() <= 0) {
	
			} else {
				
				IdentityStore store = SmartCredentialApp
					.getSmartCredentialIdentityStore();
	
				identity.setCurrentPin( inputText);
				identity.setLastPinPrompt(System.currentTimeMillis());
				store.updateIdentity(identity, identity.getName(), 
					identity.isDefaultIdentity(),
						identity.hasTransactionUrl(), identity.getTransactionUrl(), 
						identity.getProviderAddress(), identity.isNotificationsSupported());
	
				new ChallengeTask(IdentityRegisterActivity.this,
						supportsNotifications.isChecked(),
						challengeResult, inputText, null, null)
				.execute(identity);
			}
		}
		
		if (type.equals(InputDialogFragment.DialogType.PASSWORD)) {

			// activation was cancelled by the user
			if (inputText == null || inputText.trim().equals("")) {
	
				registrationComplete = true;
				pinPromptCancelled  = true;
				
				return;
			}
	
			byte[] derivedKeys = deriveKeys( inputText);
			JSONObject jsonData = verifyMacAndDecryptData(derivedKeys,
					stringToMac);
	
			JSONObject json = jsonData;
			if (json == null) {
	
				displayInvalidSecureLinkAlert();
			} else {
				
				try {
					// getString throws JSONException for any missing key, and that is reported as
					// an invalid link.
					name = json.getString(lookupStrings[11]);
					String pa = json.getString(lookupStrings[12]);
					String uid = json.getString(lookupStrings[8]);
					String pw = json.getString(lookupStrings[7]);

					// Names are limited to 20 characters
					if (name.length() > 20) {
						name = name.substring(0, 17) + lookupStrings[10];
					}

					// Check to see that the name does not match an identity
					// that has a transaction URL already
					getIdentityFromName(); 

					if (identity == null && duplicate == false) {

						getIdentityNonDuplicate(pa);
					}

					if (identity != null
						&& identity.checkStatus(IdentityRegisterActivity.this)
							== 2) {
						recreatePartiallyActivatedIdentity(pa);
					} 

					// Fills the hidden fields from the payload, so doSave and the confirmation
					// callback read them as on the plain activation link.
					TableRow row1 = (TableRow) findViewById(R.id.password_row);
					row1.setVisibility(View.GONE);
					TableRow row2 = (TableRow) findViewById(R.id.sc_id_row);
					row2.setVisibility(View.GONE);

					nameField.setText(name);
					scId.setText(uid);
					registrationPassword.setText(pw);
					transactionUrl.setText(pa);
					transactionUrl.setEnabled(false);
					
					if (isUpdate) {
						displayUpdateIdentityText(name);
					} else {
						displayActivateIdentityText(name);
					}

				} catch (JSONException e) {

					Logger.error(lookupStrings[9], e);
					displayInvalidSecureLinkAlert();
				}
			}
		}
	}

	/**
	 * Up sets upPressed so each later exit goes through navigateUp. While animating, Up is passed
	 * straight to the superclass, and save and cancel do nothing.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:

			if (isAnimating) {
				return super.onOptionsItemSelected(item);
			}

			// This ID represents the Home or Up button. In the case of this
			// activity, the Up button is shown.
			upPressed = true;
			onSavePrompt();

			break;
		case R.id.menu_save:

			if (!isAnimating) {
				doSave();
			}
			break;

		case R.id.menu_cancel:

			if (!isAnimating) {
				onSavePrompt();
			}
			break;

		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Runs after each invalidateOptionsMenu: the delete item is always hidden, and save is hidden
	 * once registrationComplete is true.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem cancel = menu.findItem(R.id.menu_delete);
		cancel.setEnabled(false);
		cancel.setVisible(false);

		if (registrationComplete) {

			MenuItem item = menu.findItem(R.id.menu_save);
			item.setEnabled(false);
			item.setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Callback of RetrieveTransactionUrlTask. Setting addressFetched first ends the
	 * showWaitSpinner thread whatever the result. A null URL only shows an alert. Otherwise the
	 * store may be updated, then the user confirms: the encode path runs ChallengeTask with the
	 * password and ID, and the other path runs ActivationTask.
	 */
	@Override
	public void onRetrieveTransactionUrlTaskFinished(String transactionUrl) {

		addressFetched = true;

		if (transactionUrl == null) {
			DialogHelper.showAlert(this,
			getString(R.string.config_json_data_retrieval_failure));
		} else {
			boolean enabledPush = supportsNotifications.isChecked();
			String address = this.transactionUrl.getText().toString().trim();

			sendEnroll = !identity.hasTransactionUrl()
							|| !transactionUrl.equals(identity.getTransactionUrl()) 
							|| isUpdate;

			IdentityStore sims = SmartCredentialApp
				.getSmartCredentialIdentityStore();
			 
			// check if resubmitted value does not match current registered value
			if (identity.hasTransactionUrl() == true
					&& transactionUrl.equals(identity.getTransactionUrl())
					|| isUpdate
					|| sims.updateIdentity(identity, identity.getName(), 
						identity.isDefaultIdentity(), 
						identity.hasTransactionUrl(),
						transactionUrl, address, enabledPush)) {

				if (encode) {
	
					String m;
					// For updates, the new address and URL are set only on the object in memory;
					// they reach the store when onEnrollTaskFinished saves the identity.
					if (isUpdate) {
						m = getString(R.string.activate_identity_dialog_text_4);
						identity.setProviderAddress(address);
						identity.setTransactionUrl(transactionUrl);
					} else {
						m = getString(R.string.activate_identity_button_confirmation);
					}
					DialogHelper.showPrompt(
					IdentityRegisterActivity.this, m,
					new DialogInterface.OnClickListener() {
	
						public void onClick(DialogInterface dialog, int which) {
	
							if (which == DialogInterface.BUTTON_POSITIVE) {
								
								String pwd = registrationPassword.getText().toString().trim();
								String scId1 = scId.getText().toString().trim();
								boolean pnSupported = supportsNotifications.isChecked();
								
								// With an unchanged URL and no update, confirming does nothing
								// further.
								if (sendEnroll) {
									
									animateEncoding(true);
									
									new ChallengeTask(IdentityRegisterActivity.this,
											 pnSupported,
											null, 
											null,
											pwd,
											scId1)
									.execute(identity);
								}
							} else {
	
								// user cancelled
								dialog.cancel();
							}
						}
					});
	
				} else {
	
					DialogHelper.showPrompt(this,
					getString(R.string.register_identity_button_confirmation, identity.getName()),
						new DialogInterface.OnClickListener() {
	
							public void onClick(DialogInterface dialog, int which) {
	
								if (which == DialogInterface.BUTTON_POSITIVE) {
									
									// The spinner thread loops until registrationComplete turns
									// true, which the enroll callbacks in this class set, and
									// keeps isAnimating true until then.
									final ProgressDialog progressDialog = ProgressDialog
										.show( 
											IdentityRegisterActivity.this, null,
											getString(R.string.wait_address_spinner_msg));
									progressDialog
									.setProgressStyle(ProgressDialog.STYLE_SPINNER);
									new Thread() {
	
										public void run() {
											
											while (false == registrationComplete) {
												isAnimating = true;
	
												if (SmartCredentialMainActivity.debugFlag) {
													break;
												}
											}
											progressDialog.dismiss();
											isAnimating = false;
										}
									}.start();
									
									new ActivationTask(IdentityRegisterActivity.this).
										execute(identity);
								} else {
									
									// user cancelled
									dialog.cancel();
								}
							}
					});
				}
			} else {
				DialogHelper.showAlert(this,
						getString(R.string.dirty_db_error));
			}
		}
	}
}
