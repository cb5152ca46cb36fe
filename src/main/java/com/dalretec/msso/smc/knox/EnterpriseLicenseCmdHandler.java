package com.dalretec.msso.smc.knox;

import android.app.Activity;
import android.app.enterprise.license.EnterpriseLicenseManager;
import android.content.Intent;
import android.util.Log;

import com.dalretec.msso.smc.CommandConfig;
import com.dalretec.msso.smc.Commands;
import com.dalretec.msso.smc.ICmdHandler;
import com.dalretec.msso.smc.Manager;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * This class offers EnterpriseLicenseManager support.
 * The only supported command is to activate an ELM SDK License.
 *
 */
public class EnterpriseLicenseCmdHandler implements ICmdHandler {

    /**
     * Log tag shared by every message this handler writes.
     */
    protected static String TAG = "SMC EntLic";

    /**
     * Protected so that the shared instance below, or a subclass, is the only way to get a
     * handler; request state such as responseUrl lives on that one object.
     */
    protected EnterpriseLicenseCmdHandler() {
    }

    /**
     * Created when the class loads, so getInstance never returns null.
     */
    protected static EnterpriseLicenseCmdHandler instance = new EnterpriseLicenseCmdHandler();

    /**
     * Get the singleton EnterpriseLicenseCmdHandler instance.
     * @return the EnterpriseLicenseCmdHandler instance
     */
    public static EnterpriseLicenseCmdHandler getInstance() {
        return instance;
    }

    protected String[] commands = CommandConfig.MSSO_SMC_CMDS_ENT_LICENSE;
    protected String[] commandValues = CommandConfig.MSSO_SMC_CMDS_ENT_LICENSE_VALUES;
    protected String[] parameters = CommandConfig.MSSO_SMC_CMDS_ENT_LICENSE_PARAMS;
    /**
     * Commands this one depends on: the first admin command, the first Knox license command and
     * the first two Knox app commands.
     */
    protected String[] commandDependencies = new String[]{ CommandConfig.MSSO_SMC_CMDS_ADMIN[0], CommandConfig.MSSO_SMC_CMDS_KNOX_LICENSE[0], CommandConfig.MSSO_SMC_CMDS_KNOX_APP[0], CommandConfig.MSSO_SMC_CMDS_KNOX_APP[1] };
    protected String[] classes = new String[]{ "android.app.enterprise.license.EnterpriseLicenseManager" };
    /**
     * The activation outcome arrives through this action and is handled in parseIntent, not in
     * start.
     */
    protected String[] intents = new String[]{ "edm.intent.action.license.status", "edm.intent.action.license.status"};

     public String[] getCommands() {
         return commands;
    }
    public String[] getCommandDependencies() {
        return commandDependencies;
    }
    public String[] getClassDependencies() {
        return classes;
    }
    public String[] getIntents() { return intents; }

    // license activation can take longer to return results which would be reported via intent
    // requested external callback.
    public long getDefaulTimeout() { return 3L * 20L * 1000L /* 60 seconds */; }



    /**
     * Kept from start so that parseIntent and endTimeout, which run later, post to the same
     * requester. Stays null until a request sets it.
     */
    protected String responseUrl = null;
    protected boolean elmActivated = false;
    /**
     * Holds "<never>" until a success intent records the time, and goes back to it on a failure
     * intent.
     */
    protected String elmActivatedAt = "<never>";
    /**
     * An intent extra can set this to null; it is turned back into "" before it is posted.
     */
    protected String groups = "";

