package com.dorrono.ecsdk.utils.model;

/**
 * Package and version of the host app and of the SDK.
 */
public class ECAppInfo {
    public final String appPackage;
    public final String appVersion;
    public final String sdkPackage;
    public final String sdkVersion;

    public ECAppInfo(String appPackage, String appVersion, String sdkPackage, String sdkVersion) {
        this.appPackage = appPackage;
        this.appVersion = appVersion;
        this.sdkPackage = sdkPackage;
        this.sdkVersion = sdkVersion;
    }
}
