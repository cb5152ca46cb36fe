/*
 * Answers a Knox status command by listing the containers this admin owns and the packages
 * installed in each, then reports the result through Commands.postResponse. start gets the
 * containers from containersOwnedByAdmin, which uses the Knox 2.0 or 1.x API depending on
 * Manager.getApiVersionMajor. It then builds per-container package JSON through
 * getInstalledPackageInfo and getInstalledPackageList. When the app runs inside a container or an
 * exception occurs, start instead posts a failure with a readiness message built from admin and
 * license checks, and endTimeout posts the same kind of message with "timeout". The class also
 * extends the container callback, so updateStatus turns container events into responses using the
 * request state stored by the last start.
 */
package com.dalretec.msso.smc.knox;

import android.app.enterprise.ApplicationPolicy;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dalretec.msso.smc.CommandConfig;
import com.dalretec.msso.smc.Commands;
import com.dalretec.msso.smc.ICmdHandler;
import com.dalretec.msso.smc.Manager;
import com.dalretec.msso.smc.PkgIntegrityCmdHandler;
import com.sec.enterprise.knox.ContainerApplicationPolicy;
import com.sec.enterprise.knox.EnterpriseContainerCallback;
import com.sec.enterprise.knox.EnterpriseContainerManager;
import com.sec.enterprise.knox.EnterpriseContainerObject;
import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.container.KnoxContainerManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Gets status and information for Knox
 */
public class KnoxStatusCmdHandler extends EnterpriseContainerCallback implements ICmdHandler {
    private final static String TAG = "SMC KnoxStatus";
    /**
     * commands[0] is the command name used when posting failure, timeout and callback responses,
     * and when marking the command complete.
     */
    protected String[] commands = CommandConfig.MSSO_SMC_CMDS_KNOX_STATUS;
    /**
     * updateStatus reports container events under commandValues[0] for setup results, including
     * cancellation, or under commandValues[1] for removal results.
     */
    protected String[] commandValues = CommandConfig.MSSO_SMC_CMDS_KNOX_STATUS_VALUES;
    /**
     * Only parameters[0] is read: start uses it as the key that holds the response URL in the
     * instructions map.
     */
    protected String[] parameters = CommandConfig.MSSO_SMC_CMDS_KNOX_STATUS_PARAMS;
    /**
     * Command names returned by getCommandDependencies: the first admin, enterprise license, Knox
     * license and Knox commands, plus the first two Knox app commands.
     */
    protected String[] commandDependencies = new String[] {
            CommandConfig.MSSO_SMC_CMDS_ADMIN[0],
            CommandConfig.MSSO_SMC_CMDS_ENT_LICENSE[0],
            CommandConfig.MSSO_SMC_CMDS_KNOX_LICENSE[0],
            CommandConfig.MSSO_SMC_CMDS_KNOX[0],
            CommandConfig.MSSO_SMC_CMDS_KNOX_APP[0],
            CommandConfig.MSSO_SMC_CMDS_KNOX_APP[1]
    };
    /**
     * Class names returned by getClassDependencies; containersOwnedByAdmin separately checks class
     * availability before it touches the Knox APIs.
     */
    protected String[] classes = new String[] {
            "com.sec.enterprise.knox.ContainerApplicationPolicy",
            "com.sec.enterprise.knox.EnterpriseContainerCallback",
            "com.sec.enterprise.knox.EnterpriseContainerManager",
            "com.sec.enterprise.knox.EnterpriseContainerObject",
            "com.sec.enterprise.knox.EnterpriseKnoxManager"
    };
    /**
     * Empty, which matches parseIntent always returning null.
     */
    protected String[] intents = new String[] {};

    /**
     * Protected, so only subclasses and this package can create instances; everything else goes
     * through getInstance.
     */
    protected KnoxStatusCmdHandler() {
    }

    protected static KnoxStatusCmdHandler instance = null;

    /**
     * Creates the shared instance on the first call and returns that same instance afterwards, so
     * every caller shares the request fields below.
     */
    public static KnoxStatusCmdHandler getInstance() {
        if (instance == null) {
            instance = new KnoxStatusCmdHandler();
        }
        return instance;
    }

    @Override
    public  String[] getCommands() {
        return commands;
    }

    @Override
    public  String[] getCommandDependencies() {
        return commandDependencies;
    }

