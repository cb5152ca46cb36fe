/*
 * Stand-in for the vendor device SDK's IntegrityResultSubscriber (see EnterpriseISLPolicy).
 */
package com.sec.enterprise.knox;

public abstract class IntegrityResultSubscriber {
    public abstract void onSuccess(int opType);

    public abstract void onError(int version, int scanType, String packageName, int opType);

    public abstract void onProgress(int percent, int opType);

    public abstract void onReady();

    public abstract void onRuntimeViolation(String event, String path);

    public abstract void onTimaViolation(String violation);

    public abstract void onViolation(int version, int scanType, String packageName, byte[] baselineFingerPrint, byte[] currentFingerPrint, int opType);
}
