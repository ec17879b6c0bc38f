package com.solrator.identityGuard.mobilesc.sdk;

/**
 * The user's answer to a security challenge. Its name is sent to the server as the "status"
 * and put in the signed response XML.
 */
public enum ChallengeResponse {
    CONFIRM,
    CONCERN,
    CANCEL,
    ERROR
}
