/*
 * Stand-in for the device's attestation service, which a device binds for the action
 * com.sec.enterprise.knox.intent.action.BIND_KNOX_ATTESTATION_SERVICE. It answers with the
 * KNOX_ATTESTATION_RESULT intent: a blob signed over the nonce and this device, or, without
 * the licensed permission, RESULT -1.
 */
package com.sec.enterprise.knox;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;

import java.security.MessageDigest;

public class AttestationService extends Service {
    static final String PERMISSION = "android.permission.sec.MDM_ATTESTATION";

    @Override
    public IBinder onBind(Intent intent) {
        return new IAttestation.Stub() {
            @Override
            public void startAttestation_nonce(String nonce) {
                Intent result = new Intent("com.sec.enterprise.knox.intent.action.KNOX_ATTESTATION_RESULT");
                if (checkCallingOrSelfPermission(PERMISSION) != PackageManager.PERMISSION_GRANTED) {
                    result.putExtra("com.sec.enterprise.knox.intent.extra.RESULT", -1);
                } else {
                    try {
                        MessageDigest digest = MessageDigest.getInstance("SHA-256");
                        digest.update((nonce + "|" + Build.FINGERPRINT + "|" + getPackageName()).getBytes("UTF-8"));
                        result.putExtra("com.sec.enterprise.knox.intent.extra.ATTESTATION_DATA", digest.digest());
                    } catch (Exception e) {
                        result.putExtra("com.sec.enterprise.knox.intent.extra.RESULT", -4);
                    }
                }
                DeviceModel.audit("attestation for nonce " + nonce);
                sendBroadcast(result);
            }
        };
    }
}
