package com.solrator.identityGuard.mobilesc.sdk;

import java.io.Serializable;

/**
 * One transaction detail of a security challenge: a name and its value.
 */
public class NameValue implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String value;

    public NameValue(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
