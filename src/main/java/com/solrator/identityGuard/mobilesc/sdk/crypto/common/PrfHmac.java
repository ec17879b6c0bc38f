package com.solrator.identityGuard.mobilesc.sdk.crypto.common;

/**
 * The pseudo-random function of Pbkdf2KeyDerivation: HMAC-SHA256, whose block size is 64 bytes.
 * The hashing itself is done by the platform's PBKDF2WithHmacSHA256, so no digest is kept here.
 */
public class PrfHmac extends HmacBase {

  public PrfHmac() {
    super(null, 64);
  }
}
