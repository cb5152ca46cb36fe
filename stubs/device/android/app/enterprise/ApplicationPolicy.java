/*
 * Stand-in for the vendor device SDK's ApplicationPolicy of a container (see
 * com.sec.enterprise.knox.DeviceModel).
 */
package android.app.enterprise;

import android.content.pm.PackageInfo;

import com.sec.enterprise.knox.DeviceModel;

import java.io.File;

public class ApplicationPolicy {
    static final String PERMISSION = "android.permission.sec.MDM_ENTERPRISE_CONTAINER";

    private final int containerId;

    public ApplicationPolicy(int containerId) {
        this.containerId = containerId;
    }

    private DeviceModel.Container container() {
        DeviceModel.enforce(PERMISSION);
        DeviceModel.Container container = DeviceModel.containers.get(containerId);
        if (container == null)
            throw new IllegalStateException("container " + containerId + " does not exist");
        return container;
    }

    /**
     * Installs the APK file into the container. The package name is the archive's, or the file
     * name without ".apk" when the archive cannot be read. False when the file does not exist.
     */
    public boolean installApplication(String apkPath, boolean installOnSDCard) {
        DeviceModel.Container container = container();
        File apk = new File(apkPath);
        if (!apk.isFile())
            return false;
        PackageInfo info = DeviceModel.context().getPackageManager().getPackageArchiveInfo(apkPath, 0);
        String packageName = info != null ? info.packageName : apk.getName().replaceFirst("\\.apk$", "");
        synchronized (DeviceModel.class) {
            if (!container.packages.contains(packageName))
                container.packages.add(packageName);
        }
        DeviceModel.audit("package " + packageName + " installed in container " + containerId + (installOnSDCard ? " on SD card" : ""));
        return true;
    }

    public boolean uninstallApplication(String packageName, boolean keepData) {
        DeviceModel.Container container = container();
        boolean removed;
        synchronized (DeviceModel.class) {
            removed = container.packages.remove(packageName);
        }
        if (removed)
            DeviceModel.audit("package " + packageName + " removed from container " + containerId);
        return removed;
    }

    public String[] getInstalledApplicationsIDList() {
        synchronized (DeviceModel.class) {
            return container().packages.toArray(new String[0]);
        }
    }

    /** True when the package is installed in the container. */
    public boolean startApp(String packageName, String className) {
        boolean installed = container().packages.contains(packageName);
        if (installed)
            DeviceModel.audit("package " + packageName + " started in container " + containerId);
        return installed;
    }
}
