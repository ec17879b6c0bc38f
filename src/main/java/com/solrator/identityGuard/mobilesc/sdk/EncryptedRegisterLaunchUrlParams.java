package com.solrator.identityGuard.mobilesc.sdk;

/**
 * An encrypted launch URL whose action is otasecregister.
 */
public class EncryptedRegisterLaunchUrlParams extends EncryptedLaunchUrlParams {
}
