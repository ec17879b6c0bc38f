/*
 * Plain data holder pairing a challenge string with a HashAlg.
 */
package com.solrator.identityGuard.mobilesc.sdk;

class HashChallenge {
    String challenge;
    HashAlg hashAlg;
}
