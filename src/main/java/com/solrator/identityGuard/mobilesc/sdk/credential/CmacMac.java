package com.solrator.identityGuard.mobilesc.sdk.credential;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.MacSpi;
import javax.crypto.spec.IvParameterSpec;

/**
 * CMAC over a block cipher in CBC mode with a zero IV. Whole blocks go to the cipher as they
 * arrive. The last block is always held in m_buffer so engineDoFinal can mask it with K1 or K2
 * first.
 */
public class CmacMac extends MacSpi {

    private final static byte[] zeroIv = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private final static byte[] zeroBlock16 = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private final static byte[] zeroBlock8 = {0, 0, 0, 0, 0, 0, 0, 0};

    private int m_blockSize;
    private byte m_bitToPad = 0;
    private int m_inputSize;
    private int m_macSize;
    private int m_bufferIndex;
    private byte[] m_buffer;
    private Key m_key;
    private Cipher m_symmCipher;
    private AlgorithmParameterSpec m_cipherParams;
    private byte[] m_key1;
    private byte[] m_key2;

    CmacMac(String cipherAlgName) {

        String cipherMode = cipherAlgName + "/CBC/NoPadding";
        try {
            // Providers are tried in a fixed order: two named ones, then any installed provider
            // with this transform. Only the last failure is reported.
            m_symmCipher = Cipher.getInstance(cipherMode, "Entrust");
        } catch (GeneralSecurityException e) {
            try {
                m_symmCipher = Cipher.getInstance(cipherMode, "IAIK");
            } catch (GeneralSecurityException e1) {
                try {
                    m_symmCipher = Cipher.getInstance(cipherMode);
                } catch (GeneralSecurityException e2) {
                    throw new SecurityException("This DAC algorithm requries a JCA/JCE cryptographic service provider (CSP) be installed that " +
                            "supports the '" + cipherMode + "' cipher algorithm", e2);
                }
            }
        }

        m_blockSize = m_symmCipher.getBlockSize();
        // The tag defaults to one full cipher block, e.g. 16 bytes for a 128-bit block cipher.
        m_macSize = m_blockSize;

        m_buffer = new byte[m_blockSize];
    }

    //multiplies the block by x in the finite field GF(2^128 or 2^64), reducing with xorValue on carry.
    private byte[] doubleBlock(byte[] msg, byte xorValue) {

        byte[] doubledMsg = new byte[m_blockSize];
        // The top bit is saved before shifting. It decides whether xorValue is folded into the
        // last byte.
        byte msb = (byte) (msg[0] & 0x80);

        for (int i = 0; i < m_blockSize - 1; i++) {
            // Shift left one bit, pulling in the top bit of the next byte. E.g. 0x01 followed by
            // 0x80 gives 0x03.
            doubledMsg[i] = (byte) ((msg[i] << 1) | (((msg[i + 1] & 0xFF) >>> 7)));
        }

        // E.g. a last byte of 0x01 with the top bit set and xorValue -121 (0x87) gives 0x02 ^ 0x87
        // = 0x85.
        doubledMsg[m_blockSize - 1] = (byte) (msg[m_blockSize - 1] << 1 ^ (msb == 0 ? 0 : xorValue));

        return doubledMsg;
    }

    private byte[] xorBlocks(byte[] block1, byte[] block2) {

        byte[] result = new byte[m_blockSize];

        for (int i = 0; i < m_blockSize; i++) {
            result[i] = (byte) (block1[i] ^ block2[i]);
        }

        return result;
    }

    @Override
    protected final byte[] engineDoFinal() {

        try {
            //the final block is padded to a full block size
            byte[] lastBlock = null;
            byte[] out;
            // Total bytes seen: blocks already encrypted plus the bytes held in the buffer.
            int msgToMacLen = m_inputSize + m_bufferIndex;
            int blockModulo = msgToMacLen % m_blockSize;

            // An empty message has nothing buffered, so a zero block is used and blockModulo is
            // forced nonzero. It then becomes 0x80 followed by zeros, masked with K2.
            if (m_inputSize == 0 && blockModulo == 0
                    && m_bufferIndex == 0) {
                if (m_blockSize == 16)
                    m_buffer = zeroBlock16.clone();
                else
                    m_buffer = zeroBlock8.clone();
                blockModulo = m_buffer.length;
            }

            // A partial final block gets 0x80, then zeros, then K2. A full final block is used as
            // it is, with K1. E.g. 32 bytes with a 16-byte block: one block is encrypted, one is
            // held, 32 % 16 = 0, so K1.
            if (blockModulo != 0) {
                //append padding bit. then add 0s to reach block size
                m_buffer[m_bufferIndex] = (byte)0x80;

                for (int i = m_bufferIndex + 1; i < m_buffer.length; i++)
                    m_buffer[i] = 0;
                lastBlock = m_buffer = xorBlocks(m_buffer, m_key2);
                // doFinal continues the CBC chain left by the updates, so its output ends with the
                // tag block.
                out = m_symmCipher.doFinal(lastBlock);
            }
            else {
                lastBlock = m_buffer = xorBlocks(m_buffer, m_key1);
                out = m_symmCipher.doFinal(lastBlock);
            }

            int outLen = out.length;
            if (outLen == 0) {
                out = m_buffer;
                outLen = out.length;
            }

            // Reset before returning so the same key can MAC a new message without calling
            // engineInit again.
            engineReset();

            if (out.length != m_macSize) {
                //truncate the mac to the configured mac size in bytes
                byte[] outTruncated = new byte[m_macSize];
                // Copies from the start of the last output block, keeping its leading m_macSize
                // bytes.
                System.arraycopy(out, outLen - m_blockSize, outTruncated, 0, outTruncated.length);
                return outTruncated;
            }
            else
                return out;
        } catch (IllegalBlockSizeException e) {
            throw new RuntimeException("Internal padding routine must ensure a proper block size", e);
        } catch (BadPaddingException e) {
            throw new RuntimeException("padding error can only occur on decryption, MACing must only use encryption", e);
        }
    }

