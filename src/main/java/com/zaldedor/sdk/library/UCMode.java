package com.zaldedor.sdk.library;

/**
 *
 * Capture modes of the user control.
 */
public enum UCMode {
    /**
     * Authenticate face using the camera.
     */
    Authenticate, 
    
    /**
     * Generate wizard and authenticate face.
     */
    WizardRegister, 
    
    /**
     * Start Liveness test with a wizard.
     */
    WizardLiveness, 
    
    
    /**
     * Authenticate face using QR
     */
    AuthenticateQR, 
    
    /**
     * Start Liveness test with a wizard and QR
     */
    WizardLivenessQR,
    
    /**
     * Start Liveness test with a wizard and Photo
     */
    WizardLivenessPhoto
}
