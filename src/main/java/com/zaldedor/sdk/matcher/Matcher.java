package com.zaldedor.sdk.matcher;

import com.zaldedor.sdk.licensing.LicenseActivationException;

import java.util.Objects;

/**
 * Represents a Matcher Object
 */
public class Matcher
{
    static
    {
        System.loadLibrary("FPhi.Matcher");
    }

    /**
     * Native handle, 0 until a create call returns. Every method hands it to native code
     * unchanged.
     */
    private long ptr;

    /**
     * Creates a Matcher object with the default configuration
     */
    public Matcher() throws MatcherException, LicenseActivationException {
        // If nCreate throws, ptr stays 0, and finalize, which can still run on this object, passes
        // 0 to nDestroy.
        ptr = 0;
        ptr = nCreate();
    }

    /**
     * Creates a Matcher copy of an object
     * @param other Other Object to clone
     */
    public Matcher(Matcher other) throws MatcherException, LicenseActivationException {
        ptr = 0;
        Objects.requireNonNull(other);
        ptr = nCreate2(other.ptr);
    }

    /**
     * Creates a Matcher object with the given configuration
     * @param configuration Matcher Configuration Manager object with the configuration of the matcher
     */
    public Matcher(MatcherConfigurationManager configuration) throws MatcherException, LicenseActivationException
    {
        ptr = 0;
        Objects.requireNonNull(configuration);
        // Only the configuration's handle is passed. No reference to the manager is kept, and its
        // own finalize still destroys that handle.
        ptr = nCreateWithConfiguration(configuration.getPtr());
    }

    /**
     * Destroy the object from internal memory
     * @throws Throwable
     */
    protected void finalize() throws Throwable
    {
        super.finalize();
        nDestroy(ptr);
    }

    /**
     * Returns the state of the identification process
     * @return State of the process
     * @throws MatcherException
     */
    public MatcherIdentificationState getMatcherIdentificationState() throws MatcherException
    {
        // State codes outside 0 to 2 come back as null rather than throwing.
        return MatcherIdentificationState.getEnum(nGetMatcherIdentificationState(ptr));
    }

    /**
     * Reads the result of an identification process
     * @return Array of ComparisonResult with the result
     * @throws MatcherException
     */
    public ComparisonResult[] getIdentificationResult() throws MatcherException
    {
        return nGetIdentificationResult(ptr);
    }

    /**
     * Creates a user with the collection of templates
     * @param userData User Data with the collection of templates
     * @return Byte[] with User Binary Template
     * @throws MatcherException
     * @throws LicenseActivationException
     */
    public byte[] createUser(byte[] userData) throws MatcherException, LicenseActivationException
    {
        // Null checks run before every native call, so null input fails here with
        // NullPointerException.
        Objects.requireNonNull(userData);
        return nCreateUser(ptr, userData);
    }

    /**
     * Retrain the user adding new templates to the original
     * @param newUserTemplatesCollection Byte[] with the collection of new templates
     * @param existingUserTemplate Byte[] with the previous User Template
     * @return Byte[] with the retrained User Binary Template
     * @throws MatcherException
     * @throws LicenseActivationException
     */
    public byte[] retrainUser( byte[] newUserTemplatesCollection, byte[] existingUserTemplate) throws MatcherException, LicenseActivationException
    {
        Objects.requireNonNull(newUserTemplatesCollection);
        Objects.requireNonNull(existingUserTemplate);
        // Returns a new template. Neither input array is replaced by this call.
        return nRetrainUser(ptr, newUserTemplatesCollection, existingUserTemplate);
    }

    /**
     * Retrain the user adding new templates to the original if the original is from that user using a user collection of
     * templates
     * @param newUserCollectionData Byte[] with the collection of new templates
     * @param existingUserTemplate Byte[] with the previous User Template
     * @throws MatcherException
     * @throws LicenseActivationException
     */
    public byte[] retrainUserAuthenticated( byte[] newUserCollectionData, byte[] existingUserTemplate) throws MatcherException, LicenseActivationException
    {
        Objects.requireNonNull(newUserCollectionData);
        Objects.requireNonNull(existingUserTemplate);
        // Unlike retrainUser, the existing template is meant to be updated only if it belongs to
        // the same user.
        return nRetrainUserAuthenticated(ptr, newUserCollectionData, existingUserTemplate);
    }

    /**
     * Authenticates an User Binary Template against a User Binary Data
     * @param userTemplate User Binary Template created with createUser
     * @param userCollectionData User Data with a collection of templates
     * @return AuthenticationResult object with the result of the authentication
     * @throws MatcherException
     * @throws LicenseActivationException
     */
    public AuthenticationResult authenticate(byte[] userTemplate, byte[] userCollectionData) throws MatcherException, LicenseActivationException
    {
        Objects.requireNonNull(userTemplate);
        Objects.requireNonNull(userCollectionData);
        // The returned object wraps a native handle that its own finalize releases.
        return nAuthenticate(ptr, userTemplate, userCollectionData);
    }

