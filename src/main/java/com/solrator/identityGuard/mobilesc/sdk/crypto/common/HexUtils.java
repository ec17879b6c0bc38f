package com.solrator.identityGuard.mobilesc.sdk.crypto.common;

import com.solrator.identityGuard.mobilesc.sdk.credential.SCUtils;

/**
 * Hex text of bytes, two digits per byte and no separators; the codecs are SCUtils'.
 */
public class HexUtils {

  public static String toHexString(byte[] data, boolean upperCase) {
    return upperCase ? SCUtils.byteArrayToHexString(data) : SCUtils.asHex(data);
  }

  /**
   * Either case is read; an odd-length text is read as if it had a leading zero.
   */
  public static byte[] fromHexString(String hex) {
    return SCUtils.fromHex(hex);
  }
}
