/*
 * Stand-in for the vendor device SDK's BrowserPolicy of a container (see
 * com.sec.enterprise.knox.DeviceModel).
 */
package android.app.enterprise;

import com.sec.enterprise.knox.DeviceModel;

public class BrowserPolicy {
    private final int containerId;

    public BrowserPolicy(int containerId) {
        this.containerId = containerId;
    }

    private DeviceModel.Container container() {
        DeviceModel.enforce(ApplicationPolicy.PERMISSION);
        DeviceModel.Container container = DeviceModel.containers.get(containerId);
        if (container == null)
            throw new IllegalStateException("container " + containerId + " does not exist");
        return container;
    }

    public boolean setHttpProxy(String proxy) {
        container().httpProxy = proxy;
        DeviceModel.audit("browser proxy of container " + containerId + " set to " + proxy);
        return true;
    }

    public String getHttpProxy() {
        return container().httpProxy;
    }
}