    /**
     * Authenticates an User Binary Template against a User Binary Data
     * @param userTemplate User Binary Template created with createUser
     * @param userCollectionData User Data with a collection of templates
     * @return AuthenticationResult object with the result of the authentication and the retrained
     *      user
     * @throws MatcherException
     * @throws LicenseActivationException
     */
    public AuthenticationResult authenticateRetrain(byte[] userTemplate, byte[] userCollectionData) throws MatcherException, LicenseActivationException
    {
        Objects.requireNonNull(userTemplate);
        Objects.requireNonNull(userCollectionData);
        // The retrained template is read from the result's getRetrainedUser.
        return nAuthenticateRetrain(ptr, userTemplate, userCollectionData);
    }

    /**
     * Initializes a 1:N identification process
     * @param numberOfResults The number of results to search
     * @param userCollectionData Byte[] with a structure of a collection of users to search
     * @throws MatcherException
     * @throws LicenseActivationException
     */
    public void initIdentification(int numberOfResults, byte[] userCollectionData) throws MatcherException, LicenseActivationException
    {
        // Starts a 1:N search. Candidates are then fed through nextVerification, progress is
        // polled with getMatcherIdentificationState, and results are read with
        // getIdentificationResult.
        Objects.requireNonNull(userCollectionData);
        nInitIdentification(ptr, numberOfResults, userCollectionData);
    }

    /**
     * Initializes a 1:N identification process.
     * @param numberOfResults The number of results to search
     * @param totalThreads Total of threads
     * @param userCollectionData Byte[] with a structure of a collection of users to search
     * @throws MatcherException
     * @throws LicenseActivationException
     */
    public void initIdentification(int numberOfResults, byte[] userCollectionData, int totalThreads) throws MatcherException, LicenseActivationException
    {
        Objects.requireNonNull(userCollectionData);
        // totalThreads is last in this signature but third in the native call. numberOfResults and
        // totalThreads are not range-checked here.
        nInitIdentification2(ptr, numberOfResults, userCollectionData, totalThreads);
    }

    /**
     * Stop a identification process
     * @throws MatcherException
     */
    public void stopIdentification() throws MatcherException
    {
        nStopIdentification(ptr);
    }

    /**
     * Verification in an identification process. Add a new verification to the stack
     * @param id Id of the User to verify
     * @param sampleToIdentify Byte[] with the Sample Binary Data
     * @throws MatcherException
     * @throws LicenseActivationException
     */
    public void nextVerification(String id, byte[] sampleToIdentify) throws MatcherException, LicenseActivationException
    {
        Objects.requireNonNull(id);
        Objects.requireNonNull(sampleToIdentify);
        // Each call adds one candidate to the running identification.
        nNextVerification(ptr, id, sampleToIdentify);
    }

    /**
     * Returns a version of the library
     * @return version
     */
    public static String getVersion()
    {
        // Static, so it needs no Matcher instance, only the loaded library.
        return nGetVersion();
    }

    /**
     * Extract the information about an user
     * @param userData User Data
     * @return UserInfo Object with the information
     * @throws MatcherException
     */
    public UserInfo evaluateUser(byte[] userData) throws MatcherException
    {
        Objects.requireNonNull(userData);
        // Declares no LicenseActivationException, unlike createUser and the authentication calls.
        return nEvaluateUser(ptr, userData);
    }

    private native long nCreate();
    private native long nCreate2(long ptrOther);
    private native long nCreateWithConfiguration(long configurationPtr);
    private native void nDestroy(long ptr);
    private native int nGetMatcherIdentificationState(long ptr);
    private native ComparisonResult[] nGetIdentificationResult(long ptr);
    private native byte[] nCreateUser(long ptr, byte[] userData);
    private native byte[] nRetrainUser(long ptr, byte[] newUserData, byte[] oldUserData);
    private native byte[] nRetrainUserAuthenticated(long ptr, byte[] newUserData, byte[] oldUserData);
    private native AuthenticationResult nAuthenticate(long ptr, byte[] user, byte[] userData);
    private native AuthenticationResult nAuthenticateRetrain(long ptr, byte[] user, byte[] userData);
    private native void nInitIdentification(long ptr, int numResults, byte[] usersData);
    private native void nInitIdentification2(long ptr, int numResults, byte[] usersData, int numThreads);
    private native void nStopIdentification(long ptr);
    private native void nNextVerification(long ptr, String id, byte[] verificationData);
    private static native String nGetVersion();
    private native UserInfo nEvaluateUser(long ptr, byte[] userData);
}