    @Override
    public  String[] getClassDependencies() {
        return classes;
    }

    @Override
    public String[] getIntents() {
        return intents;
    }

    @Override
    public long getDefaulTimeout() {
        // A fixed value; nothing in the instructions passed to start changes it here.
        return 100000L;
    }

    /**
     * Request state written by start and read later by endTimeout and updateStatus, so a callback
     * or timeout reports against the most recent start's URL, action and start date.
     */
    protected String responseUrl = null;
    protected String action = null;
    protected String dateStarted = null;
    /**
     * Holds the last container id taken from a callback bundle; stays -1 until updateStatus runs.
     */
    protected int containerId = -1;
    /**
     * Always returns false, so the command never stays running after start. The success path posts
     * containerInfo and then sets info to null, which skips the failure post. Inside a container,
     * or on any exception, info stays non-null and a second post sends status fail with a
     * readiness message.
     */
    @Override
    public boolean start(String cmdAction, HashMap<String, String> instructions) {
        boolean stillRunning = false;
        String status = "fail";
        String info = "unknown";
        // The action value is stored in the instructions under the command name itself.
        this.action = instructions.get(cmdAction);
        responseUrl = instructions.get(this.parameters[0]);
        dateStarted = Manager.getDate(System.currentTimeMillis());

        try {
            // Knox calls are not attempted from inside a container; setting info here makes the
            // failure response below go out instead.
            if (Manager.getInstance().isInKnoxContainer()) {
                info = "Knox commands will fail for application inside a Knox Container";
            } else {
                stillRunning = false;
                info = null;

                JSONObject containerInfo = new JSONObject();
                Map<Integer,String> containers = containersOwnedByAdmin();
                // An empty map gives count "0" and no containers key; with two containers, count
                // is "2" and containers holds two objects.
                if (containers != null && containers.size() > 0) {
                    containerInfo.put("count",Integer.toString(containers.size()));
                    JSONArray jArray = getInstalledPackageInfo(containers);
                    containerInfo.put("containers",jArray);
                } else {
                    containerInfo.put("count","0");
                }

                Commands.getInstance().postResponse(responseUrl,cmdAction,action,"success",null,
                        "containerInfo",containerInfo,
                        null,null,
                        "apiVersion", Manager.getApiVersionString(),
                        "dateStarted", dateStarted);
            }
        } catch (Exception x) {
            stillRunning = false;
            info = "Command " + cmdAction + " Exception: " + x;
            Log.w(TAG,"Unable to start command " + commands[0] + " action " + this.action + ", EXCEPTION: ",x);
        }
        // The checks run in order and the first failing one sets the text: container, active
        // admin, Knox license, then enterprise license. If all pass, the default text is kept even
        // though the status is fail.
        if (info != null) {
            String installStatus = "SMC Application is active admin, entered both Knox and ELM licenses";
            if (Manager.getInstance().isInKnoxContainer())
                installStatus = "SMC Application is running inside container, Knox commands would result in error";
            else if (!Manager.getInstance().isActiveAdmin())
                installStatus = "SMC Application has not entered admin mode, Knox commands would result in error";
            else if (!KnoxLicenseCmdHandler.getInstance().isActivated())
                installStatus = "SMC Application has not activated Knox License, Knox commands would result in error";
            else if (!EnterpriseLicenseCmdHandler.getInstance().isElmActivated())
                installStatus = "SMC Application has not activated Enterprise License, Knox commands would result in error";

            Commands.getInstance().postResponse(responseUrl, commands[0],this.action,status,info,null,null,
                    "apiVersion",Manager.getApiVersionString(),
                    "dateStarted",dateStarted,
                    "info",installStatus,
                    "apiVersion",Manager.getApiVersionString());
            stillRunning = false;
        }
        return stillRunning;
    }

    @Override
    public String parseIntent(Intent intent) {
        return null;
    }

