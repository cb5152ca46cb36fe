/*
 * Stand-in for the vendor device SDK's EnterpriseDeviceManager.
 */
package android.app.enterprise;

import android.content.Context;

public class EnterpriseDeviceManager {
    private final Context context;

    public EnterpriseDeviceManager(Context context) {
        this.context = context;
    }

    public DeviceInventory getDeviceInventory() {
        return new DeviceInventory();
    }

    public SecurityPolicy getSecurityPolicy() {
        return new SecurityPolicy(context);
    }
}
