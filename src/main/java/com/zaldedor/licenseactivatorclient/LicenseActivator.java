/*
 * Thin front for LicenseWebServiceAsync. Settings pass straight through, Request starts the task
 * with one LicenseData, and the outcome comes back through the callback given to the constructor.
 */
package com.zaldedor.licenseactivatorclient;

import java.util.Objects;

public class LicenseActivator
{
    LicenseWebServiceAsync _licenseWebServiceAsync;

    public LicenseActivator(LicenseWebServiceAsync.OnResultLicense onResultLicense)
    {
        _licenseWebServiceAsync =  new LicenseWebServiceAsync(onResultLicense);
    }

    public void setURL(String url)
    {
        _licenseWebServiceAsync.setURL(url);
    }

    public void setNamespace(String namespace)
    {
        _licenseWebServiceAsync.setNamespace(namespace);
    }

    /**
     * Call setURL and setNamespace before this. An AsyncTask runs only once, so each request needs
     * a new instance.
     */
    public void Request(LicenseData request) throws Exception
    {
        Objects.requireNonNull(request);
        _licenseWebServiceAsync.execute(request);
    }

}
