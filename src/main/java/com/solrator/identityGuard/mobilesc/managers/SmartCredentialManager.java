package com.solrator.identityGuard.mobilesc.managers;

import android.content.Context;
import android.content.Intent;

import com.solrator.identityGuard.mobilesc.exceptions.ManagerInitException;
import com.solrator.identityGuard.mobilesc.exceptions.PinValidationException;
import com.solrator.identityGuard.mobilesc.sdk.ChallengeResponse;
import com.solrator.identityGuard.mobilesc.sdk.PinRulesValue;
import com.solrator.identityGuard.mobilesc.sdk.SecurityChallenge;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;
import com.solrator.identityGuard.mobilesc.sdk.authorizeBrowser.AuthorizeBrowserParams;

import java.util.Date;
import java.util.List;

/**
 * SmartCredentialManager performing all smart credential operations. A smart
 * credential is an identity whose lifecycle is managed by this manager,
 * including creation, activation, deletion, modification, and
 * fetching/responding to/verifying security challenges.
 */
public abstract class SmartCredentialManager implements ManagerInterface {

	/**
	 * Subclasses assign this; setPeers leaves it alone, so it stays null until then.
	 */
	protected Context ctx;
	/**
	 * This and the peer fields below are set only by setPeers and stay null until it runs.
	 */
	protected BluetoothManager bluetoothManager;
	protected NotificationManager notificationManager;
	protected SettingsManager settingsManager;
	protected ActivityManager activityManager;
	protected NfcManager nfcManager;

	/**
	 * Every manager gets the same full set of peers. This class keeps all of them except the
	 * smartCredentialManager argument, which is ignored here.
	 */
	@Override
	public void setPeers(final BluetoothManager bluetoothManager,
			final SmartCredentialManager smartCredentialManager,
			final NotificationManager notificationManager,
			final SettingsManager settingsManager, final ActivityManager activityManager,
			final NfcManager nfcManager) {
		// Each assignment replaces the earlier reference, so calling setPeers again rewires this
		// manager to the new peers.
		this.bluetoothManager = bluetoothManager;
		this.notificationManager = notificationManager;
		this.settingsManager = settingsManager;
		this.activityManager = activityManager;
		this.nfcManager = nfcManager;
	}

	/**
	 * Initialize the SmartCredentialManager by performing the following
	 * operations:
	 *
	 * <p>
	 *
	 * <ul>
	 * <li>- Gather all serialized smart credentials from internal storage and
	 * create
	 * the relevant active and pending credentials
	 * <li>- Recreate all serialized security challenges from internal storage
	 * and add
	 * them to the pending and completed lists
	 * </ul>
	 *
	 * @param ctx
	 *            This application context
	 */
	@Override
	public abstract void initialize(Context ctx) throws ManagerInitException;

	/**
	 * * Create a smart credential object with the provided values.
	 *
	 * @param name
	 *            The name of the smart credential
	 * @param phone
	 *            The phone of the smart credential
	 * @return Smart credential with the provided values
	 */
	public abstract SmartCredential createSmartCredential(String name, String phone);

	/**
	 * Activate a smart credential identity using the provided variables
	 *
	 * @param ctx
	 *            Application context
	 * @param pin
	 *            The pin of the smart credential
	 * @param name
	 *            The name of the smart credential
	 * @param phone
	 *            The primary phone number of the smart credential
	 * @param activationCode
	 *            Optional Activation code
	 * @param isDeviceProximity
	 *            Whether device proximity is used
	 * @param parentIntent
	 *            The intent of the caller
	 */
	public abstract void activateSmartCredential(Context ctx, String pin,
			String name,
			String phone, String activationCode, boolean isDeviceProximity,
			final Intent parentIntent);

