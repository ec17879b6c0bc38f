/*
 * Sends one SOAP 1.1 request through ksoap2 and flattens the response into a Bundle of strings.
 * The namespace and address are public fields that keep their defaults unless the two-argument
 * constructor or LicenseWebServiceAsync's setters overwrite them. A SOAP fault is turned into a
 * thrown Exception that carries the fault string. A primitive response yields null.
 */
package com.zaldedor.licenseactivatorclient;

import android.os.Bundle;

import org.json.JSONException;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class LicenseWebService
{
    public String WSDL_TARGET_NAMESPACE = "http://tempuri.org/";
    public String SOAP_ADDRESS = "http://licensemobile.service.example/v3.0/LicenseMobileService.asmx";
    private String SOAP_ACTION;
    private LicenseWebServiceOperation OPERATION_NAME;

    public LicenseWebService()
    {

    }

    public LicenseWebService(String namespace, String url)
    {
        WSDL_TARGET_NAMESPACE = namespace;
        SOAP_ADDRESS = url;
    }

    Bundle Call(LicenseData credentials) throws Exception
    {
        return SendServerRequest(credentials);
    }

    protected Bundle SendServerRequest(LicenseData... params) throws Exception {
        // Only the first argument is used. The operation and the action built from it are kept in
        // fields for the duration of the call.
        OPERATION_NAME = params[0].getLicenseWebServiceOperation();
        // The action is the namespace followed by the operation name, so GetLicense gives the
        // namespace string with "GetLicense" appended.
        SOAP_ACTION = WSDL_TARGET_NAMESPACE + LicenseWebServiceOperation.getName(OPERATION_NAME);

        String ResultError;
        SoapObject request = new SoapObject(WSDL_TARGET_NAMESPACE, LicenseWebServiceOperation.getName(OPERATION_NAME));

        // Only GetLicense adds parameters. Undefined sends an empty request element named
        // "Undefined".
        switch (OPERATION_NAME)
        {
            case GetLicense:

                request.addProperty("activationKey", params[0].getLicenseActivationKey());
                request.addProperty("hostid", params[0].getLicenseRequestData());

                break;

            case Undefined:
            default:
                break;
        }

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        // Makes ksoap2 serialize the request in the form ASP.NET services expect.
        envelope.dotNet = true;
        // Set output SOAP object
        envelope.setOutputSoapObject(request);
        // Create HTTP call object

        HttpTransportSE androidHttpTransport = new HttpTransportSE(SOAP_ADDRESS);
        try
        {
            // Invoke web service
            androidHttpTransport.call(SOAP_ACTION, envelope);
            // Get the response
            Bundle response = null;
            // A fault reply lands in bodyIn rather than in the response, and its fault string
            // becomes the message of the thrown exception.
            if (envelope.bodyIn instanceof Exception)
            {
                ResultError = ((SoapFault)envelope.bodyIn).faultstring;
                Exception exception = new Exception(ResultError);
                throw exception;
            }
            else if (envelope.getResponse() instanceof SoapObject)
                response = SOAPToBundle((SoapObject) envelope.getResponse());

            else if (envelope.getResponse() instanceof SoapPrimitive)
            {
                // Primitive responses are not converted to a Bundle
            }

            // Null unless the response was a SoapObject.
            return response;
        }
        catch (Exception ex)
        {
            throw ex;
        }
    }

    /**
     * Flattens one level. The children of each SoapObject property are copied as name to
     * toString() value, and primitive properties are copied directly. A reply holding one object
     * with ResultCode and ResultData yields those two keys, and a repeated name overwrites the
     * earlier entry.
     */
    private Bundle SOAPToBundle(SoapObject soapObject) throws JSONException
    {
        PropertyInfo p = null;
        SoapObject s;
        Bundle result = new Bundle();
        int propertyCount = soapObject.getPropertyCount();
        for (int i = 0; i < propertyCount; i++)
        {
            // A single PropertyInfo is refilled by getPropertyInfo for each child within this
            // iteration.
            p = new PropertyInfo();

            if (soapObject.getProperty(i) instanceof SoapObject)
            {
                s = (SoapObject) soapObject.getProperty(i);

                int subPropertyCount = s.getPropertyCount();
                for (int j = 0; j < subPropertyCount; j++)
                {
                    s.getPropertyInfo(j, p);
                    result.putString(p.name, p.getValue().toString());
                }
            }
            else if (soapObject.getProperty(i) instanceof SoapPrimitive)
            {
                soapObject.getPropertyInfo(i, p);
                result.putString(p.getName(), p.getValue().toString());
            }
        }
        return result;
    }
}
