package com.solrator.identityGuard.mobilesc.sdk;

/**
 * An encrypted launch URL whose action is otasecupdate.
 */
public class EncryptedUpdateLaunchUrlParams extends EncryptedLaunchUrlParams {
}
