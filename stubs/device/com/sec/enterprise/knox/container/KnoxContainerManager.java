/*
 * Stand-in for the vendor device SDK's Knox 2.0 KnoxContainerManager (see
 * com.sec.enterprise.knox.DeviceModel). Creation and removal are announced with the
 * container intents.
 */
package com.sec.enterprise.knox.container;

import android.app.enterprise.ApplicationPolicy;
import android.content.Intent;

import com.sec.enterprise.knox.DeviceModel;

import java.util.ArrayList;
import java.util.List;

public class KnoxContainerManager {
    static final String PERMISSION = "android.permission.sec.MDM_ENTERPRISE_CONTAINER";
    /** Error code for an unknown container id. */
    static final int ERROR_DOES_NOT_EXIST = -1202;

    private final int containerId;

    public KnoxContainerManager(int containerId) {
        this.containerId = containerId;
    }

    /** Returns the new container's id and announces it with creation.status. */
    public static int createContainer(String type) {
        DeviceModel.enforce(PERMISSION);
        int id = DeviceModel.createContainer(type).id;
        Intent created = new Intent("com.samsung.knox.container.creation.status");
        created.putExtra("code", id);
        DeviceModel.broadcast(created);
        return id;
    }

    public static int removeContainer(int containerId) {
        DeviceModel.enforce(PERMISSION);
        if (DeviceModel.removeContainer(containerId) == null)
            return ERROR_DOES_NOT_EXIST;
        Intent removed = new Intent("com.samsung.knox.container.removed");
        removed.putExtra("containerid", containerId);
        DeviceModel.broadcast(removed);
        return 0;
    }

    public static List<Integer> getContainers() {
        DeviceModel.enforce(PERMISSION);
        synchronized (DeviceModel.class) {
            return new ArrayList<>(DeviceModel.containers.keySet());
        }
    }

    /** Null for an unknown container id. */
    public static KnoxConfigurationType getConfigurationType(int containerId) {
        DeviceModel.enforce(PERMISSION);
        DeviceModel.Container container = DeviceModel.containers.get(containerId);
        return container == null ? null : new KnoxConfigurationType(container.type);
    }

    public RCPPolicy getRCPPolicy() {
        return new RCPPolicy(containerId);
    }

    public ApplicationPolicy getApplicationPolicy() {
        return new ApplicationPolicy(containerId);
    }
}
