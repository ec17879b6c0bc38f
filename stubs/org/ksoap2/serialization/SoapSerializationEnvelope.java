// Stand-in for ksoap2-android's org.ksoap2.serialization.SoapSerializationEnvelope (not served by any registry
// here): writes a SoapObject as the SOAP 1.1 body and reads the reply's body into SoapObject/SoapPrimitive
// values or a SoapFault. Written from its callers.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;

public class SoapSerializationEnvelope extends SoapEnvelope {
    /** .NET style: the request's properties are qualified with its namespace. */
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /** The first property of the reply's body element; throws the fault if the reply was one. */
    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) {
            throw (SoapFault) bodyIn;
        }
        SoapObject body = (SoapObject) bodyIn;
        return body == null || body.getPropertyCount() == 0 ? null : body.getProperty(0);
    }

    @Override
    protected void writeBody(XmlSerializer writer) throws IOException {
        SoapObject request = (SoapObject) bodyOut;
        if (dotNet) {
            writer.setPrefix("", request.namespace);
        } else {
            writer.setPrefix("n0", request.namespace);
        }
        writeObject(writer, request);
    }

    private void writeObject(XmlSerializer writer, SoapObject object) throws IOException {
        writer.startTag(object.namespace, object.name);
        for (PropertyInfo property : object.properties) {
            String namespace = dotNet ? property.namespace : "";
            writer.startTag(namespace, property.name);
            if (property.value == null) {
                writer.attribute(XSI, "nil", "true");
            } else if (property.value instanceof SoapObject) {
                writeObject(writer, (SoapObject) property.value);
            } else {
                writer.text(property.value.toString());
            }
            writer.endTag(namespace, property.name);
        }
        writer.endTag(object.namespace, object.name);
    }

    @Override
    protected void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
        bodyIn = null;
        if (parser.nextTag() == XmlPullParser.END_TAG) {
            return;
        }
        if (ENV.equals(parser.getNamespace()) && "Fault".equals(parser.getName())) {
            SoapFault fault = new SoapFault();
            fault.parse(parser);
            bodyIn = fault;
        } else {
            bodyIn = read(parser, true);
        }
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            skip(parser);
        }
    }

    /**
     * Reads the element the parser stands on, leaving it on its end tag: an element with child elements (or
     * the body element itself) becomes a SoapObject, one with text only a SoapPrimitive, xsi:nil null.
     */
    private Object read(XmlPullParser parser, boolean object) throws IOException, XmlPullParserException {
        String namespace = parser.getNamespace();
        String name = parser.getName();
        if ("true".equals(parser.getAttributeValue(XSI, "nil"))) {
            skip(parser);
            return null;
        }
        SoapObject result = null;
        StringBuilder text = new StringBuilder();
        int event;
        while ((event = parser.next()) != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.START_TAG) {
                if (result == null) {
                    result = new SoapObject(namespace, name);
                }
                PropertyInfo property = new PropertyInfo();
                property.namespace = parser.getNamespace();
                property.name = parser.getName();
                property.value = read(parser, false);
                result.properties.add(property);
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Unexpected end of document", parser, null);
            }
        }
        if (result == null && object) {
            result = new SoapObject(namespace, name);
        }
        return result != null ? result : new SoapPrimitive(namespace, name, text.toString());
    }
}