	/**
	 * Update a smart credential with the provided name and new details
	 *
	 * @param ctx
	 *            Application context
	 * @param pin
	 *            The pin of the smart credential
	 * @param name
	 *            The name of the smart credential
	 * @param updatedName
	 *            The updated name of the smart credential
	 * @param updatedActivationCode
	 *            The activation code of the smart credential (unchanged or
	 *            updated)
	 * @param updatedPin
	 *            The pin of the smart credential (unchanged or updated)
	 * @param isDeviceProximity
	 *            Whether device proximity is used
	 * @param parentIntent
	 *            The intent of the caller
	 */
	public abstract void updateSmartCredential(final Context ctx, final String pin, final String name, String updatedName,
			String updatedActivationCode, String updatedPin, boolean isDeviceProximity, final Intent parentIntent);

	/**
	 * Fetch security challenges using the provided smart credential
	 *
	 * @param smartCredential
	 *            Fetch security challenges leveraging the provided smart
	 *            credential
	 */
	public abstract void fetchSecurityChallenges(final Context ctx, final Intent parentIntent,
			final SecurityChallenge securityChallenge, final SmartCredential smartCredential,
			final String pin);

	/**
	 * Answer the provided security challenge with the provided pin
	 * using smartCredential and securityChallenge
	 *
	 * @param pin
	 *            (Optional) Smart credential pin
	 * @param challenge
	 *            The response to the security challenge
	 * @param smartCredential
	 *            The smart credential leveraged to perform the operation
	 * @param securityChallenge
	 *            The security challenge being answered
	 */
	public abstract void answerSecurityChallenge(final Context ctx, final String pin, final ChallengeResponse challenge, final SmartCredential smartCredential,
			final SecurityChallenge securityChallenge, final Intent intent);

	/**
	 * Delete the associated smart credential from internal memory
	 *
	 * @param smartCredential
	 *            The smart credential being deleted
	 */
	public abstract void deleteSmartCredential(SmartCredential smartCredential);

	/**
	 * This method retrieves the smart credential object associated with the
	 * provided serial number.
	 *
	 * @param serialNumber
	 *            The serial number of the smart credential
	 * @return SmartCredential The smart credential object with the provided
	 *         values
	 */
	public abstract SmartCredential getSmartCredentialBySerial(String serialNumber);

	/**
	 * * This method retrieves the smart credential object associated with the
	 * provided id.
	 *
	 * @param identityId
	 *            The id number of the identity
	 * @return SmartCredential The smart credential object with the provided
	 *         values
	 */
	public abstract SmartCredential getSmartCredentialByID(String identityId);

	/**
	 * This method retrieves the smart credential object associated with the
	 * provided name.
	 *
	 * @param name
	 *            The name of the smart credential
	 * @return SmartCredential The smart credential object with the provided
	 *         values
	 */
	public abstract SmartCredential getSmartCredentialByName(String name);

	/**
	 * This method will delete the smart credential object associated with the
	 * provided name.
	 *
	 * @param name The name of the smart credential
	 */
	public abstract void deleteSmartCredentialByName(final String name);

	/**
	 * Return a list of all activated smart credentials
	 *
	 * @return list of all activated smart credentials
	 */
	public abstract List<SmartCredential> getActivatedSmartCredentials();

	/**
	 * Return a list of all registered smart credentials
	 *
	 * @return list of all registered smart credentials
	 */
	public abstract List<SmartCredential> getRegisteredSmartCredentials();

	/**
	 * Return a list of all smart credentials
	 *
	 * @return list of all smart credentials
	 */
	public abstract List<SmartCredential> getSmartCredentials();

	/**
	 * Return the names of expired smart credentials pending notification
	 *
	 * @return names of expired smart credentials pending notification
	 */
	public abstract List<String> getExpiredSmartCredentialsPendingNotification();

	/**
	 * Get all completed security challenges. These challenges should be
	 * completed with an error or success result
	 *
	 * @return list of all completed security challenges
	 */
	public abstract List<SecurityChallenge> getCompletedSecurityChallenges();

	/**
	 * Get all in-progress security challenges. These challenges may be polled
	 * or waiting for user action
	 *
	 * @return list of all in-progress security challenges
	 */
	public abstract List<SecurityChallenge> getPendingSecurityChallenges();

