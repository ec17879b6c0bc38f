package com.solrator.identityGuard.mobilesc.sdk;

/**
 * The PIV key and certificate slots. The type code is the slot's index in the card's tables, as
 * SmartCredentialSDK's constants give it.
 */
public enum PIVKeyAndCertType {
    PIV_AUTH(SmartCredentialSDK.PIV_AUTH),
    DIGITAL_SIGN(SmartCredentialSDK.DIGITAL_SIGN),
    ENCRYPT(SmartCredentialSDK.ENCRYPT),
    CARD_AUTH(SmartCredentialSDK.CARD_AUTH),
    RETIRED_CERTS(SmartCredentialSDK.RETIRED_CERTS);

    private final int typeCode;

    PIVKeyAndCertType(int typeCode) {
        this.typeCode = typeCode;
    }

    public int getTypeCode() {
        return typeCode;
    }
}
