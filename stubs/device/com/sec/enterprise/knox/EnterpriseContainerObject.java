/*
 * Stand-in for the vendor device SDK's EnterpriseContainerObject (see DeviceModel).
 */
package com.sec.enterprise.knox;

public class EnterpriseContainerObject {
    private final int containerId;
    private final String containerName;

    EnterpriseContainerObject(int containerId, String containerName) {
        this.containerId = containerId;
        this.containerName = containerName;
    }

    public int getContainerId() {
        return containerId;
    }

    public String getContainerName() {
        return containerName;
    }
}
