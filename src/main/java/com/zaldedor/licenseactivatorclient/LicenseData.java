/*
 * Holds the input for one license request: the operation to run, the activation key and the
 * request data. For GetLicense, LicenseWebService sends the key as "activationKey" and the request
 * data as "hostid".
 */
package com.zaldedor.licenseactivatorclient;

import java.util.Objects;

public class LicenseData
{
    private LicenseWebServiceOperation _licenseWebServiceOperation;
    private String _licenseActivationKey;
    private String _licenseRequestData;

    /**
     * Leaves the operation null. It must be set before sending, because LicenseWebService reads it
     * to build the SOAP action.
     */
    public LicenseData()
    {
    }

    public LicenseData(LicenseWebServiceOperation licenseWebServiceOperation)
    {
        Objects.requireNonNull(licenseWebServiceOperation);
        this._licenseWebServiceOperation = licenseWebServiceOperation;
    }

    public LicenseWebServiceOperation getLicenseWebServiceOperation()
    {
        return _licenseWebServiceOperation;
    }

    public void setLicenseWeServiceOperation(LicenseWebServiceOperation licenseWebServiceOperation)
    {
        Objects.requireNonNull(licenseWebServiceOperation);
        this._licenseWebServiceOperation = licenseWebServiceOperation;
    }

    public String getLicenseActivationKey()
    {
        return _licenseActivationKey;
    }

    /**
     * Every setter rejects null with NullPointerException, while the getters return null for a
     * field that was never set.
     */
    public void setLicenseActivationkey(String licenseActivationKey)
    {
        Objects.requireNonNull(licenseActivationKey);
        this._licenseActivationKey = licenseActivationKey;
    }

    public String getLicenseRequestData()
    {
        return _licenseRequestData;
    }

    public void setLicenseRequestData(String licenseRequestData)
    {
        Objects.requireNonNull(licenseRequestData);
        this._licenseRequestData = licenseRequestData;
    }
}
