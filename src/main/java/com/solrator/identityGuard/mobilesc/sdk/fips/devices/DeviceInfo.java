/*
 * Immutable record of a device's manufacturer, SDK version, FIPS certificate number and expiry
 * date, a code and a model name, all fixed in the constructor.
 */
package com.solrator.identityGuard.mobilesc.sdk.fips.devices;

class DeviceInfo {

    private final String manufacturer;
    private final int sdkVersion;
    private final String fipsCertificateNumber;
    private final String fipsCertificateExpiryDate;
    private final String code;
    private final String modelName;

    /**
     * Stores the arguments as given, with no null or format checks; five parameters are Strings,
     * so swapping two of them still compiles and silently mislabels the fields.
     */
    DeviceInfo(
            String manufacturer,
            int sdkVersion,
            String fipsCertificateNumber,
            String fipsCertificateExpiryDate,
            String code,
            String modelName){
        this.manufacturer = manufacturer;
        this.sdkVersion = sdkVersion;
        this.fipsCertificateNumber = fipsCertificateNumber;
        this.fipsCertificateExpiryDate = fipsCertificateExpiryDate;
        this.code = code;
        this.modelName = modelName;
    }

    public String getCode(){
        return code;
    }

    public String getFipsCertificateNumber(){
        return this.fipsCertificateNumber;
    }

    public String getManufacturer(){
        return manufacturer;
    }

    public String getModelName() { return modelName; }

    public int getSdkVersion() {
        return sdkVersion;
    }

}
