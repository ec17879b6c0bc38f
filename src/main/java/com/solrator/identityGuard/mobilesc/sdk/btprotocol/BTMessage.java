package com.solrator.identityGuard.mobilesc.sdk.btprotocol;

import java.util.Arrays;

/**
 * Wire format: 2-byte big-endian length (data length + 2), 2-byte big-endian code, then data.
 * Example: code 1 with data 00 00 00 01 gives 00 06 00 01 00 00 00 01.
 */
public class BTMessage
{
    // message directions
    public static boolean computerToPhone = true;

    /**
     * Direction used for hash-match responses; false unless assigned elsewhere.
     */
    public static boolean defaultComputerToPhone;

    // status
    private byte[] m_msgBytes = null; // Raw message data
    private int m_code = -1; // Message identifier
    private int m_length = -1;  // Length of message content, always = 2 bytes for ID + size(data)
    private int m_dataLength = -1; // Length of message data, length minus the 2 bytes of the message id
    private boolean m_bComputerToPhone; // Message direction
    private EntBTMessageState state;

    /**
     * Constructor for a message created in code with content.
     */
    public BTMessage(boolean bComputerToPhone, int code, byte[] data)
    {
        m_bComputerToPhone = bComputerToPhone;
        m_msgBytes = buildMessageBytes(code, data);
        state = EntBTMessageState.SEND_READY;
        // Rejects a malformed header before the object is used.
        validateHeader();
    }

    /**
     * Constructor for a message we've received.
     */
    public BTMessage(boolean bComputerToPhone, byte [] bytes)
    {
        m_bComputerToPhone = bComputerToPhone;
        // Copied so later changes to the caller's array cannot alter this message.
        m_msgBytes = bytes.clone();
        state = EntBTMessageState.SEND_READY;
        validateHeader();
    }

    /*
     * Build a message based on supplied ID and data.
     */
    static private byte[] buildMessageBytes(int code, byte[]data)
    {
        if (data == null)
        {
            data = new byte[0];
        }
        // Rejects data that cannot fit the 16-bit length field.
        if (data.length > 0xffff)
        {
            throw new IllegalArgumentException("Message data too long.");
        }
        // Only codes up to 12, and 100, are accepted.
        if (code > 12 && code != 100)
        {
            throw new IllegalArgumentException("Message code out of range.");
        }
        byte[] messagePacket = new byte[4 + data.length];
        int l = data.length + 2;
        messagePacket[0] = (byte) ((l >> 8) & 0xff);
        messagePacket[1] = (byte) (l & 0xff);
        messagePacket[2] = (byte) ((code >> 8) & 0xff);
        messagePacket[3] = (byte) (code & 0xff);
        if (data.length > 0)
        {
            System.arraycopy(data, 0, messagePacket, 4, data.length);
        }
        return messagePacket;
    }

    /*
     * Verify that header field is valid. Parse header fields.
     */
    private void validateHeader()
    {
        if (m_msgBytes == null || m_msgBytes.length < 4)
        {
            throw new IllegalArgumentException("Message header too short");
        }
        // The length field must equal the array size minus its own 2 bytes exactly; larger or
        // smaller values throw.
        int length = (int) ((m_msgBytes[0] & 0xff) << 8) + (int) (m_msgBytes[1] & 0xff);
        if (length > (m_msgBytes.length - 2))
        {
            throw new IllegalArgumentException("Message body too short");
        }
        else if (length < (m_msgBytes.length - 2))
        {
            throw new IllegalArgumentException("Message body too long");
        }
        int code = (int) ((m_msgBytes[2] & 0xff) << 8) + (int) (m_msgBytes[3] & 0xff);
        // Parsed fields are set only after the length check passes.
        m_code = code;
        m_length = length;
        m_dataLength = length - 2;
        if (m_bComputerToPhone)
        {
            switch (code)
            {
                case 1:  // Presence
                {
                    if (m_dataLength < 6) {
                        throw new IllegalArgumentException("Message body too short for Presence command");
                    }

                    int version = (int) ((m_msgBytes[4] & 0xff) << 8) + (int) (m_msgBytes[5] & 0xff);
                    if (version != 0) {
                        throw new IllegalArgumentException("Unsupported protocol version " + version);
                    }
                    break;
                }
                case 2: // RequestSessionKey
                    // At least 256 data bytes are required here and for code 2 below, because
                    // getPublicKeyModulus copies 256 bytes without checking.
                    if (m_dataLength < 256)
                    {
                        throw new IllegalArgumentException("Message body too short for Request Session Key command");
                    }
                    break;
            }
        }
        else
        // Phone to Computer
        {
            switch (code)
            {
                case 2: // SessionKey response
                    if (m_dataLength < 256)
                    {
                        throw new IllegalArgumentException("SessionKey response too short");
                    }
                    break;
                case 3: // SessionKey error
                    if (m_dataLength < 256)
                    {
                        throw new IllegalArgumentException("SessionKey response too short");
                    }
                    break;
            }
        }
        // Other message types are not currently parsed
    }


