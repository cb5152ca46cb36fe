/*
 * Stand-in for the vendor device SDK's integrity service layer: a baseline of fingerprints of
 * the installed packages, and scans that report each package whose fingerprint differs from
 * it. Results reach the subscriber later on the main thread.
 */
package com.sec.enterprise.knox;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EnterpriseISLPolicy {
    static final String PERMISSION = "android.permission.sec.MDM_ENTERPRISE_ISL";
    /** The one integrity agent of this stand-in. */
    static final String ISA = "com.sec.enterprise.knox.isa";
    static final int OP_BASELINE = 1;
    static final int OP_SCAN = 2;

    private IntegrityResultSubscriber subscriber;
    private String boundIsa;
    private Map<String, byte[]> baseline;

    public void setIntegrityResultSubscriber(IntegrityResultSubscriber subscriber) {
        DeviceModel.enforce(PERMISSION);
        this.subscriber = subscriber;
    }

    public List<String> getISAList() {
        DeviceModel.enforce(PERMISSION);
        return Collections.singletonList(ISA);
    }

    public boolean requestBindISA(String isa) {
        DeviceModel.enforce(PERMISSION);
        boundIsa = ISA.equals(isa) ? isa : null;
        return boundIsa != null;
    }

    public boolean isISAReady() {
        DeviceModel.enforce(PERMISSION);
        return boundIsa != null;
    }

    public boolean establishBaselineScan(boolean force) {
        DeviceModel.enforce(PERMISSION);
        if (boundIsa == null || subscriber == null)
            return false;
        final Map<String, byte[]> fingerprints = new HashMap<>();
        PackageManager pm = DeviceModel.context().getPackageManager();
        for (ApplicationInfo app : pm.getInstalledApplications(0))
            fingerprints.put(app.packageName, fingerprint(pm, app.packageName));
        DeviceModel.audit("ISL baseline of " + fingerprints.size() + " packages");
        DeviceModel.later(new Runnable() {
            @Override
            public void run() {
                baseline = fingerprints;
                subscriber.onSuccess(OP_BASELINE);
            }
        });
        return true;
    }

    /** Scans the packages against the baseline; onError when there is no baseline. */
    public boolean performScanNow(final int scanType, final List<String> packages) {
        DeviceModel.enforce(PERMISSION);
        if (boundIsa == null || subscriber == null)
            return false;
        final PackageManager pm = DeviceModel.context().getPackageManager();
        DeviceModel.audit("ISL scan of " + packages.size() + " packages");
        DeviceModel.later(new Runnable() {
            @Override
            public void run() {
                if (baseline == null) {
                    subscriber.onError(1, scanType, null, OP_SCAN);
                    return;
                }
                for (String packageName : packages) {
                    byte[] current = fingerprint(pm, packageName);
                    byte[] known = baseline.get(packageName);
                    if (!Arrays.equals(known, current))
                        subscriber.onViolation(1, scanType, packageName, known, current, OP_SCAN);
                }
                subscriber.onSuccess(OP_SCAN);
            }
        });
        return true;
    }

    /** SHA-256 of the package's APK, version and update time; null when it is not installed. */
    static byte[] fingerprint(PackageManager pm, String packageName) {
        try {
            PackageInfo info = pm.getPackageInfo(packageName, 0);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update((packageName + info.versionName + info.lastUpdateTime).getBytes("UTF-8"));
            String apk = info.applicationInfo == null ? null : info.applicationInfo.sourceDir;
            if (apk != null) {
                try (InputStream in = new FileInputStream(apk)) {
                    byte[] buf = new byte[8192];
                    for (int n = in.read(buf); n > 0; n = in.read(buf))
                        digest.update(buf, 0, n);
                } catch (java.io.IOException unreadable) {
                    // the APK is not readable here: the fingerprint covers the rest
                }
            }
            return digest.digest();
        } catch (Exception notInstalled) {
            return null;
        }
    }
}
