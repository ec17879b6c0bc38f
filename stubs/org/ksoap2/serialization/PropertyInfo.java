// Stand-in for ksoap2-android's org.ksoap2.serialization.PropertyInfo (not served by any registry here): one
// named property of a SoapObject. Written from its callers.
package org.ksoap2.serialization;

public class PropertyInfo {
    public String name;
    public String namespace;
    public Object value;

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