    @Override
    public void endTimeout() {
        // Uses the same ordered readiness checks as start, so a timeout response says which
        // prerequisite is missing.
        String installStatus = "SMC Application is active admin, entered both Knox and ELM licenses";
        if (Manager.getInstance().isInKnoxContainer())
            installStatus = "SMC Application is running inside container, Knox commands would result in error";
        else if (!Manager.getInstance().isActiveAdmin())
            installStatus = "SMC Application has not entered admin mode, Knox commands would result in error";
        else if (!KnoxLicenseCmdHandler.getInstance().isActivated())
            installStatus = "SMC Application has not activated Knox License, Knox commands would result in error";
        else if (!EnterpriseLicenseCmdHandler.getInstance().isElmActivated())
            installStatus = "SMC Application has not activated Enterprise License, Knox commands would result in error";

        // Uses the action stored by the last start, not one passed in.
        Commands.getInstance().postResponse(responseUrl,commands[0],action,"fail","timeout",null,null,
                "dateStarted",dateStarted,
                "info",installStatus);
    }

    @Override
    public JSONObject getStatusDescription() {
        // Stays null when running inside a container; if an exception happens part-way, the partly
        // filled object is returned.
        JSONObject json = null;
        try {
            if (!Manager.getInstance().isInKnoxContainer()) {
                json = new JSONObject();
                Map<Integer,String> containers = containersOwnedByAdmin();
                json.put("containersOwnedByAdmin",containers.size());
                JSONArray array = new JSONArray();
                if (containers.size() > 0) {
                    // Each container becomes its own one-key object, so ids 3 and 7 give two
                    // entries such as {"3": name} and {"7": name}.
                    for (Iterator it=containers.keySet().iterator();it.hasNext();) {
                        Integer id = (Integer) it.next();
                        String name = containers.get(id);
                        JSONObject itemContainer = new JSONObject();
                        itemContainer.put(id.toString(),name);
                        array.put(itemContainer);
                    }
                }
                json.put("containers",array);
            }
        } catch (Exception badArray) {
            Log.w(TAG,"getStatus unable to get results: " + badArray);
        }
        return json;
    }

    /**
     * Always returns a non-null map from id to name, empty when none are found or a lookup fails.
     * API major version 2 or above uses KnoxContainerManager and the configuration type's name;
     * below that, the 1.x EnterpriseContainerManager is used.
     */
    public Map<Integer, String> containersOwnedByAdmin() {
        Map<Integer,String> containers = new HashMap<Integer, String>();

        if (Manager.getApiVersionMajor() >= 2) {
            try {
                if (Manager.classAvailable("com.sec.enterprise.knox.container.KnoxContainerManager")) {
                    List<Integer> list = KnoxContainerManager.getContainers();
                    if (list != null && list.size() > 0) {
                        for (Integer containerInt : list) {
                            String name = KnoxContainerManager.getConfigurationType( containerInt ).getName();
                            containers.put(containerInt,name);
                        }
                    }
                }
            } catch(Throwable t) {
                // The 2.0 branch catches Throwable, so linkage errors from missing Knox classes
                // are logged rather than thrown to the caller.
                Log.d(TAG, "containerOwnedByAdmin knox2.0 EXCEPTION: " + t);
            }
        } else {
            try {
                if (Manager.classAvailable("com.sec.enterprise.knox.EnterpriseContainerObject")) {
                    EnterpriseContainerObject[] list = EnterpriseContainerManager.getOwnContainers();

                    if (list != null && list.length > 0) {
                        for (EnterpriseContainerObject container : list) {
                            containers.put(container.getContainerId(),container.getContainerName());
                        }
                    }
                }
            } catch(Exception x) {
                Log.d(TAG,"containerOwnedByAdmin EXCEPTION: " + x);
            }
        }
        return containers;
    }

    /**
     * Returns the smallest owned id, or -1 when there are none; whatever the iteration order, ids
     * {5, 2, 9} end at 2.
     */
    public int getFirstContainerId() {
        int returnContainerId = -1;
        try {
            Map<Integer,String> containers = containersOwnedByAdmin();
            for (Iterator it = containers.keySet().iterator(); it.hasNext(); ) {
                int thisContainerId = (Integer) it.next();
                // The < 0 test lets the first id seen replace the -1 starting value.
                if (returnContainerId < 0 || thisContainerId < returnContainerId) {
                    returnContainerId = thisContainerId;
                }
            }
        } catch (Exception x) {
            Log.w(TAG,"getFirstContainerId EXCEPTION: " + x);
        }
        return returnContainerId;
    }

