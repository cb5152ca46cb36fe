/*
 * Activates a Knox enterprise license for a command that carries a license key and a response URL,
 * and reports the outcome to that URL through Commands.postResponse. The start method checks its
 * preconditions and, if they hold, starts the activation and returns true without waiting. The
 * result then comes from one of two places: parseIntent, when a license status intent arrives, or
 * endTimeout, if none arrives in time. The responseUrl field is shared between these three
 * methods, and a success also records the activation time that later responses report.
 */
package com.dalretec.msso.smc.knox;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.dalretec.msso.smc.CommandConfig;
import com.dalretec.msso.smc.Commands;
import com.dalretec.msso.smc.ICmdHandler;
import com.dalretec.msso.smc.Manager;
import com.sec.enterprise.knox.license.KnoxEnterpriseLicenseManager;

import java.util.HashMap;

import org.json.JSONObject;

/** This class handles initializing the Knox license
 *
 * This does these things:
 * 1) Initializes an instance of the Knox Enterprise License Manager
 * 2) Attempts to activate a license using that Manager's activateLicense method
 * 3) waits on the response (or a timeout if no response comes)
 *
 */
public class KnoxLicenseCmdHandler
    implements ICmdHandler
{
    static protected String TAG = "SMC KnoxLic";
    /**
     * Single shared instance created eagerly; the constructor is protected, so other code obtains
     * it through getInstance.
     */
    static protected KnoxLicenseCmdHandler instance = new KnoxLicenseCmdHandler();
    static public KnoxLicenseCmdHandler getInstance()
    {
        return instance;
    }
    protected KnoxLicenseCmdHandler()
    {
    }
    /**
     * commands[0] is both the instruction key holding the license key and the command name used in
     * every posted response.
     */
    protected String[] commands = CommandConfig.MSSO_SMC_CMDS_KNOX_LICENSE;
    protected String[] commandValues = CommandConfig.MSSO_SMC_CMDS_KNOX_LICENSE_VALUES;
    /**
     * parameters[0] is the instruction key holding the URL that responses are posted to.
     */
    protected String[] parameters = CommandConfig.MSSO_SMC_CMDS_KNOX_LICENSE_PARAMS;

    /**
     * Uses the first admin command and the first two Knox app commands.
     */
    protected String[] commandDependencies = { CommandConfig.MSSO_SMC_CMDS_ADMIN[0], CommandConfig.MSSO_SMC_CMDS_KNOX_APP[0], CommandConfig.MSSO_SMC_CMDS_KNOX_APP[1] };
    protected String[] classes = new String[] { "com.sec.enterprise.knox.license.KnoxEnterpriseLicenseManager", };
    /**
     * Status action returned by getIntents; parseIntent handles only intents whose action equals
     * this string.
     */
    protected String[] intents = new String[] { "edm.intent.action.knox_license.status", "edm.intent.action.knox_license.status" };

    @Override
    public String[] getCommands()
    {
        return commands;
    }

    @Override
    public String[] getCommandDependencies()
    {
        return commandDependencies;
    }

    @Override
    public String[] getClassDependencies()
    {
        return classes;
    }

    @Override
    public String[] getIntents()
    {
        return intents;
    }

    @Override
    public long getDefaulTimeout()
    {
        // 60 * 1000 = 60000 milliseconds, written as a long literal so the product is a long.
        return 60*1000L;
    }


    /**
     * Set to true only by a success status in parseIntent; nothing in this class sets it back to
     * false.
     */
    protected boolean kelmActivated = false;
    /**
     * Stays "<never>" until a success status replaces it with the formatted current time; every
     * response from parseIntent and endTimeout includes it.
     */
    protected String kelmActivatedAt = "<never>";
    /**
     * Each start call overwrites this, and endTimeout sets it to null.
     */
    protected String responseUrl = null;

    @Override
    public boolean start(String command, HashMap<String,String> instructions)
    {
        // Stays false on every path except a completed activateLicense call, and decides whether
        // start posts a response itself.
        boolean stillRunning = false;

        String result = "fail";
        String error = null;

        // This is null if the instruction is missing, and the null is passed unchanged to
        // postResponse.
        responseUrl = instructions.get(parameters[0]);

        Activity mainActivity = Manager.getInstance().getMainActivity();
        // Checks run in order: a missing activity fails, running inside a Knox container succeeds
        // without activating, and a missing admin mode fails.
        if ( mainActivity == null ) {
            error = "No valid application context has been provided via Manager.setMainActivity()";
        } else if ( Manager.getInstance().isInKnoxContainer() ) {
            error = "License activation not required inside Knox container";
            result="success";
        } else if ( !Manager.getInstance().isActiveAdmin() ) {
            error = "Application must have activated Admin mode in order to activate licenses";
        } else {
            try {
                // The license key may be null if the instruction is absent; activateLicense
                // receives it as is.
                String knoxLicense = instructions.get(commands[0]);
                final KnoxEnterpriseLicenseManager knoxLicenseMgr = KnoxEnterpriseLicenseManager.getInstance(mainActivity);
                // Only requests activation; the outcome arrives later as a status intent.
                knoxLicenseMgr.activateLicense(knoxLicense);

                Log.i(TAG, "knox license activation started");
                stillRunning = true;

            } catch ( Exception x ) {
                error = "Unable to activate license, EXCEPTION: " + x;
            }
        }

        // Error and success paths that finish inside start post one response here; the
        // asynchronous path leaves the response to parseIntent or endTimeout.
        if ( !stillRunning ) {
            Commands.getInstance().postResponse( responseUrl, commands[0], "Knox license", result, error,  null, null );
        }

        return stillRunning;
    }



    public boolean isActivated()
    {
        return kelmActivated;
    }

    @Override
    public String parseIntent(Intent intent)
    {
        // A null return means the intent did not complete this command.
        String commandComplete = null;

        String result = "fail";
        String error = "unknown";

        if ( intent == null ) return null;

        try {
            if ( "edm.intent.action.knox_license.status".equals(intent.getAction()) ||
                 "edm.intent.action.knox_license.status".equals(intent.getAction())) {

                Log.i(TAG, "parseIntent, found knox license result");

                // The status is read from the extra key first, then from a key equal to the action
                // name.
                String status = intent.getStringExtra("edm.intent.extra.knox_license.status");
                if ( status == null ) {
                    status = intent.getStringExtra("edm.intent.action.knox_license.status");
                }

                if ( status != null ) {
                    if ( status.equals("success") ) {
                        Log.i(TAG, "parseIntent, Knox license activated");

                        commandComplete = commands[0];
                        kelmActivated = true;
                        kelmActivatedAt = Manager.getDate(System.currentTimeMillis());

                        result="success";
                        error=null;

                    } else {
                        // Any status other than "success" still completes the command, and the raw
                        // status string becomes the result.
                        commandComplete = commands[0];
                        result = status;

                        // getIntExtra returns 999 when an extra is absent, so the second key is
                        // tried only if the first is missing. If both are missing, the code stays
                        // 999 and the final branch reports "Unknown Error Code: 999".
                        int incorrectResult = 999;
                        int intError = intent.getIntExtra("edm.intent.extra.license.errorcode", incorrectResult );
                        if ( intError == incorrectResult ) {
                            intError = intent.getIntExtra("edm.intent.extra.knox_license.errorcode", incorrectResult );
                        }

                        // Maps the error code to a message; for example, 702 gives "License
                        // quantity exhausted".
                        if ( intError == 301 ) {
                            error = "Knox license NOT ACTIVATED: Internal error.";
                        } else if ( intError == 401 ) {
                            error = "Knox license NOT ACTIVATED: Internal server error.";
                        } else if ( intError == 201 ) {
                            error = "Knox license NOT ACTIVATED: Invalid license.";
                        } else if ( intError == 700 ) {
                            error = "Knox license NOT ACTIVATED: License deactivated.";
                        } else if ( intError == 701 ) {
                            error = "Knox license NOT ACTIVATED: License expired.";
                        } else if ( intError == 702 ) {
                            error = "Knox license NOT ACTIVATED: License quantity exhausted.";
                        } else if ( intError == 203 ) {
                            error = "Knox license NOT ACTIVATED: License terminated.";
                        } else if ( intError == 501 ) {
                            error = "Knox license NOT ACTIVATED: Network disconnected.";
                        } else if ( intError == 502 ) {
                            error = "Knox license NOT ACTIVATED: General network error.";
                        } else if ( intError == 0 ) {
                            error = "Knox license NOT ACTIVATED: Success.";
                        } else if ( intError == 101 ) {
                            error = "Knox license NOT ACTIVATED: Null parameter.";
                        } else if ( intError == 102 ) {
                            error = "Knox license NOT ACTIVATED: Unknown error.";
                        } else if ( intError == 601 ) {
                            error = "Knox license NOT ACTIVATED: User disagrees License agreement.";
                        } else if ( intError == 0 ) {
                            error = "Knox license NOT ACTIVATED: Received status of "+status+" but error was ERROR_NONE!!!";
                        } else if ( intError == 205 ) {
                            error = "Knox license NOT ACTIVATED: Not Current Date";
                        } else {
                            error = "Knox license NOT ACTIVATED: Unknown Error Code: "+intError;
                        }
                    }
                }
            }
        } catch ( Exception x ) {
            // The exception is logged and swallowed; a response is still posted below if
            // commandComplete was set before the failure.
            Log.w(TAG, "Knox license exception parsing result (intent): ", x);
        }

        // An intent with a null status or a different action leaves commandComplete null, so
        // nothing is posted.
        if ( commandComplete != null ) {
            // The admin-mode note is added only when there is an error, that is, to failures.
            if ( error != null && !Manager.getInstance().isActiveAdmin() ) {
                error = error + ", NOTE: SMC Application has not entered admin mode";
            }

            Commands.getInstance().postResponse( responseUrl, commands[0], "Knox license", result, error,  null, null, "activatedAt", kelmActivatedAt  );
        }

        return commandComplete;
    }

    @Override
    public void endTimeout()
    {
        // Posts a failure result with the error "timeout".
        Commands.getInstance().postResponse( responseUrl, commands[0], "Knox license", "fail", "timeout",  null, null, "activatedAt", kelmActivatedAt  );
        // A status intent arriving after this still posts, but with a null URL.
        responseUrl = null;
    }

    @Override
    public JSONObject getStatusDescription()
    {
        // Supplies no status description.
        return null;
    }
}
