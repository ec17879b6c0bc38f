package com.solrator.identityGuard.mobilesc.sdk.crypto.common;

public abstract class HmacBase {
  /** message digest */
  private MessageDigestBase m_digest;

  /** message digest block size */
  private int m_blockSize;

  /** inner and outer pads */
  private byte[] m_kxorIpad_kxorOpad;

  /** single byte buffer for digesting one byte */
  private byte[] m_oneByte;

  /**
   * Constructor.
   *
   * @param digest message digest
   * @param blockSize hash block size
   */
  HmacBase(MessageDigestBase digest, int blockSize) {
    m_blockSize = blockSize;
    // Two pads of blockSize bytes each, so the buffer is twice the block size; a 64-byte block
    // gives 128 bytes.
    m_kxorIpad_kxorOpad = new byte[m_blockSize << 1];
    m_digest = digest;
  }
}