    /**
     * Queries the containers again on each call, so a container removed since an earlier query
     * gives false; a failed lookup also gives false.
     */
    public boolean containerExists(int containerIdExists) {
        boolean exists = false;
        try {
            Map<Integer,String> containers = containersOwnedByAdmin();
            for (Iterator it = containers.keySet().iterator(); it.hasNext(); ) {
                int thisContainerId = (Integer) it.next();
                if (containerIdExists == thisContainerId) {
                    exists = true;
                    break;
                }
            }
        } catch (Exception x) {
            Log.w(TAG,"containerExists EXCEPTION: " + x);
        }
        return exists;
    }

    /**
     * Reads msso-smc-knox-id. A missing, non-numeric or negative value falls back to the smallest
     * owned id, so "abc" and "-4" both resolve as if no id were given. A value of "0" is kept, and
     * -1 comes back only when no container is owned either.
     */
    public int getContainerId(HashMap<String, String> instructions) {
        int returnContainerId = -1;
        String containerIdStr = null;
        try {
            containerIdStr = instructions.get("msso-smc-knox-id");
            if (containerIdStr != null) {
                returnContainerId = Integer.parseInt(containerIdStr);
            }
        } catch (Exception x) {
            Log.w(TAG,"start container remove, unable to determine container from " + containerIdStr);
        }
        if (returnContainerId < 0) {
            // no container Id passed, take first one we find
            returnContainerId = getFirstContainerId();
        }
        return returnContainerId;
    }

    /**
     * Bundle.getInt returns 0 and getString returns null for absent keys, so unset fields are
     * logged as 0 or null.
     */
    @Override
    public void updateStatus(int errorcode, Bundle data) {
        String actionResult = null;
        String status = "fail";
        String info = "unknown";
        containerId = data.getInt("containerid");
        int pmErrorCode = data.getInt("pmerrorcode");
        String packageName = data.getString("packageName");
        String packageStatus = data.getString("packageInstallStatus");
        String mountStatusPrimary = data.getString("primaryMountStatus");
        String mountStatusSecondary = data.getString("secondaryMountStatus");
        int apksCount = data.getInt("apksCount");
        // Only codes 1001, 1002, 1003, 1005 and 1016 set actionResult, and so post a response and
        // mark the command complete; every other code is only logged.
        switch (errorcode) {
            //Handle all the possible results reported by the container callback
            case 1001:
                actionResult = commandValues[0];
                status = "success";
                info = null;
                Log.w(TAG,"Container " + containerId + " success, package " + packageName);
                break;
            case 1002:
                actionResult = commandValues[0];
                status = "fail";
                info = "Container setup failure";
                break;
            case 1003:
                actionResult = commandValues[1];
                status = "success";
                Log.i(TAG,"Container " + containerId + " Successfully removed.");
                break;
            case 1005:
                actionResult = commandValues[1];
                status = "fail";
                info = "Container remove unmount failed, Samsung recommends Rebooting device";
                break;
            case 1006:
                Log.i(TAG,"updateStatus " + containerId + " package successfully installed: " + packageName);
                break;
            case 1007:
                Log.w(TAG,"Container " + containerId + " package install failure for " + packageName + " error: " + pmErrorCode);
                break;
            case 1008:
                Log.i(TAG,"updateStatus " + containerId + " package successfully uninstalled: " + packageName);
                break;
            case 1009:
                Log.w(TAG,"Container " + containerId + " package uninstall failure for " + packageName + " error: " + pmErrorCode);
                break;
            case 1010:
                Log.i(TAG,"Container " + containerId + " Mounting is completed, status primary "+ mountStatusPrimary + " and secondary " + mountStatusSecondary);
                break;
            case 1011:
                Log.i(TAG,"Container " + containerId + " app install of " + packageName + ", result: " + packageStatus);
                break;

            case 1012:
                Log.i(TAG,"Container " + containerId + " Change password succeeded.");
                break;

            case 1013:
                Log.i(TAG,"Container " + containerId + " Change password failed.");
                break;

            case 1014:
                Log.w(TAG,"Container " + containerId + " Verify password is successful.");
                break;

            case 1015:
                Log.w(TAG,"Container " + containerId + " Verify password failed.");
                break;

            case 1016:
                actionResult = commandValues[0];
                status = "fail";
                info = "Container " + containerId + " creation has been cancelled";
                break;
            default:
                Log.w(TAG,"Container " + containerId + " Unknown result, errocode " + errorcode);
                break;
        }
        // Posts to the responseUrl of the last start, with the container id from the bundle, and
        // calls setComplete after the post.
        if (actionResult != null) {
            Commands.getInstance().postResponse(responseUrl, commands[0],actionResult,status,info,null,null,
                    "msso-smc-knox-id",Integer.toString(containerId),
                    "apiVersion",Manager.getApiVersionString());
            Commands.getInstance().setComplete(commands[0]);
        }
    }

