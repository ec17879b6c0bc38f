// Stand-in for ksoap2-android's org.ksoap2.serialization.SoapObject (not served by any registry here): an
// element with named properties, sent as a request or read from a reply. Written from its callers.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {
    String namespace;
    String name;
    final List<PropertyInfo> properties = new ArrayList<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(String name, Object value) {
        PropertyInfo info = new PropertyInfo();
        info.name = name;
        info.namespace = namespace;
        info.value = value;
        properties.add(info);
        return this;
    }

    public int getPropertyCount() {
        return properties.size();
    }

    public Object getProperty(int index) {
        return properties.get(index).value;
    }

    public void getPropertyInfo(int index, PropertyInfo propertyInfo) {
        PropertyInfo info = properties.get(index);
        propertyInfo.name = info.name;
        propertyInfo.namespace = info.namespace;
        propertyInfo.value = info.value;
    }
}
