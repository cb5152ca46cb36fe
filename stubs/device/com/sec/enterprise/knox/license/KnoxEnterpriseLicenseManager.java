/*
 * Stand-in for the vendor device SDK's KnoxEnterpriseLicenseManager. There is no licence
 * server here, so every activation is refused.
 */
package com.sec.enterprise.knox.license;

import android.content.Context;
import android.content.Intent;

import com.sec.enterprise.knox.DeviceModel;

public class KnoxEnterpriseLicenseManager {

    public static KnoxEnterpriseLicenseManager getInstance(Context context) {
        return new KnoxEnterpriseLicenseManager();
    }

    /** Answers with the licence-status intent: fail, 101 for no key, else 201 invalid licence. */
    public void activateLicense(String license) {
        Intent status = new Intent("edm.intent.action.knox_license.status");
        status.putExtra("edm.intent.extra.knox_license.status", "fail");
        status.putExtra("edm.intent.extra.knox_license.errorcode", license == null || license.isEmpty() ? 101 : 201);
        DeviceModel.broadcast(status);
    }
}