    /**
     * Start the requested command.
     * @param cmd the command to start
     * @param instructions the key-value pairs from the request
     * @return true when the command could be started, false when immediate failure
     */
    public boolean start(String cmd, HashMap<String, String> instructions) {
        String error = null;
        try {
            // Read before any check so that the failure responses below also reach the requester's
            // URL.
            responseUrl = instructions.get(parameters[0]);
            Activity activity = Manager.getInstance().getMainActivity();
            // only activate ELM SDK License outside of a Knox Container
            if(activity == null) {
                error = "No valid application context has been provided via Manager.setMainActivity()";
            }
            else {
                if(Manager.getInstance().isInKnoxContainer()) {
                    error = "Enterprise SDK license cannot be activated from inside a Knox Container";
                }
                else if(!Manager.getInstance().isActiveAdmin()) {
                    error = "Application must have activated Admin mode in order to activate licenses";
                }
                else {
                    // The license key is the value sent under the command's own name.
                    String enterpriseLicense = instructions.get(commands[0]);
                    // Activate the product to be able to use its features
                    EnterpriseLicenseManager licenseMgr = EnterpriseLicenseManager.getInstance(activity);
                    // Only starts activation; the outcome comes later through the status intent,
                    // so start returns true without posting anything.
                    licenseMgr.activateLicense(enterpriseLicense);
                    Log.i(TAG, "Enterprise License activation started");
                }
            }
        }
        catch(Exception x) {
            Log.w(TAG, "Exception starting EnterpriseLicenseManager: ", x);
            // Any exception becomes a fail response instead of propagating to the caller.
            error = "Enterprise License Activation EXCEPTION: " + x;
        }
        // if there was an error post the response, otherwise the intent receiver will do it
        if(error != null) {
            // Only failures are posted here; on success the response waits for the status intent
            // or the timeout.
            Commands.getInstance().postResponse(responseUrl, commands[0], "Enterprise License", "fail", error, null, null);
            return false;
        }
        return true;
    }

    /**
     * Parse the received intent.
     * @param intent the received intent
     * @return the command associated with the intent, or null when the intent is not recognized
     */
    public String parseIntent(Intent intent) {
        String result = null;
        String error = null;
        try {
            // For any other action result stays null, so the caller sees the intent as not handled
            // here.
            if("edm.intent.action.license.status".equals(intent.getAction()) ||
                    "edm.intent.action.license.status".equals(intent.getAction())) {
                String status = intent.getStringExtra("edm.intent.extra.license.status");
                if(status == null) status = intent.getStringExtra("edm.intent.extra.license.status");
                // A matching action with no status extra posts nothing and returns null, the same
                // as an unknown intent.
                if(status != null ) {
                    if(status.equals("success")) {
                        result = "success";
                        error = null;
                        elmActivated = true;
                        // The time this device received the success, reported later by endTimeout.
                        elmActivatedAt = Manager.getDate(System.currentTimeMillis());
                        groups = intent.getStringExtra("edm.intent.extra.license.perm_group");
                        Log.i(TAG, "ELM Activated, result " + result + " activated " + elmActivated +" groups " + groups);
                    }
                    else {
                        result = "fail";
                        elmActivated = false;
                        elmActivatedAt = "<never>";
                        // Default used when the error code extra is absent, so the message ends
                        // with "Unknown Error Code: 999".
                        int incorrectResult = 999;
                        int intError = intent.getIntExtra("edm.intent.extra.license.errorcode", incorrectResult);
                        if(intError == incorrectResult) intError = intent.getIntExtra("edm.intent.extra.license.errorcode", incorrectResult);
                        error = "Enterprise License Activation Failure";
                        if(intError == 301) error += ": Internal error.";
                        else if(intError == 401) error += ": Internal server error.";
                        else if(intError == 201) error += ": Invalid license.";
                        else if(intError == 203) error += ": License terminated.";
                        else if(intError == 501) error += ": Network disconnected.";
                        else if(intError == 502) error += ": General network error.";
                        else if(intError == 202) error += ": No more registration with this license.";
                        else if(intError == 101) error += ": Null parameter.";
                        else if(intError == 102) error += ": Unknown error.";
                        else if(intError == 0) error += ": Received status of " + status + " but error was ERROR_NONE";
                        else if(intError == 204) error += ": Invalid package name.";
                        else if(intError == 205) error += ": Not current date.";
                        else if(intError == 202) error += ": No more registration with this license.";
                        else if(intError == 601) error += ": User disagrees License agreement.";
                        else error += ": Unknown Error Code: " + intError;
                    }
                }
            }
        }
        catch (Exception x) {
            // The exception is logged; a response is posted only if result was set before it was
            // thrown.
            error = "Enterprise License intent EXCEPTION " + x;
            Log.w(TAG, "Enterprise license exception parsing result (intent): ", x);
        }

        // post the result if available
        if (result != null) {
            // groups comes straight from an intent extra and may be null.
            if (groups == null) groups = "";
            Commands.getInstance().postResponse(responseUrl, commands[0], "license", result, error, null, null, "groups", groups);
            // Returning the command name tells the caller this intent belonged to the license
            // command.
            return commands[0];
        } else {
            // intent not recognized
            return null;
        }
    }

