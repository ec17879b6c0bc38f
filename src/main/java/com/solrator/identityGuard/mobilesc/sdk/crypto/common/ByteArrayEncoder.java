package com.solrator.identityGuard.mobilesc.sdk.crypto.common;

/**
 * The hex encoding of binary values sent to the identity server and exchanged with the card
 * page (APDUs, signatures, certificates).
 */
public class ByteArrayEncoder {

  /**
   * Two hex digits per byte. A lineLength above 0 puts a line break after every lineLength
   * characters; 0 keeps the text on one line.
   */
  public static String encode(byte[] data, boolean upperCase, int lineLength) {
    String hex = HexUtils.toHexString(data, upperCase);
    if (lineLength <= 0) {
      return hex;
    }
    StringBuilder lines = new StringBuilder();
    for (int i = 0; i < hex.length(); i += lineLength) {
      lines.append(hex, i, Math.min(i + lineLength, hex.length())).append('\n');
    }
    return lines.toString();
  }

  public static byte[] decode(String hex) {
    return HexUtils.fromHexString(hex);
  }
}
