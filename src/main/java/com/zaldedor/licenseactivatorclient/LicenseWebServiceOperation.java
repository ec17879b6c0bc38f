/*
 * Lists the SOAP operations, GetLicense (1) and Undefined (0). getName supplies the method name
 * that LicenseWebService uses for the SOAP action and the request element.
 */
package com.zaldedor.licenseactivatorclient;

import java.util.Objects;

public enum LicenseWebServiceOperation
{
    Undefined(0),
    GetLicense(1);

    private int _value;
    LicenseWebServiceOperation(int value) {
        _value = value;
    }

    public static int getValue(LicenseWebServiceOperation licenseWebServiceOperation)
    {
        Objects.requireNonNull(licenseWebServiceOperation);
        return licenseWebServiceOperation._value;
    }
    /**
     * Returns null for any value other than 0 or 1.
     */
    public static LicenseWebServiceOperation getEnum(int value)
    {
        for(int i = 0; i < com.zaldedor.licenseactivatorclient.LicenseWebServiceOperation.values().length; i++)
        {
            if(com.zaldedor.licenseactivatorclient.LicenseWebServiceOperation.values()[i]._value ==  value)
            {
                return com.zaldedor.licenseactivatorclient.LicenseWebServiceOperation.values()[i];
            }
        }
        return null;
    }

    /**
     * Returns the constant's own name, such as "GetLicense" for GetLicense. A null argument throws
     * NullPointerException.
     */
    public static String getName(LicenseWebServiceOperation licenseWebServiceOperation)
    {
        Objects.requireNonNull(licenseWebServiceOperation);
        String name = null;

        switch (licenseWebServiceOperation)
        {
            case Undefined:
                name = "Undefined";
                break;

            case GetLicense:
                name = "GetLicense";
                break;

            default:
                break;
        }
        return name;
    }
}