    /**
     * Handle the end of the timeout period during which we were waiting for the intent receiver.
     * Post the final result.
     */
    public void endTimeout() {
        // post the final result
        String activated = "false";
        if(elmActivated) activated = "true";
        // Always posts fail with "timeout", even after an earlier success; elmActivated,
        // elmActivatedAt and groups let the receiver see that state.
        Commands.getInstance().postResponse(responseUrl, commands[0], "license", "fail", "timeout", null, null, "elmActivated", activated, "elmActivatedAt", elmActivatedAt, "groups", groups);
    }

    /**
     * Get the status description associated with the current state.
     * @return the status description, as a JSONObject, or null for no description or exception
     */
    public JSONObject getStatusDescription() {
        // Stays null when no branch settles the state, such as an unrelated SecurityException, so
        // callers must allow a null result.
        JSONObject json = null;
        try {
            // check when we will have something that is ready
            if(!Manager.getInstance().isActiveAdmin()) {
                json = new JSONObject();
                elmActivated = false;
                json.put("elmActivated", "false");
                json.put("status", "Cannot activate ELM SDK License until Admin activated");
            }
            else if(com.dalretec.msso.smc.knox.AuditLogCmdHandler.getInstance().auditLogCouldBeEnabled()) {
                json = new JSONObject();
                // The audit log being able to be enabled is taken as proof that the license is
                // active.
                elmActivated = true;
                json.put("elmActivated", "true");
            }
            else if(com.dalretec.msso.smc.knox.AuditLogCmdHandler.getInstance().auditLogCantBeEnabledEntLicNotActivated()) {
                json = new JSONObject();
                elmActivated = false;
                json.put("elmActivated", "false");
            }
            else {
                // A dummy call to see if ELM SDK License is already activated
                String pkgName = Manager.getInstance().getMainActivity().getPackageName();
                try {
                    EnterpriseLicenseManager mgr = EnterpriseLicenseManager.getInstance(Manager.getInstance().getMainActivity());
                    // The returned data is ignored; only whether the call throws matters.
                    mgr.getApiCallDataByAdmin(pkgName);
                    json = new JSONObject();
                    elmActivated = true;
                    json.put("elmActivated", "true");
                } catch (SecurityException x) {
                    // A SecurityException naming MDM_LICENSE_LOG means "not activated" only when
                    // the app requested that permission; otherwise elmActivated keeps its previous
                    // value.
                    if (x.toString().indexOf("android.permission.sec.MDM_LICENSE_LOG") >= 0) {
                        if (DeviceManager.getInstance().isPermissionRequested("android.permission.sec.MDM_LICENSE_LOG")) {
                            json = new JSONObject();
                            elmActivated = false;
                            json.put("elmActivated", "false");
                        }
                    } else Log.i(TAG, "getStatusDescription, ", x);
                } catch (Exception x) {
                    Log.i(TAG, "getStatusDescription, ", x);
                }
            }
        }
        catch(Exception x) {
            Log.i(TAG, "getStatusDescription, ", x);
        }
        return json;
    }

    public boolean isElmActivated() {
        // Called only to refresh elmActivated, and the JSON is discarded. When no branch settles
        // the state, the previous value is returned.
        getStatusDescription();
        return elmActivated;
    }
}
