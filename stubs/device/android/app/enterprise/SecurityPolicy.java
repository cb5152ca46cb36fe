/*
 * Stand-in for the vendor device SDK's SecurityPolicy: the wipe goes to the
 * DevicePolicyManager.
 */
package android.app.enterprise;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

import com.sec.enterprise.knox.DeviceModel;

public class SecurityPolicy {
    private final Context context;

    SecurityPolicy(Context context) {
        this.context = context;
    }

    /** flags: 1 internal memory, 2 external memory. */
    public boolean wipeDevice(int flags) {
        DeviceModel.enforce("android.permission.sec.MDM_SECURITY");
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        dpm.wipeData((flags & 2) != 0 ? DevicePolicyManager.WIPE_EXTERNAL_STORAGE : 0);
        return true;
    }
}
