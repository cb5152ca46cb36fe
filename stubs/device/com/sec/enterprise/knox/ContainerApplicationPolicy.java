/*
 * Stand-in for the vendor device SDK's Knox 1.x ContainerApplicationPolicy (see DeviceModel).
 */
package com.sec.enterprise.knox;

import android.app.enterprise.ApplicationPolicy;

public class ContainerApplicationPolicy {
    private final ApplicationPolicy policy;
    private final int containerId;

    ContainerApplicationPolicy(int containerId) {
        this.containerId = containerId;
        policy = new ApplicationPolicy(containerId);
    }

    /** Installs the package file; the callback hears 1006 (installed) or 1007 (failed). */
    public boolean installPackage(String path, int installType, EnterpriseContainerCallback callback) {
        boolean installed = policy.installApplication(path, false);
        EnterpriseContainerManager.callback(callback, installed ? 1006 : 1007, containerId, path);
        return true;
    }

    /** The callback hears 1008 (uninstalled) or 1009 (failed). */
    public boolean uninstallPackage(String packageName, EnterpriseContainerCallback callback) {
        boolean removed = policy.uninstallApplication(packageName, false);
        EnterpriseContainerManager.callback(callback, removed ? 1008 : 1009, containerId, packageName);
        return true;
    }

    public String[] getPackages() {
        return policy.getInstalledApplicationsIDList();
    }

    public boolean startApp(String packageName, String className) {
        return policy.startApp(packageName, className);
    }
}