	/**
	 * Retrieve all the pending challenges from the non-push environment.
	 *
	 * @param smartCredentialList the list of smart credentials to poll
	 */
	public abstract void getPolledSecurityChallenges(final Context ctx, final Intent intent, final List<SmartCredential> smartCredentialList);

    /**
     * Adds a pending security challenge
     *
     * @param securityChallenge
     *            The security challenge to add
     */
    public abstract void addPendingSecurityChallenge(SecurityChallenge securityChallenge);

	/**
	 * Clear the completed security challenges
	 */
	public abstract void clearCompletedSecurityChallenge();

	/**
	 * Remove the provided security challenge from the pending list
	 *
	 * @param securityChallenge
	 *            The security challenge to remove
	 */
	public abstract void clearPendingSecurityChallenge(final SecurityChallenge securityChallenge);

	/**
	 * Check for valid pin rules
	 *
	 * @param rule
	 *            The parameter that we are checking
	 * @param containsPin
	 *            Does the string contain an encryption pin
	 * @return Returns true if the parameter is valid based on the rule
	 */
	protected boolean validForRule(final PinRulesValue rule, final boolean containsPin) {
		// A null rule throws NullPointerException here, because equals is called on rule.
		// NOT_ALLOWED with a PIN present fails.
		if (rule.equals(PinRulesValue.NOT_ALLOWED) && containsPin) {
			return false;
		} else if (rule.equals(PinRulesValue.REQUIRED) && !containsPin) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Validate the pin and confirmation pin against the rules configured in the
	 * identity manager
	 *
	 * @param pin
	 *            The pin to verify
	 * @param confirmPin
	 *            The pin confirmation to verify
	 * @param smartCredential
	 *            The smart credential leveraged to perform the operation
	 * @return Is the pin valid
	 */
	public abstract boolean validatePin(final String pin, final String confirmPin, final SmartCredential smartCredential) throws PinValidationException;

	/**
	 * Save a pin to the credential
	 *
	 * @param ctx
	 *            Application context
	 * @param smartCredential
	 *            The smart credential having a new pin set
	 * @param newPin
	 *            (New) pin to use when encrypting
	 * @param confirmPin
	 *            (New) confirm pin set
	 * @param usePinForContainer
	 *            Are we saving the pin for use with the container (true) or
	 *            just the security challenges (false)
	 */
	public abstract void savePin(final Context ctx, final SmartCredential smartCredential, final String newPin,
			final String confirmPin, final boolean usePinForContainer, final Intent parentIntent);

	/**
	 * Return the smart credential that is due for notification
	 *
	 * @return Smart credential identity due for notification or null
	 */
	public abstract SmartCredential getSmartCredentialDueForNotification();

	/**
	 * Return all the smart credential names that are identities due for
	 * notification push messages
	 *
	 * @return Smart credential names identity for which notification push
	 *         messages are due
	 */
	public abstract List<String> getSmartCredentialNamesDueForNotification();

	/**
	 * Check to see if the provided smart credential identity name exists in the
	 * identityManager
	 *
	 * @param name
	 *            Name to check for
	 */
	public abstract boolean isSmartCredentialNameUnique(String name);

	/**
	 * Reset the smart credential's pin.
	 *
	 * @param currentPin
	 *            The current pin
	 * @param newPin
	 *            The new pin
	 */
	public abstract void resetPin(final Context ctx, final SmartCredential sc, final String currentPin, final String newPin,
			final Intent parentIntent);

	/**
	 * Request a pin unblock challenge.
	 *
	 * @param smartCredential
	 *            The current smart credential
	 */
	public abstract void requestPinUnblockChallenge(Context ctx, SmartCredential smartCredential, final Intent parentIntent);

	/**
	 * Respond to a pin unblock challenge.
	 *
	 * @param sc
	 *            The current smart credential
	 * @param transactionId
	 *            The transaction identifier.
	 * @param pin
	 *            The pin numbers
	 */
	public abstract void requestPinUnblockChallengeResponse(final Context ctx, final SmartCredential sc, final String transactionId,
			final String pin, final Intent parentIntent);

	/**
	 * Return whether the pin prompt should be shown for the smart credential
	 *
	 * @param sc
	 *            smart credential for which pin needs to be displayed/hidden
	 */
	public abstract boolean showPinPrompt(final SmartCredential sc);

	/**
	 * Record that a security challenge notification was received.
	 */
	public abstract void setRecievedChallengeNotification(Context context,
			String securityChallengeid, final String name,
			final String instanceId);

	/**
	 * Get user facial structure
	 */
	public abstract byte[] getUserFacialStructure(SmartCredential sc);

	/**
	 * Set user facial structure
	 */
	public abstract void setUserFacialStructure(byte[] facialStructure,
			SmartCredential sc);

	/**
	 * The authentication will go through if this flag is true. It's used in
	 * before result function to evaluate the result
	 */
	public abstract void setEncode(boolean encode);

	/**
	 * The authentication will go through if this returned true. This is used in
	 * before result function to evaluate the result
	 */
	public abstract boolean getEncode();

	/**
	 * Clear the recognized face information
	 */
	public abstract void clearUserFacialStructure(SmartCredential sc);

	/**
	 * Is Fingerprint Authentication enabled for this credential?
	 */
	public abstract boolean isFingerPrintAuthEnabled(SmartCredential sc);

	/**
	 * Set fingerprint Authentication enabled for this credential
	 */
	public abstract void setFingerPrintAuthEnabled(SmartCredential credential);

	/**
	 * Is Face Authentication enabled for this credential?
	 */
	public abstract boolean isFaceAuthEnabled(SmartCredential credential);

	/**
	 * Set Face Authentication enabled for this credential
	 */
	public abstract void setFaceAuthEnabled(SmartCredential credential);

	/**
	 * Set number of unsuccessful Face attempts remaining for this credential
	 */
	public abstract void setFaceAttemptsRemaining(Integer value,
			SmartCredential sc);

	/**
	 * Get number of face attempts remaining for this credential
	 */
	public abstract Integer getFaceAttemptsRemaining(SmartCredential sc);

	/**
	 * Set number of unsuccessful fingerPrint attempts remaining for this
	 * credential
	 */
	public abstract void setFingerPrintAttemptsRemaining(Integer value,
			SmartCredential sc);

	/**
	 * Get number of fingerPrint attempts remaining for this credential
	 */
	public abstract Integer getFingerPrintAttemptsRemaining(SmartCredential sc);

	/**
	 * Set fingerPrint lockout timout in milliseconds
	 */
	public abstract void setFingerPrintTimeout(long value, SmartCredential sc);

	/**
	 * Get fingerPrint lockout timout in milliseconds
	 */
	public abstract long getFingerPrintTimeout(SmartCredential sc);

	/**
	 * Set face lockout timout in milliseconds
	 */
	public abstract void setFaceLockTimeout(long value, SmartCredential sc);

	/**
	 * Get face lockout timout in milliseconds
	 */
	public abstract long getFaceLockTimeout(SmartCredential sc);

	/**
	 * Get the current smart credential identity if it exists in local app
	 * memory
	 *
	 * @return the current smart credential
	 */
	public abstract SmartCredential getCurrentSmartCredential();

	/**
	 * set the current smart credential
	 */
	public abstract void setCurrentSmartCredential(final SmartCredential sc);

	/**
	 *
	 * @return authenticatorType
	 */
	public abstract String getAuthenticatorTypeWhenAppKilled();

	/**
	 * This method used for get isLockTimeRemaining for the purpose of the login
	 * rejection logic when the application retuns from the background in case
	 * of killing and redisplay the lock message in login page again
	 */
	public abstract boolean getWhenAppKillIsLockSecondsRemaining();

	/**
	 * This method is used for set authenticatorType for the purpose of the login
	 * rejection logic when the application retuns from the background in case
	 * of killing and redisplay the same Error message with retryAttemptRemaining
	 * or displaying the lock message in login page again
	 */
	public abstract void setAuthenticatorTypeWhenAppKilled(String authenticatorType);

	/**
	 * Respond to a browser authorization request.
	 *
	 * @param transactionId
	 *            The transaction identifier to respond to.
	 * @param authorize
	 * 				true to allow, false to deny
	 */
	public abstract void respondToAuthorizeBrowser(final String browserId,
			final String transactionId, boolean authorize,
			SmartCredential sc, final boolean isProximity);

	/**
	 * Set the isBioMetricsEnablePromptAsked flag to check the user has seen
	 * BioMetrics (Face/Voice/Fingerprint) prompt before enabling it from smart
	 * credential settings
	 */
	public abstract void setBioMetricsEnablePromptAsked(SmartCredential sc,
			boolean asked);

	/**
	 * Return whether the user has seen the BioMetrics
	 * (Face/Voice/Fingerprint) prompt
	 */
	public abstract boolean isBioMetricsEnablePromptAsked(SmartCredential sc);

	/**
	 * Set whether lock time was remaining when the application was killed
	 */
	public abstract void setWhenAppKillIsLockTimeRemaining(boolean isLockTimeRemaining);

	public abstract void setIsUserResponded(boolean responded);

	public abstract boolean isUserResponded();

	public abstract void removeBioMetricsEnablePromptAsked(
			SmartCredential credential);

	public abstract void setBioMetricsPromptIsNotResponded(
			SmartCredential currentSmartCredential, boolean isDismiss);

	public abstract boolean isBioMetricsPromptIsNotResponded(
			SmartCredential currentSmartCredential);

	public abstract void setIsLoginRejected(boolean rejected);

	public abstract boolean isLoginRejected();

	/**
	 * The setter takes a boxed Long but the getter returns a primitive long. An implementation
	 * that stores null must not unbox it in the getter.
	 */
	public abstract void setCaptureTimeWhenCountDownStarted(Long captureTimeWhenCountDownStarted);

	public abstract long getCaptureTimeWhenCountDownStarted();

	/**
	 * Call this method to check for Face recognition License and update the
	 * smartCredential accordingly.
	 *
	 * @param issuerUri
	 *            the Uri of the login
	 * @param smartCredential
	 */
	public abstract void checkFaceRecognitionLicense(Context ctx, final Intent parentIntent,
			String issuerUri, SmartCredential smartCredential);

	/**
	 * Check for the Face recognition License before showing the biometrics
	 * prompt.
	 */
	public abstract void checkFaceRecognitionLicenseForBioPrompt(Context ctx, final Intent parentIntent,
			SmartCredential smartCredential);

	/**
	 * Retrieve the authorized browsers for the identity.
	 *
	 * @param sc
	 *            the identity to obtain the browsers for.
	 * @return the list of currently authorized browsers.
	 */
	public abstract List<AuthorizeBrowserParams> getAuthorizedBrowsers(
			final SmartCredential sc);

	/**
	 * Return the update reminders of the provided smart credential.
	 *
	 * @param sc
	 *            The smart credential that has a reminder value set.
	 */
	public abstract List<Date> getUpdateReminders(
			final SmartCredential sc);

	/**
	 * Verify the pin of the provided smart credential.
	 *
	 * @param smartCredential
	 *            The smart credential whose pin is verified.
	 */
	public abstract void verifySmartCredentialPIN(final SmartCredential smartCredential, final String pin,  final Context context,
												  final Intent parentIntent);

	/**
	 * Remove an authorized browser from the list of authorized browsers
	 *
	 * @param position
	 *            The position of the browser in the list
	 */
	public abstract void removeAuthorizedBrowser(int position,
			SmartCredential sc);

	/**
	 * Retrieve the number of authorized browsers for the active identity.
	 *
	 * @param sc
	 *            Identity to get the browser count for
	 * @return Number of authorized browsers for the identity
	 */
	public abstract int getAuthorizedBrowserCount(final SmartCredential sc);

	public abstract void printCertsAndKeys(SmartCredential sc);

	/**
	 * Does nothing by default, so subclasses override this only if they have services to start.
	 */
	@Override
	public void startServices(final Context context) {
	}
}
