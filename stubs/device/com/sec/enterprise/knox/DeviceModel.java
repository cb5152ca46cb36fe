/*
 * Stand-in for the vendor device SDK: the in-memory state of the device that the stand-in
 * classes share (containers, their packages, the audit log) and the permission check that an
 * activated licence passes on a real device. On a device the device supplies the SDK.
 */
package com.sec.enterprise.knox;

import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DeviceModel {

    /** A container: its type name, installed packages, browser proxy and RCP settings. */
    public static class Container {
        public final int id;
        public final String type;
        public final List<String> packages = new ArrayList<>();
        public String httpProxy;
        public final Map<String, Boolean> rcp = new TreeMap<>();

        Container(int id, String type) {
            this.id = id;
            this.type = type;
        }
    }

    public static final Map<Integer, Container> containers = new TreeMap<>();
    private static int lastContainerId = 99;

    /** Audit log entries: time in msec and the action taken. */
    public static final List<Object[]> auditEntries = new ArrayList<>();
    public static boolean auditEnabled = false;

    public static Context context() {
        return ActivityThread.currentApplication();
    }

    /**
     * Throws SecurityException naming the permission unless the app holds it; on a device the
     * permission comes with an activated licence.
     */
    public static void enforce(String permission) {
        if (context().checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
            throw new SecurityException("Admin does not have " + permission);
    }

    public static synchronized void audit(String action) {
        if (auditEnabled)
            auditEntries.add(new Object[]{System.currentTimeMillis(), action});
    }

    public static synchronized Container createContainer(String type) {
        Container container = new Container(++lastContainerId, type);
        containers.put(container.id, container);
        audit("container " + container.id + " created, type " + type);
        return container;
    }

    public static synchronized Container removeContainer(int id) {
        Container container = containers.remove(id);
        if (container != null)
            audit("container " + id + " removed");
        return container;
    }

    public static void broadcast(Intent intent) {
        context().sendBroadcast(intent);
    }

    /** Runs the task later on the main thread, as the device's services answer. */
    public static void later(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
