package com.dalretec.msso.smc;

import android.content.Intent;
import android.util.Log;

import com.dalretec.msso.smc.knox.DeviceManager;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Handle MSSO_SMC_CMDS_STATUS: report the device's ids, its inventory and the status of
 * every command handler.
 */
public class StatusCmdHandler implements ICmdHandler {

    protected static String TAG = "SMC Status";

    protected static StatusCmdHandler instance = new StatusCmdHandler();

    public static StatusCmdHandler getInstance() {
        return instance;
    }

    protected StatusCmdHandler() {
    }

    protected String[] commands = CommandConfig.MSSO_SMC_CMDS_STATUS;
    protected String[] commandValues = CommandConfig.MSSO_SMC_CMDS_STATUS_VALUES;
    protected String[] parameters = CommandConfig.MSSO_SMC_CMDS_STATUS_PARAMS;
    protected String[] commandDependencies = new String[]{};
    protected String[] classes = new String[]{};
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

    /**
     * Posts the status at once; the command never waits.
     */
    public boolean start(String cmd, HashMap<String, String> instructions) {
        String commandValue = instructions.get(commands[0]);
        String responseUrl = instructions.get(parameters[0]);
        Manager manager = Manager.getInstance();

        if (commandValues[0].equals(commandValue)) {
            JSONObject status = new JSONObject();
            try {
                status.put("inventory", DeviceManager.getInstance().getDeviceInventory());
                status.put("commands", new JSONObject(Commands.getInstance().getCommandStatus()));
            } catch (Exception x) {
                Log.w(TAG, "start unable to gather status: " + x);
            }
            Commands.getInstance().postResponse(responseUrl, commands[0], commandValue, "success", null,
                    "status", status,
                    CommandConfig.MSSO_DEVICE_ID, manager.getMssoDeviceId(false),
                    CommandConfig.MSSO_SMC_DEVICE_ID, DeviceManager.getInstance().getSmcDeviceId(false),
                    CommandConfig.MSSO_IMEI, manager.getIMEI(false),
                    CommandConfig.MSSO_ANDROID_ID, manager.getAndroidId(false),
                    CommandConfig.MSSO_SMC_API_VERSION, Manager.getApiVersionString());
        } else {
            Commands.getInstance().postResponse(responseUrl, commands[0], commandValue, "fail",
                    "Unknown action: " + commandValue, null, null);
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
