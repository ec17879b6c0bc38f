/*
 * Builds a version string and a build number from a bundled properties resource, read once in the
 * constructor, with fixed fallbacks when reading fails. Major, minor and increment are joined with
 * dots, so MAJOR=4, MINOR=7, INCREMENT=2 and NUMBER=15 give getVersion "4.7.2" and getFullVersion
 * "4.7.2(15)".
 */
package com.solrator.identityGuard.mobilesc.sdk.version;

import java.io.InputStream;
import java.util.Properties;

public class VersionInfo {
    private int m_major = 0;
    private int m_minor = 0;
    private int m_increment = 0;
    private String m_build = "";
    private String m_version = "";

    public VersionInfo() {
        try {
            Properties props = new Properties();
            // Try-with-resources closes the stream even when load or a later parse throws.
            try (InputStream in = VersionInfo.class.getResourceAsStream("/assets/www/version.properties")) {
                props.load(in);
            }
            m_version = props.getProperty("BL_BUILD_MAJOR");
            if (m_version == null) {
                m_version = "";
            } else {
                m_major = Integer.parseInt(m_version);
            } //end if
            String build = props.getProperty("BL_BUILD_MINOR");
            if (build != null) {
                m_version += ".";
                m_version += build;
                m_minor = Integer.parseInt(build);
            } //end if
            build = props.getProperty("BL_BUILD_INCREMENT");
            if (build != null) {
                m_version += ".";
                m_version += build;
                m_increment = Integer.parseInt(build);
            } //end if
            // Left null when the property is absent, which getBuild then reports as "0".
            m_build = props.getProperty("BL_BUILD_NUMBER");
        } catch (Exception e) {
            m_version = null;
            m_build = null;
        } //end try
        //end constructor
    }

    public String getVersion() {
        return (m_version == null ? "4.7.0" : m_version);
    } //end method

    public String getFullVersion() {
        return (getVersion() == null ? "4.7.0.0" : getVersion() + '(' + getBuild() + ')');
    }

    public String getBuild() {
        return (m_build == null ? "0" : m_build);
    } //end method
} //end class
