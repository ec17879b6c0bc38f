package com.solrator.identityGuard.mobilesc.sdk.authorizeBrowser;

/**
 * A class containing key strings for browser authorization data.
 */
public class AuthorizeBrowserUtil {
    /**
     * Key for a boolean value determining the success of an authorization request.
     */
    public static String SUCCESS = "success";
    /**
     * Key for a string value.
     */
    public static String BROWSER_TYPE = "browserType";
    /**
     * Key for a string value.
     */
    public static String COMPUTER_NAME = "computerName";
    /**
     * Key for a string value.
     */
    public static String PUBLIC_KEY = "publicKey";

    /**
     * Key for the authorization date value.
     */
    public static String DATE = "date";
    /**
     * Key for the browser ID value.
     */
    public static String BROWSER_ID = "browserId";
}
