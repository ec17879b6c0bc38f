package com.solrator.identityGuard.mobilesc.sdk.exception;

/**
 * The server answered INVALID_CERTIFICATE.
 */
public class CertificateInvalidException extends IdentityGuardSCException {
}