    @Override
    protected final int engineGetMacLength() {
        return m_macSize;
    }

    /**
     * Derives the subkeys: L = encryption of a zero block, K1 = double(L), K2 = double(K1).
     */
    @Override
    protected final void engineInit(Key key, AlgorithmParameterSpec algParameterSpec) throws InvalidKeyException, InvalidAlgorithmParameterException {

        if (key == null)
            throw new IllegalArgumentException("'key' cannot be null");
        else if (m_blockSize != 16 && m_blockSize != 8)
            throw new IllegalArgumentException("BlockSize must be either 8 or 16 bytes");

        m_inputSize = 0;
        m_key = key;

        byte[] msg = null;
        final byte xorValue;
        if (m_blockSize == 16) {
            xorValue = -121;
            // CBC with a zero IV over one zero block is plain encryption of that block.
            m_symmCipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(zeroBlock16));

            try {
                msg = m_symmCipher.doFinal(zeroBlock16);
            } catch (BadPaddingException e) {

            } catch (IllegalBlockSizeException e) {
            }
        }
        else {
            xorValue = 27 & 0xFF; //same as 27
            m_symmCipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(zeroBlock8));

            try {
                msg = m_symmCipher.doFinal(zeroBlock8);
            } catch (BadPaddingException e) {

            } catch (IllegalBlockSizeException e) {

            }
        }
        m_key1 = doubleBlock(msg, xorValue);
        m_key2 = doubleBlock(m_key1, xorValue);

        // Only the first m_blockSize bytes of zeroIv are used.
        m_cipherParams = new IvParameterSpec(zeroIv, 0, m_blockSize);

        // Re-init after deriving the subkeys so the message chain starts fresh from the zero IV.
        m_symmCipher.init(Cipher.ENCRYPT_MODE, m_key, m_cipherParams);

        // Without parameters the tag is a full block. Otherwise applyParams decides m_macSize.
        if (algParameterSpec == null) {
            m_macSize = m_blockSize;
        }
        else
            this.applyParams(algParameterSpec);
    }

    void applyParams(AlgorithmParameterSpec algParameterSpec) throws InvalidAlgorithmParameterException {
    }

    @Override
    protected final void engineReset() {

        m_inputSize = 0;
        m_bufferIndex = 0;

        // Clearing the buffer and re-initializing the cipher restarts the CBC chain. This reuses
        // the key and IV set in engineInit, so engineInit must have run first.
        for (int i = 0; i < m_buffer.length; i++)
            m_buffer[i] = 0;

        try {
            m_symmCipher.init(Cipher.ENCRYPT_MODE, m_key, m_cipherParams);
        } catch (InvalidKeyException e) {
            throw new RuntimeException("Key should have already been checked for validity in a previous initialize operation", e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException("Algorithm parameters should have already been checked for validity in a previous initialize operation", e);
        }
    }

    @Override
    protected final void engineUpdate(byte inputByte) {
        // Goes through the array path so the same hold-back rules apply.
        byte[] in = new byte[1];
        in[0] = inputByte;
        this.engineUpdate(in, 0, 1);
    }

    @Override
    protected final void engineUpdate(byte[] input, int offset, int len) {

        int internalOffset = offset;
        int remaining = len;

        if (m_bufferIndex != 0) {    //a fraction of a block is still in memory.  Update using it instead.

            int freeCount = m_blockSize - m_bufferIndex;

            // ">=" means input that exactly fills the buffer stays held, not encrypted, since it
            // may be the final block.
            if (freeCount >= len) {    //message is too small to fill a block. Append to buffer and return
                System.arraycopy(input, offset, m_buffer, m_bufferIndex, len);
                m_bufferIndex += len;
                //we're done. The new data is buffered. Exit.
                return;
            }
            else {
                //the input overflows the buffer: fill it, encrypt that block and advance
                System.arraycopy(input, offset, m_buffer, m_bufferIndex, freeCount);    //get enough data into the buffer to fill a block
                // The held block is encrypted only now that more input is known to follow it.
                m_symmCipher.update(m_buffer, 0, m_blockSize);
                internalOffset += freeCount;
                remaining -= freeCount;
                m_inputSize += m_blockSize;
                m_bufferIndex = 0;
            }
        }
        int nbrBlocks = remaining / m_blockSize;
        int bytesLeft = remaining % m_blockSize;
        m_bitToPad = 0;    //indicate that there is no need for a padding bit
        if (nbrBlocks > 0) {
            if (bytesLeft <= 0) {
                //the final message block must be held for the finalize message and can be full size. However, if there is no data
                //left over, go back a block so we can hold on to the last block.
                nbrBlocks -= 1;
                bytesLeft = m_blockSize;
            }
            else    //indicate that the final block will need a padding bit since it is not full sized.
                m_bitToPad = (byte)0x80;
        }

        //cycle through all but the final block of the message, encrypting each block
        while (--nbrBlocks >= 0) {
            m_symmCipher.update(input, internalOffset, m_blockSize);
            internalOffset += m_blockSize;
            m_inputSize     += m_blockSize;
        }

        //capture any leftover bytes from the message outside of this loop. They will be handled by the finalize message
        System.arraycopy(input, internalOffset, m_buffer, 0, bytesLeft);
        // m_bufferIndex runs from 0 to m_blockSize. It equals m_blockSize when a full final block
        // is held.
        m_bufferIndex = bytesLeft;
    }
}
