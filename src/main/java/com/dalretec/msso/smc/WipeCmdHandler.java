package com.dalretec.msso.smc;

import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Handle MSSO_SMC_CMDS_WIPE: wipe the user data, and with the second value the external
 * storage too. Only an active admin may wipe; the response is posted before the wipe.
 */
public class WipeCmdHandler implements ICmdHandler {

    protected static String TAG = "SMC Wipe";

    protected static WipeCmdHandler instance = new WipeCmdHandler();

    public static WipeCmdHandler getInstance() {
        return instance;
    }

    protected WipeCmdHandler() {
    }

    protected String[] commands = CommandConfig.MSSO_SMC_CMDS_WIPE;
    /**
     * Index 0 wipes the user data, index 1 the external storage as well.
     */
    protected String[] commandValues = CommandConfig.MSSO_SMC_CMDS_WIPE_VALUES;
    protected String[] parameters = CommandConfig.MSSO_SMC_CMDS_WIPE_PARAMS;
    protected String[] commandDependencies = new String[]{};
    protected String[] classes = new String[]{"android.app.admin.DevicePolicyManager"};
    protected String[] intents = new String[]{};

    public String[] getCommands() {
        return commands;
    }

    public String[] getCommandDependencies() {
        return commandDependencies;
    }

    public String[] getClassDependencies() {
        return classes;
    }

    public String[] getIntents() {
        return intents;
    }

    public long getDefaulTimeout() {
        // in milliseconds, 30 seconds
        return 30000;
    }

    public boolean start(String cmd, HashMap<String, String> instructions) {
        String commandValue = instructions.get(commands[0]);
        String responseUrl = instructions.get(parameters[0]);

        int flags;
        if (commandValues[0].equals(commandValue)) {
            flags = 0;
        } else if (commandValues[1].equals(commandValue)) {
            flags = DevicePolicyManager.WIPE_EXTERNAL_STORAGE;
        } else {
            Commands.getInstance().postResponse(responseUrl, commands[0], commandValue, "fail",
                    "Unknown action: " + commandValue, null, null);
            return false;
        }

        if (!Manager.getInstance().isActiveAdmin()) {
            Commands.getInstance().postResponse(responseUrl, commands[0], commandValue, "fail",
                    "Admin not activated", null, null, "isActiveAdmin", "false");
            return false;
        }

        // Nothing can be posted once the device is wiped.
        Commands.getInstance().postResponse(responseUrl, commands[0], commandValue, "success", null,
                null, null, "isActiveAdmin", "true");
        try {
            Log.w(TAG, "Wiping device, flags " + flags);
            Manager.getInstance().getDevicePolicyManager().wipeData(flags);
        } catch (Exception x) {
            Log.w(TAG, "Unable to wipe device: " + x);
        }
        return false;
    }

    public String parseIntent(Intent intent) {
        return null;
    }

    public void endTimeout() {
    }

    public JSONObject getStatusDescription() {
        return null;
    }
}
