/*
 * Handles the matcher license. generateHid builds a device request string, and that string becomes
 * the request data that generateLicense sends with an activation key to the license web service.
 * The outcome arrives through the supplied callback, not a return value. setLicense and getLicense
 * keep one license string in the default shared preferences under a single key.
 */
package com.solrator.identityGuard.mobilesc.facerecognition.zaldedorLicense;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zaldedor.licenseactivatorclient.LicenseActivator;
import com.zaldedor.licenseactivatorclient.LicenseData;
import com.zaldedor.licenseactivatorclient.LicenseWebServiceAsync;
import com.zaldedor.licenseactivatorclient.LicenseWebServiceOperation;
import com.zaldedor.sdk.licensing.LicenseActivationException;
import com.zaldedor.sdk.matcher.MatcherLicenseManager;

public class LicenseManager {

    /**
     * Preference key for the stored license; changing it makes getLicense return null for licenses
     * saved under the old key.
     */
    private String LICENSE_NAME = "license_matcher";

    public String generateHid(Context context)  throws LicenseActivationException {
        String hidData = MatcherLicenseManager.generateLicenseRequest(context);
        return hidData;
    }

    public void setLicense(Context context, String license) throws Exception {
        saveLicenseInPreferences(context,license);

    }

    public String getLicense(Context context) throws Exception {
        return loadLicenseInPreferences(context);
    }

    /**
     * Only exceptions thrown while issuing the request are caught here; they are printed and then
     * rethrown. The license itself reaches onResultLicense.
     */
    public void generateLicense(String activationKey, String hid, final LicenseWebServiceAsync.OnResultLicense onResultLicense) throws Exception {
        LicenseData licenseData = new LicenseData();
        licenseData.setLicenseWeServiceOperation(LicenseWebServiceOperation.GetLicense);
        licenseData.setLicenseActivationkey(activationKey);
        licenseData.setLicenseRequestData(hid);
        LicenseActivator licenseActivator = new LicenseActivator(onResultLicense);
        try
        {
            licenseActivator.Request(licenseData);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw e;
        }
    }

    private String loadLicenseInPreferences(Context context) throws Exception {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns null when no license has been stored yet.
        return pref.getString(LICENSE_NAME, null);
    }

    private void saveLicenseInPreferences(Context context, String license) throws Exception {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(LICENSE_NAME,license);
        // commit writes synchronously, so a getLicense right after this call sees the new value;
        // the boolean success result is ignored.
        editor.commit();
    }
}
