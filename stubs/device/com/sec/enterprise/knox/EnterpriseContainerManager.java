/*
 * Stand-in for the vendor device SDK's Knox 1.x EnterpriseContainerManager (see DeviceModel).
 * Results reach the callback later on the main thread.
 */
package com.sec.enterprise.knox;

import android.app.enterprise.BrowserPolicy;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class EnterpriseContainerManager {
    static final String PERMISSION = "android.permission.sec.MDM_ENTERPRISE_CONTAINER";

    private final int containerId;

    EnterpriseContainerManager(int containerId) {
        this.containerId = containerId;
    }

    static void callback(final EnterpriseContainerCallback callback, final int code, final int containerId, final String packageName) {
        DeviceModel.later(new Runnable() {
            @Override
            public void run() {
                Bundle data = new Bundle();
                data.putInt("containerid", containerId);
                if (packageName != null)
                    data.putString("packageName", packageName);
                callback.updateStatus(code, data);
            }
        });
    }

    public static boolean createContainer(EnterpriseContainerCallback callback) {
        DeviceModel.enforce(PERMISSION);
        callback(callback, 1001, DeviceModel.createContainer("knox").id, null);
        return true;
    }

    public static boolean removeContainer(int containerId, EnterpriseContainerCallback callback) {
        DeviceModel.enforce(PERMISSION);
        if (DeviceModel.removeContainer(containerId) == null)
            return false;
        callback(callback, 1003, containerId, null);
        return true;
    }

    public static EnterpriseContainerObject[] getOwnContainers() {
        DeviceModel.enforce(PERMISSION);
        List<EnterpriseContainerObject> own = new ArrayList<>();
        for (DeviceModel.Container container : DeviceModel.containers.values())
            own.add(new EnterpriseContainerObject(container.id, container.type));
        return own.toArray(new EnterpriseContainerObject[0]);
    }

    public ContainerApplicationPolicy getContainerApplicationPolicy() {
        return new ContainerApplicationPolicy(containerId);
    }

    public BrowserPolicy getBrowserPolicy() {
        return new BrowserPolicy(containerId);
    }
}
