package com.solrator.identityGuard.mobilesc.sdk.util.rootcheck;

/**
 * Mobile Smart Credential Android SDK
 * Rooted device check configuration
 */
public enum IgnoreRootCheckFor {
    /**
     * Each constant names one root-detection method that can be skipped.
     */
    BASIC,
    STANDARD,
    INSTALLED_ROOTED_APPS,
    ROOTBEER_LIB;
}
