/*
 * Stand-in for the vendor device SDK's DeviceInventory: the facts come from android.os.Build.
 */
package android.app.enterprise;

import android.os.Build;

public class DeviceInventory {

    public String getDeviceName() {
        return Build.DEVICE;
    }

    public String getSerialNumber() {
        return Build.SERIAL;
    }

    public String getDeviceMaker() {
        return Build.MANUFACTURER;
    }

    public String getModelName() {
        return Build.MODEL;
    }

    public String getModelNumber() {
        return Build.PRODUCT;
    }

    public String getDevicePlatform() {
        return Build.HARDWARE;
    }

    public String getPlatformVersionName() {
        return Build.VERSION.RELEASE;
    }

    public int getPlatformSDK() {
        return Build.VERSION.SDK_INT;
    }

    public String getDeviceOS() {
        return System.getProperty("os.name");
    }

    public String getDeviceOSVersion() {
        return System.getProperty("os.version");
    }
}