    /**
     * Builds one object per container holding the id as a string, the name and a packages array.
     * If anything throws for a container, that object gets an error entry and is still appended,
     * so the output keeps one entry per container.
     */
    protected JSONArray getInstalledPackageInfo(Map<Integer,String> containerIds) {
        JSONArray outer = new JSONArray();
        JSONObject container = null;
        for (Iterator it = containerIds.keySet().iterator();it.hasNext();) {
            container = new JSONObject();
            try {
                int containerId = (Integer) it.next();
                String containerName = containerIds.get(containerId);
                container.put("id",Integer.toString(containerId));
                container.put("name",containerName);
                JSONArray packages = new JSONArray();
                String[] pkgs = getInstalledPackageList(containerId);
                // getInstalledPackageList never returns null or an empty array, so on failure its
                // two strings, "error" and the message, are passed to getPackageJson as if they
                // were package names.
                if (pkgs != null) {
                    for (String packageName : pkgs) {
                        packages.put(PkgIntegrityCmdHandler.getPackageJson(packageName, null, null,"SHA-1",null));
                    }
                }
                container.put("packages",packages);
            } catch (Exception x) {
                Log.w(TAG,"getInstalledPackages failed: " + x);
                try {
                    container.put("error",x.toString());
                } catch (Exception y) {
                    Log.w(TAG,"getInstalledPackages unable to add error to json: " + y);
                }
            }
            outer.put(container);
        }
        return outer;
    }

    /**
     * Picks the Knox 2.0 or 1.x path by API major version and records the first step that fails in
     * error. The 2.0 path also requires KnoxContainerManager to be available and passes the main
     * activity as context.
     */
    protected String[] getInstalledPackageList(int containerId) {
        String[] returnPkgs = null;
        String error = "Unknown";

        if (Manager.getApiVersionMajor() >= 2) {
            if (Manager.classAvailable("com.sec.enterprise.knox.container.KnoxContainerManager")) {
                try {
                    EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();
                    if (ekm != null) {
                        KnoxContainerManager kmcm = ekm.getKnoxContainerManager(Manager.getInstance().getMainActivity(),containerId);
                        if(kmcm != null) {
                            ApplicationPolicy appPolicy = kmcm.getApplicationPolicy();
                            if(appPolicy != null) {
                                returnPkgs = appPolicy.getInstalledApplicationsIDList();
                            } else {
                                error = "Unable to retrieve ApplicationPolicy for Knox 2.0";
                            }
                        } else {
                            error = "Unable to retrieve KnoxContainerManager for Knox 2.0";
                        }
                    } else {
                        error = "Unable to retrieve EnterpriseKnoxManager for Knox 2.0";
                    }
                } catch (Exception x) {
                    error = "Exception getting package list: " + x;
                }
            } else {
                error = "Unable to retrieve package list for Knox 2.0, classes not present";
            }
        } else {
            try {
                EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();
                if (ekm != null) {
                    EnterpriseContainerManager containerMgr = ekm.getEnterpriseContainerManager(containerId);
                    if (containerMgr != null) {
                        ContainerApplicationPolicy cap = containerMgr.getContainerApplicationPolicy();
                        if (cap != null) {
                            returnPkgs = cap.getPackages();
                        } else {
                            error = "Unable to retrieve ContainerApplicationPolicy for Knox 1.x";
                        }
                    } else {
                        error = "Unable to retrieve EnterpriseContainerManager for Knox 1.x";
                    }
                } else {
                    error = "Unable to retrieve EnterpriseKnoxManager for Knox 1.x";
                }
            } catch (Exception x) {
                error = "Unable to retrieve package list for Knox 1.x: " + x;
            }
        }
        // A null or empty list is replaced by {"error", reason}; with no packages installed and no
        // failed step, the result is {"error", "Unknown"}.
        if (returnPkgs == null || returnPkgs.length == 0) {
            returnPkgs = new String[] {"error",error};
        }
        return returnPkgs;
    }
}
