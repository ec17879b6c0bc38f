package com.solrator.identityGuard.mobilesc.sdk.exception;

/**
 * The server answered ENCODE_FAILURE while personalizing the card.
 */
public class EncodingFailureException extends IdentityGuardSCException {
}
