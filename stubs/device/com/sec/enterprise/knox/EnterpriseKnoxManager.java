/*
 * Stand-in for the vendor device SDK's EnterpriseKnoxManager (see DeviceModel).
 */
package com.sec.enterprise.knox;

import android.content.Context;

import com.sec.enterprise.knox.container.KnoxContainerManager;

public class EnterpriseKnoxManager {

    public enum EnterpriseKnoxSdkVersion {
        KNOX_ENTERPRISE_SDK_VERSION_NONE,
        KNOX_ENTERPRISE_SDK_VERSION_1_0,
        KNOX_ENTERPRISE_SDK_VERSION_1_0_1,
        KNOX_ENTERPRISE_SDK_VERSION_1_0_2,
        KNOX_ENTERPRISE_SDK_VERSION_1_1_0,
        KNOX_ENTERPRISE_SDK_VERSION_1_2_0,
        KNOX_ENTERPRISE_SDK_VERSION_2_0
    }

    private static final EnterpriseKnoxManager instance = new EnterpriseKnoxManager();
    private final EnterpriseISLPolicy islPolicy = new EnterpriseISLPolicy();

    public static EnterpriseKnoxManager getInstance() {
        return instance;
    }

    /** The SDK level this stand-in implements. */
    public EnterpriseKnoxSdkVersion getVersion() {
        return EnterpriseKnoxSdkVersion.KNOX_ENTERPRISE_SDK_VERSION_2_0;
    }

    public EnterpriseISLPolicy getEnterpriseISLPolicy() {
        return islPolicy;
    }

    public EnterpriseContainerManager getEnterpriseContainerManager(int containerId) {
        return new EnterpriseContainerManager(containerId);
    }

    /** Null when the container does not exist. */
    public KnoxContainerManager getKnoxContainerManager(Context context, int containerId) {
        return DeviceModel.containers.containsKey(containerId) ? new KnoxContainerManager(containerId) : null;
    }
}
