/*
 * Runs LicenseWebService off the main thread as an AsyncTask. It turns the returned Bundle into a
 * LicenseWebServiceResult and hands that to the OnResultLicense given at construction, on the UI
 * thread in onPostExecute. Missing input, an empty reply or any exception all become
 * CommunicationError, and only a Success result carries ResultData.
 */
package com.zaldedor.licenseactivatorclient;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;

public class LicenseWebServiceAsync extends AsyncTask<LicenseData, LicenseWebServiceResult, LicenseWebServiceResult>
{
    private com.zaldedor.licenseactivatorclient.LicenseWebServiceAsync.OnResultLicense _onResultEnd;
    private com.zaldedor.licenseactivatorclient.LicenseWebServiceAsync.OnResultLicense _onResultUpdate;
    private LicenseWebService _licenseWebService;

    /**
     * This listener serves onProgressUpdate and is cleared after its first delivery.
     */
    public void setOnResult(final com.zaldedor.licenseactivatorclient.LicenseWebServiceAsync.OnResultLicense onResult)
    {
        _onResultUpdate = onResult;
    }

    public LicenseWebServiceAsync(com.zaldedor.licenseactivatorclient.LicenseWebServiceAsync.OnResultLicense onResult)
    {
        try
        {
            _onResultEnd = onResult;
            _licenseWebService =   new LicenseWebService();
        } catch (Exception ex)
        {
            Log.e("DEMO ERROR", ex.getMessage());
        }
    }

    /**
     * Null or empty input throws NullPointerException. Otherwise the value replaces the SOAP
     * address used by the next call; setNamespace works the same way for the namespace.
     */
    void setURL(final String url)
    {
        if(url == null || url.isEmpty())
        {
            throw new NullPointerException();
        }

        _licenseWebService.SOAP_ADDRESS = url;
    }

    void setNamespace(final String namespace)
    {
        if(namespace == null || namespace.isEmpty())
        {
            throw new NullPointerException();
        }

        _licenseWebService.WSDL_TARGET_NAMESPACE = namespace;
    }

    @Override
    protected void onPreExecute()
    {
    }

    @Override
    protected void onProgressUpdate(LicenseWebServiceResult... values) {

        // Empty updates are ignored and leave the listener registered.
        if (values == null || values[0] == null)
            return;

        try
        {
            _onResultUpdate.sendResult(values[0]);
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        _onResultUpdate = null;
    }

    @Override
    protected void onPostExecute(LicenseWebServiceResult webServiceResult)
    {
        try
        {
            // An IOException thrown by the listener is printed and then dropped.
            _onResultEnd.sendResult(webServiceResult);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public LicenseWebServiceResult doInBackground(LicenseData... params)
    {
        if (params ==  null ||  params[0] == null)
        {
            return new LicenseWebServiceResult(LicenseActivationResult.CommunicationError);
        }

        Bundle result;

        try
        {
            result = _licenseWebService.Call(params[0]);

            if (result == null || result.isEmpty())
            {
                return new LicenseWebServiceResult(LicenseActivationResult.CommunicationError);
            }

            switch (params[0].getLicenseWebServiceOperation())
            {
                case GetLicense:
                    // A non-numeric ResultCode throws NumberFormatException. An unknown code gives
                    // null from getEnum, so the result constructor throws. Both are caught and
                    // become CommunicationError, while for example "-9" maps to
                    // LicenseActivationCountExceeded with no data attached.
                    LicenseActivationResult resultCode = LicenseActivationResult.getEnum(Integer.parseInt((String) result.get("ResultCode")));
                    LicenseWebServiceResult resultLicenseWeServiceResult = new LicenseWebServiceResult(resultCode);

                    // If a Success reply lacks ResultData, setLicenseResultData throws on null,
                    // which also ends as CommunicationError.
                    if (resultCode == LicenseActivationResult.Success)
                    {
                        String resultData = (String) result.get("ResultData");
                        resultLicenseWeServiceResult.setLicenseActivationResult(resultCode);
                        resultLicenseWeServiceResult.setLicenseResultData(resultData);
                    }
                    return resultLicenseWeServiceResult;

                // Undefined falls through to the CommunicationError returned after the try.
                case Undefined:
                default:
                    break;
            }
        }
        catch(Exception ex)
        {
            return new LicenseWebServiceResult(LicenseActivationResult.CommunicationError);
        }
        return new LicenseWebServiceResult(LicenseActivationResult.CommunicationError);
    }

    public interface OnResultLicense
    {
        void sendResult(LicenseWebServiceResult isuStatus) throws IOException;

    }
}
