/*
 * Stand-in for the vendor device SDK's EnterpriseLicenseManager. There is no licence server
 * here, so every activation is refused.
 */
package android.app.enterprise.license;

import android.content.Context;
import android.content.Intent;

import com.sec.enterprise.knox.DeviceModel;

public class EnterpriseLicenseManager {

    public static EnterpriseLicenseManager getInstance(Context context) {
        return new EnterpriseLicenseManager();
    }

    /** Answers with the licence-status intent: fail, 101 for no key, else 201 invalid licence. */
    public void activateLicense(String license) {
        Intent status = new Intent("edm.intent.action.license.status");
        status.putExtra("edm.intent.extra.license.status", "fail");
        status.putExtra("edm.intent.extra.license.errorcode", license == null || license.isEmpty() ? 101 : 201);
        DeviceModel.broadcast(status);
    }

    public void getApiCallDataByAdmin(String packageName) {
        DeviceModel.enforce("android.permission.sec.MDM_LICENSE_LOG");
    }
}
