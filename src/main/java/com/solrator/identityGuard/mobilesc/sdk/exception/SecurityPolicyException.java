package com.solrator.identityGuard.mobilesc.sdk.exception;

/**
 * The identity's policy does not allow it on this (rooted) device.
 */
public class SecurityPolicyException extends IdentityGuardSCException {
}