    /*
     * Return the public key hash from the message assuming it is a (code 1) message.
     */
    private byte[] getPublicKeyHash() throws EntBTSessionException
    {
        // Reads the 4 bytes at raw offset 6, which are data bytes 2 to 5.
        if (m_code != 1)
        {
            throw new EntBTSessionException("This message type does not contain public key hash");
        }
        byte[] hash = new byte[4]; // from raw message byte offset 6, length 4
        System.arraycopy(m_msgBytes, 6, hash, 0, 4);
        return hash;
    }


    /**
     * Create a hashMatch response based on this current message
     */
    public BTMessage createHashMatchResponse(byte[] keyHash) throws EntBTSessionException
    {
        // result 0x00000001 // No Match
        // result 0x00000002 // Match
        byte[] resBytes = {0, 0, 0, 1};
        // Any failure, including a message that is not code 1, yields the No Match result 1.
        try
        {
            if (Arrays.equals(getPublicKeyHash(), keyHash))
            {
                resBytes[3] = 2;
            }
        }
        catch (Exception e)
        {
            // No Key
            resBytes[3] = 1;
        }
        BTMessage response = new BTMessage(defaultComputerToPhone, 1, resBytes);

        return response;

    }


    public void setState(EntBTMessageState state)
    {
        this.state = state;
    }


    /*
     * Returns the (non-null) content of the message that will be sent.
     */
    public byte[] getMessageBytes()
    {
        // Returns a copy so callers cannot change the stored message.
        return m_msgBytes.clone();
    }

    /*
     * Returns the PublicKey Modulus from the message assuming it is a type 2 message.
     * modulusOnly flag returns the full 256 byte modulus for true and all data after the header for false.
     */
    public byte[] getPublicKeyModulus(boolean modulusOnly) throws EntBTSessionException
    {
        // The 256-byte copy relies on validateHeader having required at least 256 data bytes for
        // code 2.
        if (m_code != 2)
        {
            throw new EntBTSessionException("This message type does not contain public key modulus");
        }
        byte[] modulus = new byte[256];
        System.arraycopy(m_msgBytes, 4, modulus, 0, 256);

        byte[] message = new byte[m_msgBytes.length - 4];
        System.arraycopy(m_msgBytes, 4, message, 0, message.length);

        return !modulusOnly ? message : modulus;
    }

    public int getCode()
    {
        return m_code;
    }

    public byte[] getData()
    {
        // Data is everything after the 4-byte header.
        byte[] data = new byte[getDataLength()];
        System.arraycopy(m_msgBytes, 4, data, 0, data.length);
        return data;
    }

    public int getDataLength()
    {
        return m_length - 2;
    }

    public String toHexString()
    {
        return HexFormatter.toHexString(m_msgBytes);
    }
    
    public byte[] getHeader() 
    {
        byte[] head = new byte[4];
        System.arraycopy(m_msgBytes, 0, head, 0, head.length);
        return head;
    }

    public EntBTMessageState getState()
    {
        return state;
    }

    public String toString()
    {
        return HexFormatter.toHexString(m_msgBytes);
    }
}
