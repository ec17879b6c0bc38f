/*
 * Fixed set of hash algorithm constants whose string form is the standard algorithm name, with
 * valueOf mapping a name back to its shared constant. The constructor is private, so the six
 * static instances are the only ones this class creates.
 */
package com.solrator.identityGuard.mobilesc.sdk;

import java.io.Serializable;

public class HashAlg implements Serializable
{

    private static final long serialVersionUID = -2117860063325752791L;

    public static final HashAlg SHA1 = new HashAlg("SHA-1");
    public static final HashAlg SHA224 = new HashAlg("SHA-224");
    public static final HashAlg SHA256 = new HashAlg("SHA-256");
    public static final HashAlg SHA384 = new HashAlg("SHA-384");
    public static final HashAlg SHA512 = new HashAlg("SHA-512");
    public static final HashAlg MD5 = new HashAlg("MD5");

    private static final HashAlg[] ALL_VALUES =
    { SHA1, SHA224, SHA256, SHA384, SHA512, MD5 };

    private final String algorithm;

    private HashAlg(String newAlgorithm)
    {
        this.algorithm = newAlgorithm;
    }

    /**
     * Linear, case-sensitive search over the six constants. For example, "SHA-256" returns SHA256,
     * but "sha256" throws IllegalArgumentException. Null throws NullPointerException before any
     * search.
     */
    public static HashAlg valueOf(String code)
            throws IllegalArgumentException, NullPointerException
    {

        if (code != null)
        {
            for (int i = 0; i < ALL_VALUES.length; i++)
            {
                if (ALL_VALUES[i].toString().equals(code))
                {
                    return ALL_VALUES[i];
                }
            }
        }
        else
        {
            throw new NullPointerException();
        }

        throw new IllegalArgumentException("No constant found for " + code);
    }

    @Override
    public String toString()
    {
        return algorithm;
    }

}
