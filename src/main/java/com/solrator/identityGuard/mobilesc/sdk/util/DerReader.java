/*
 * Parses a DER SEQUENCE holding two INTEGERs, which the error messages call an RSA public key, and
 * returns both as non-negative BigIntegers in encoded order. Every helper reads from one
 * ByteBuffer and advances its position. The calls in readSequence must therefore follow the byte
 * order of the encoding, and each reader handles one parse.
 */
package com.solrator.identityGuard.mobilesc.sdk.util;

import com.solrator.identityGuard.mobilesc.sdk.exception.IdentityGuardSCException;

import java.math.BigInteger;
import java.nio.ByteBuffer;

public class DerReader {
    private final ByteBuffer derBuf;

    public DerReader(byte[] publicKey) {
        this.derBuf = ByteBuffer.wrap(publicKey);
    }

    private byte[] readBytes(int length) {
        byte[] data = new byte[length];
        this.derBuf.get(data);
        return data;
    }

    private int readUnsignedByte() {
        // Masks to 0..255, so the byte 0x82 (-126) reads as 130.
        return this.readByte() & 255;
    }

    private int readTag() throws IdentityGuardSCException {
        int tag = this.readUnsignedByte();
        // Values of 49 and above are rejected here, and callers then require the exact tag they
        // expect.
        if (tag >= 49) {
            throw new IdentityGuardSCException("Invalid RSA Public Key Format received. Invalid identifier octets");
        } else {
            return tag;
        }
    }

    private BigInteger readInteger() throws IdentityGuardSCException {
        int tag = this.readTag();
        if (tag != 2) {
            throw new IdentityGuardSCException("Invalid RSA Public Key Format received. INTEGER tag is missing");
        } else {
            long length = this.readLength();
            if (length > 2147483647L) {
                throw new IdentityGuardSCException("Invalid RSA Public Key Format received. Length is too long");
            } else {
                // Signum 1 reads the bytes as unsigned, so a leading 00 padding byte leaves the
                // value unchanged: 00 FF gives 255.
                return new BigInteger(1, this.readBytes((int) length));
            }
        }
    }

    /**
     * Example: 0x40 is short form and gives 64; 0x82 0x01 0x00 is long form, with noOfBytes 2, and
     * gives 256.
     */
    private long readLength() throws IdentityGuardSCException {
        // Check first byte of length octets for long form length (if high order bit is set)
        int firstByte = this.readUnsignedByte();
        if ((firstByte & 128) == 0) {
            // Long form length is not set, so this is a short form length.
            // In this case, just return the read firstByte as length
            return firstByte;
        } else {
            // Long form length is set
            int noOfBytes = firstByte & 127; // Change first bit to 0
            byte[] numberOfLengthOctets = this.readBytes(noOfBytes);
            BigInteger lengthOfLengthOctets = new BigInteger(1, numberOfLengthOctets);
            if (lengthOfLengthOctets.compareTo(BigInteger.valueOf(Long.MAX_VALUE)) > 0) {
                throw new IdentityGuardSCException("Invalid RSA Public Key Format received. Length is too long");
            }
            return lengthOfLengthOctets.longValue();
        }
    }

    public byte readByte() {
        return this.derBuf.get();
    }

    public BigInteger[] readSequence() throws IdentityGuardSCException {
        int tag = this.readTag();
        if (tag != 48) {
            throw new IdentityGuardSCException("Invalid RSA Public Key Format received. SEQUENCE tag is missing");
        } else {
            // read length
            this.readLength();
            // The sequence length above is read only to move past it; the two INTEGERs are read in
            // order straight after.
            return new BigInteger[] {this.readInteger(), this.readInteger()};
        }
    }

}
