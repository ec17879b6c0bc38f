/*
 * Holds the outcome of one activation call plus optional result data. The outcome is never null,
 * because both the constructor and the setter reject null. LicenseWebServiceAsync sets the data
 * only on Success.
 */
package com.zaldedor.licenseactivatorclient;

import java.util.Objects;

public class LicenseWebServiceResult
{
    private LicenseActivationResult _licenseActivationResult;
    private String _licenseResultData;

    public LicenseWebServiceResult(LicenseActivationResult licenseActivationResult)
    {
        Objects.requireNonNull(licenseActivationResult);
        this._licenseActivationResult = licenseActivationResult;
    }

    public LicenseActivationResult getLicenseActivationResult()
    {
        return _licenseActivationResult;
    }

    public void setLicenseActivationResult(LicenseActivationResult licenseActivationResult)
    {
        Objects.requireNonNull(licenseActivationResult);
        this._licenseActivationResult = licenseActivationResult;
    }

    /**
     * Null unless the call succeeded and the reply included ResultData.
     */
    public String getLicenseResultData()
    {
        return _licenseResultData;
    }

    public void setLicenseResultData(String licenseResultData)
    {
        Objects.requireNonNull(licenseResultData);
        this._licenseResultData = licenseResultData;
    }
}
