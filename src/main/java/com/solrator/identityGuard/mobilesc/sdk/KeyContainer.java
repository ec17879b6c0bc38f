/*
 * Maps a PIVKeyAndCertType to a key reference and a data tag, both kept as display strings rather
 * than bytes. A type that matches no branch leaves both as empty strings.
 */
package com.solrator.identityGuard.mobilesc.sdk;

public class KeyContainer
{

    private String keyReference = "";
    private String dataTag = "";

    /**
     * The argument must be non-null, because equals is called on it.
     */
    public KeyContainer(PIVKeyAndCertType pivKeyAndCertType)
    {
        if (pivKeyAndCertType.equals(PIVKeyAndCertType.PIV_AUTH))
        {
            keyReference = "0x9a";
            dataTag = "[0x5f, 0xc1, 0x05]";
        }
        else if (pivKeyAndCertType.equals(PIVKeyAndCertType.DIGITAL_SIGN))
        {
            keyReference = "0x9c";
            dataTag = "[0x5f, 0xc1, 0x0A]";
        }
        else if (pivKeyAndCertType.equals(PIVKeyAndCertType.CARD_AUTH))
        {
            keyReference = "0x9e";
            dataTag = "[0x5f, 0xc1, 0x01]";
        }
        else if (pivKeyAndCertType.equals(PIVKeyAndCertType.ENCRYPT))
        {
            keyReference = "0x9d";
            dataTag = "[0x5f, 0xc1, 0x0B]";
        }

    }

    public String getDataTag()
    {
        return dataTag;
    }

    public String getKeyReference()
    {
        return keyReference;
    }

}
