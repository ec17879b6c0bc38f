package com.solrator.identityGuard.mobilesc.sdk;

import java.util.Hashtable;

/**
 * One request to the identity server: the URL, the form parameters, the timeout in milliseconds
 * and the cookies to send (name to value; null sends none).
 */
public class CommRequest {

    private String url;
    private Hashtable<String, String> parameters = new Hashtable<String, String>();
    private int timeout;
    private Hashtable<String, String> cookies;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Hashtable<String, String> getParameters() {
        return parameters;
    }

    public void setParameters(Hashtable<String, String> parameters) {
        this.parameters = parameters;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public Hashtable<String, String> getCookies() {
        return cookies;
    }

    public void setCookies(Hashtable<String, String> cookies) {
        this.cookies = cookies;
    }

    /**
     * Names the URL and the parameter names only; the values (PINs, registration passwords) stay
     * out of the logs.
     */
    @Override
    public String toString() {
        return "CommRequest{url=" + url + ", parameters=" + (parameters == null ? null : parameters.keySet()) + "}";
    }
}
