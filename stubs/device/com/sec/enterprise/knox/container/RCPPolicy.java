/*
 * Stand-in for the vendor device SDK's RCPPolicy: what may move between owner and container.
 */
package com.sec.enterprise.knox.container;

import com.sec.enterprise.knox.DeviceModel;

public class RCPPolicy {
    private final int containerId;

    RCPPolicy(int containerId) {
        this.containerId = containerId;
    }

    private boolean allow(String what, boolean allow) {
        DeviceModel.enforce(KnoxContainerManager.PERMISSION);
        DeviceModel.Container container = DeviceModel.containers.get(containerId);
        if (container == null)
            return false;
        container.rcp.put(what, allow);
        DeviceModel.audit("container " + containerId + " " + what + " " + allow);
        return true;
    }

    public boolean allowMoveAppsToContainer(boolean allow) {
        return allow("move apps to container", allow);
    }

    public boolean allowMoveFilesToContainer(boolean allow) {
        return allow("move files to container", allow);
    }

    public boolean allowMoveFilesToOwner(boolean allow) {
        return allow("move files to owner", allow);
    }
}
