/*
 * Wraps the platform's EnterpriseDeviceManager for the rest of the app. It builds the manager from
 * Manager's main activity when that class exists, and uses it to derive a device id, a JSON
 * inventory summary and a full device wipe. It also answers whether this package declares a given
 * permission. The device id and the permission table are cached in the singleton after the first
 * successful lookup. Both need the main activity to be set; until it is, they fall back to null,
 * "<unknown>" or false and retry on the next call.
 */
package com.dalretec.msso.smc.knox;

import android.app.Activity;
import android.app.enterprise.DeviceInventory;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.SecurityPolicy;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.dalretec.msso.smc.Manager;

import java.util.Hashtable;

import org.json.JSONObject;

/**
 * class which has functions and account/device management.
 */
public class DeviceManager {
    // singleton constructor
    protected DeviceManager() {}
    public static DeviceManager getInstance() {
        return instance;
    }
    protected static DeviceManager instance = new DeviceManager();

    /**
     * Builds a new manager on each call. It returns null when the main activity is not set yet or
     * when Manager.classAvailable reports the class missing, so callers must handle null.
     */
    public EnterpriseDeviceManager getEnterpriseDeviceManager() {
        EnterpriseDeviceManager deviceManager = null;
        Activity mainActivity = Manager.getInstance().getMainActivity() ;
        if ( mainActivity != null ) {
            if (Manager.classAvailable("android.app.enterprise.EnterpriseDeviceManager")) {
                deviceManager = new EnterpriseDeviceManager(mainActivity);
            } else {
                Log.w( TAG, "Unable to get EnterpriseDeviceManager, EnterpriseDeviceManager not available on this platform");
            }
        } else {
            Log.w( TAG, "Unable to get EnterpriseDeviceManager yet, main activity not set in Manager.onResume(mainActivity!");
        }
        return deviceManager;
   }

    /**
     * Cached id. The "<notSmcDevicePlatform>" marker is cached too, so a platform without the
     * manager class is not queried again.
     */
    protected String smcDeviceId = null;
    /**
     * canReturnNull only decides what is returned while no id is known: null or "<unknown>".
     * Neither value is cached, so the next call tries again.
     */
    public String getSmcDeviceId(boolean canReturnNull) {
        if ( smcDeviceId == null ) {
            // build the id from the device inventory
            try {
                EnterpriseDeviceManager deviceManager = getEnterpriseDeviceManager();
                if ( deviceManager != null ) {
                    DeviceInventory di = deviceManager.getDeviceInventory();
                    if (di != null) {
                        if ( di.getDeviceName() != null && di.getSerialNumber() != null ) {
                            // Example: device name "Phone" and serial "ABC123" give
                            // "Phone-ABC123". A null part leaves the id unset so a later call can
                            // retry.
                            smcDeviceId = "" + di.getDeviceName() + "-" + di.getSerialNumber();
                        } else {
                            Log.w(TAG, "getSmcDeviceId: Device inventory: deviceName " + di.getDeviceName() + ", serial " + di.getSerialNumber());
                        }
                    } else {
                        Log.w(TAG, "getSmcDeviceId: Device inventory not available");
                    }
                } else {
                    // A null activity stays uncached so the lookup can retry later. A set activity
                    // means the class is absent, which is final.
                    Activity mainActivity = Manager.getInstance().getMainActivity();
                    if ( mainActivity == null ) {
                        Log.w(TAG, "getSmcDeviceId: Manager main context not set");
                    }  else {
                        smcDeviceId = "<notSmcDevicePlatform>";
                        Log.w(TAG, "getSmcDeviceId: EnterpriseDeviceManager not available on this platform");
                    }
                }
            } catch ( Throwable t ) {
                Log.w(TAG, "getSmcDeviceId Unable to get device inventory, EXCEPTION: ", t);
            }
        }
        if ( smcDeviceId != null ) {
            return smcDeviceId;
        } else {
            if ( canReturnNull ) {
                return null;
            } else {
                return "<unknown>";
            }
        }
    }

    /**
     * Not cached. Any exception while reading the inventory, including a null inventory object,
     * becomes an "error" entry, so the JSON may hold some fields plus an error.
     */
    public JSONObject getDeviceInventory() {
        JSONObject json = new JSONObject();
        try {
            EnterpriseDeviceManager deviceManager = getEnterpriseDeviceManager();
            if ( deviceManager != null ) {
                DeviceInventory di = deviceManager.getDeviceInventory();

                json.put("mfr", di.getDeviceMaker());
                json.put("model", di.getModelName());
                json.put("deviceName", di.getDeviceName());
                json.put("modelno", di.getModelNumber());
                json.put("serial", di.getSerialNumber());
                json.put("platform", di.getDevicePlatform());
                json.put("platform version", di.getPlatformVersionName());
                json.put("sdk", di.getPlatformSDK());
                json.put("os", di.getDeviceOS());
                json.put("os version", di.getDeviceOSVersion());
                json.put("telephoneNumber", Manager.getInstance().getTelephoneNumber(false));

            } else {
                json.put( "error", "Unable to get device inventory, no context");
            }
        } catch (Throwable t ) {
            try {
                json.put("error", "Unable to get device inventory, " + t);
            } catch (Exception x) {
                Log.w(TAG, "Unable to add device inventory error:", x);
            }
        }
        return json;
    }

    /**
     * Used as a set: each declared permission maps to itself. It stays null, and is rebuilt on the
     * next call, when the lookup throws or the package declares no permissions.
     */
    protected Hashtable<String, String> appPermissions = null;
    /**
     * Checks the package manifest's requested permissions, not whether they were granted.
     */
    public  boolean isPermissionRequested( String permission ) {
        if ( appPermissions == null ) {
            // create list
            try {
                PackageManager pm = Manager.getInstance().getMainActivity().getPackageManager();
                String pkgName = Manager.getInstance().getMainActivity().getPackageName();
                PackageInfo packageInfo = pm.getPackageInfo(pkgName, PackageManager.GET_PERMISSIONS);
                String[] requestedPermissions = packageInfo.requestedPermissions;
                if (requestedPermissions != null) {
                    appPermissions = new Hashtable<String, String>();
                    for (String requestedPermission : requestedPermissions) {
                        appPermissions.put(requestedPermission, requestedPermission);
                    }
                }
            } catch ( Exception noPermissions ) {
                Log.i(TAG, "isPermissionRequested unable to get permission list, ", noPermissions);
            }
        }

        if ( appPermissions != null && appPermissions.get(permission) != null ) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Does nothing when the manager is unavailable. The platform call's result is only logged, and
     * the caller gets no result back.
     */
    public void wipeDevice() {
        EnterpriseDeviceManager deviceManager = getEnterpriseDeviceManager();
        if ( deviceManager != null ) {
            SecurityPolicy sp = deviceManager.getSecurityPolicy();
            try {
                // 3: wipe internal and external memory
                if (sp.wipeDevice(3)) {
                    Log.w(TAG, "Device wiped, internal and external memory");
                } else {
                    Log.w(TAG, "Error, Device NOT Wiped!!");
                }
            } catch (Exception x) {
                Log.w(TAG, "Exception wiping device: " + x);
            }
        }
    }

    /**
     * Shared log tag for every message from this class.
     */
    protected static String TAG = "SMC DeviceMgr";

}
