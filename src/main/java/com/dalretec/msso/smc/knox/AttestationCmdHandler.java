package com.dalretec.msso.smc.knox;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.dalretec.msso.smc.CommandConfig;
import com.dalretec.msso.smc.Commands;
import com.dalretec.msso.smc.ICmdHandler;
import com.dalretec.msso.smc.KnoxApp;
import com.dalretec.msso.smc.Manager;
import com.sec.enterprise.knox.IAttestation;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Single shared handler for the Knox attestation command. Each start overwrites the nonce,
 * response URL and timing fields, so only one attestation is tracked at a time.
 */
public class AttestationCmdHandler implements ICmdHandler {
    protected static AttestationCmdHandler instance = new AttestationCmdHandler();

    public static AttestationCmdHandler getInstance() {
        return instance;
    }

    protected AttestationCmdHandler() {
    }

    /**
     * Array of msso-smc commands handled here, see CommandConfig
     */
    protected String[] commands = CommandConfig.MSSO_SMC_CMDS_ATTEST;

    /**
     * Array of msso-smc command values, see CommandConfig
     */
    protected String[] commandValues = CommandConfig.MSSO_SMC_CMDS_ATTEST_VALUES;

    /**
     * Array of msso-smc parameters, see CommandConfig
     */
    protected String[] parameters = CommandConfig.MSSO_SMC_CMDS_ATTEST_PARAMS;

    /**
     * Array of commands this command depends on
     */
    protected String[] commandDependencies = new String[]{
            CommandConfig.MSSO_SMC_CMDS_ADMIN[0],
            CommandConfig.MSSO_SMC_CMDS_ENT_LICENSE[0],
            CommandConfig.MSSO_SMC_CMDS_KNOX_LICENSE[0]
    };

    /**
     * array of class names this command depends on
     */
    protected String[] classes = new String[0];

    /**
     * list of intents this command registers for
     */
    protected static final String[] intents = new String[]{
            "com.sec.enterprise.knox.intent.action.KNOX_ATTESTATION_RESULT",
            "com.sec.enterprise.knox.intent.action.KNOX_ATTESTATION_RESULT"
    };

    /**
     * Get list of msso-smc command names
     *
     * @return array of commands, the first one is used as the response command name
     */
    public String[] getCommands() {
        return commands;
    }

    /**
     * Get list of commands this command depends on.
     *
     * @return array of command names from CommandConfig
     */
    public String[] getCommandDependencies() {
        return commandDependencies;
    }

    /**
     * if this command requires certain classes then the list is returned here
     *
     * @return an array of class names
     */
    public String[] getClassDependencies() {
        return classes;
    }

    /**
     * get a list of intents that this command needs to register for;
     * also resets the service connection
     *
     * @return a list of intent actions
     */
    public String[] getIntents() {
        // Clearing the connection here makes the next start build a new ServiceConnection, because
        // createServiceConnection reuses any non-null one.
        serviceConnection = null;
        return intents;
    }

    /**
     * Default timeout for this command.
     *
     * @return a long timeout in milliseconds
     */
    public long getDefaulTimeout() {
        return 3000;
    }

    /**
     * start a command. Binds to the Knox attestation service, which starts the attestation
     * once connected; the result arrives later as an intent.
     *
     * @param cmd          name of command that is starting
     * @param instructions values sent by the server, such as the nonce and response URL
     * @return true if the command is still running, false if it has ended and a failure was posted
     */
    public boolean start(final String cmd, final HashMap<String, String> instructions) {
        boolean stillRunning = false;
        String error = "unknown";
        		
        // The nonce is stored in the instructions under the command name itself. If it is absent,
        // nothing is bound and a "fail" response with error "unknown" is posted below.
        nonce = instructions.get(commands[0]);

        responseUrl = instructions.get(parameters[0]);
        timeCreated = instructions.get("msso-smc-cmd-created");
        
        // Clear the previous run's blob so getBlob cannot return a stale result while this run is
        // pending.
        attestationBlob = null;

        try {
            if (nonce != null) {
                Log.w(TAG, "start got cmd " + cmd + " and nonce: " + nonce);
                createServiceConnection();
                Log.i(TAG, "start creating intent, conn: " + serviceConnection);

                Intent intentAttestationBind = new Intent();
                intentAttestationBind.setAction("com.sec.enterprise.knox.intent.action.BIND_KNOX_ATTESTATION_SERVICE");
                // Binding only requests the service. Attestation begins in onServiceConnected, and
                // its result comes back later as a KNOX_ATTESTATION_RESULT intent handled by
                // parseIntent.
                Manager.getInstance().getMainActivity().bindService(intentAttestationBind, serviceConnection, Context.BIND_AUTO_CREATE);
                Log.i(TAG, "start intent: created, conn " + serviceConnection);

                cmdCurrent = cmd;
                // endTimeout compares this with attestationEnd to tell whether a result arrived
                // after this start.
                attestationStart = System.currentTimeMillis();
                stillRunning = true;
                error = null;
            }
        } catch (Exception x) {
            Log.w(TAG, "start exception: ", x);
            error = "start Attestation not started, EXCEPTION " + x;
        }

        // attestation did not start
        if (!stillRunning) {
            Commands.getInstance().postResponse(responseUrl, commands[0], nonce, "fail", error, null, null);
            // Cleared so no later response in this run reuses the URL.
            responseUrl = null;
        }
        return stillRunning;
    }

    /**
     * Returns the attestation blob received from the last result intent
     *
     * @return the blob, or null
     */
    public byte[] getBlob() {
        return attestationBlob;
    }

    protected byte[] attestationBlob = null;

    protected ServiceConnection serviceConnection = null;
    protected IAttestation attStub = null;
    protected String timeCreated = null;

    /**
     * get nonce set during start
     *
     * @return the nonce
     */
    public String getNonce() {
        return nonce;
    }

    protected String cmdCurrent = null;
    protected String nonce = null;
    protected String responseUrl = null;

    /**
     * Epoch milliseconds. A value of 0 means the step has not happened yet.
     */
    protected long attestationStart = 0;
    protected long attestationEnd = 0;
    protected String attestationStatus = "<never>";
    protected String attestationDescription = "<never>";

    protected void createServiceConnection() {
        // Reuse the existing connection. It is cleared on disconnect, after a result intent and in
        // getIntents.
        if (serviceConnection == null) {
            Log.i(TAG, "createServiceConnection, creating");
            serviceConnection = new ServiceConnection() {
                // Called when the connection with the service is lost
                public void onServiceDisconnected(ComponentName className) {
                    Log.i(TAG, "createServiceConnection, onServiceDisconnected callback");
                    serviceConnection = null;
                    attStub = null;
                }

                public void onServiceConnected(ComponentName className, IBinder service) {
                    Log.i(TAG, "onServiceConnected start, name " + className + " and service " + service.getClass().getName() + " at TIME " + Manager.getDate(System.currentTimeMillis()));
                    try {
                        attStub = com.sec.enterprise.knox.IAttestation.Stub.asInterface(service);
                        Log.w(TAG, "onServiceConnected got attestation stub, " + attStub + " class " + attStub.getClass().getName());
                        // The nonce is read when the connection is made, so it is the one from the
                        // most recent start.
                        attStub.startAttestation_nonce(AttestationCmdHandler.getInstance().getNonce());

                        Log.w(TAG, "onServiceConnected started attestation");
                    } catch (Throwable t) {
                        Log.w(TAG, "createServiceConnection, onServiceConnected started attestation EX: ", t);
                    }

                }
            };
        }
    }

    /**
     * if command receives an intent, then it parses it here
     *
     * @param intent
     * @return name of command that is completed, or NULL to signal that this command is NOT completed
     */
    public String parseIntent(final Intent intent) {
        String cmdCompleted = null;
        if (intent != null && "com.sec.enterprise.knox.intent.action.KNOX_ATTESTATION_RESULT".equals(intent.getAction())) {
            attestationBlob = null;
            attestationEnd = System.currentTimeMillis();
            // If endTimeout already cleared cmdCurrent, a late result returns null here even
            // though its blob is still handled below.
            cmdCompleted = cmdCurrent;
            cmdCurrent = null;
            try {
                attestationBlob =  intent.getByteArrayExtra("com.sec.enterprise.knox.intent.extra.ATTESTATION_DATA");
                if (attestationBlob != null)
                    Log.i(TAG, "parseIntent for EXTRA_ATTESTATION_DATA, got " + attestationBlob.length + " bytes");

                if (attestationBlob == null) {
                    attestationBlob =  intent.getByteArrayExtra("com.sec.enterprise.knox.intent.extra.ATTESTATION_DATA");
                    if (attestationBlob != null) {
                        Log.i(TAG, "parseAttestation for extra.ATTESTATION_DATA got " + attestationBlob.length + " blob bytes");
                    }
                }

                // On success the raw blob is sent by postBlob. Only the failure branch posts a
                // status response.
                if (attestationBlob != null) {
                    attestationStatus = "success";
                    attestationDescription = "Attestation successful, completed at " + new Date(attestationEnd);
                    postBlob();
                } else {
                    attestationStatus = "fail";
                    // A missing RESULT extra defaults to 99, which falls into the default branch
                    // as "UNKNOWN ERROR CODE: 99".
                    int result = intent.getIntExtra("com.sec.enterprise.knox.intent.extra.RESULT", 99);
                    switch (result) {
                        case -4:
                            attestationDescription = "Error UNKNOWN";
                            break;
                        case -3:
                            attestationDescription = "Device is not compatible for attestation.";
                            break;
                        case -2:
                            attestationDescription = "Error communicating with the trust zone.";
                            break;
                        case -1:
                            attestationDescription = "Only MDM partner client with appropriate permission can invoke this API.";
                            break;
                        case 0:
                            attestationDescription = "Communicated with Attestation Service, but did not get blob";
                            break;
                        default:
                            attestationDescription = "UNKNOWN ERROR CODE: " + result;
                            break;
                    }

                    // report which prerequisite for attestation is missing
                    String extraInfo = "SMC Application is active admin, entered both Knox and ELM licenses";
                    if (!Manager.getInstance().isActiveAdmin()) {
                        extraInfo = "SMC Application has not entered admin mode, executing Attestation would result in error";
                    } else if (!KnoxLicenseCmdHandler.getInstance().isActivated()){
                        extraInfo = "SMC Application has not activated Knox License, executing Attestation would result in error";
                    } else if (!EnterpriseLicenseCmdHandler.getInstance().isElmActivated()){
                        extraInfo = "SMC Application has not activated Enterprise License, executing Attestation would result in error";
                    }

                    Commands.getInstance().postResponse(responseUrl, cmdCompleted, nonce, attestationStatus, attestationDescription, null, null, "info", extraInfo);
                    responseUrl = null;
                }
            } catch (Throwable t) {
                // Exceptions are swallowed, but cmdCompleted was already set, so the command is
                // still reported as completed.
                Log.w(TAG, "parseIntent EXCEPTION: ", t);
            }
            // Releases the bound service and forces a new connection on the next start.
            try { Manager.getInstance().getMainActivity().unbindService(serviceConnection); } catch (Exception notBound) { Log.i(TAG, "parseIntent unbind: " + notBound); }
            serviceConnection = null;
        }
        return cmdCompleted;
    }

    public void endTimeout() {
        cmdCurrent = null;
        attestationStatus = "timeout";
        // True only if start ran after the last result or timeout. For example, start at 1000 with
        // end still 0 gives an elapsed time of now - 1000 ms. Otherwise start was never recorded
        // or a result already came in.
        if (attestationStart > 0 && attestationStart > attestationEnd) {
            attestationEnd = System.currentTimeMillis();
            cmdCurrent = null;
            attestationDescription = "Attestation timed out, no response after " + (attestationEnd - attestationStart) + "; started at " + Manager.getDate(attestationStart);
        } else {
            attestationEnd = System.currentTimeMillis();
            attestationDescription = "Attestation timed out, may not have started at " + Manager.getDate(attestationStart);
        }

        // report which prerequisite for attestation is missing
        String extraInfo = "SMC Application is active admin, entered both Knox and ELM licenses";
        if (!Manager.getInstance().isActiveAdmin()) {
            extraInfo = "SMC Application has not entered admin mode, executing Attestation would result in error";
        } else if (!KnoxLicenseCmdHandler.getInstance().isActivated()){
            extraInfo = "SMC Application has not activated Knox License, executing Attestation would result in error";
        } else if (!EnterpriseLicenseCmdHandler.getInstance().isElmActivated()){
            extraInfo = "SMC Application has not activated Enterprise License, executing Attestation would result in error";
        }

        // Posted as "fail" with error "timeout" whether or not attestation started. The detailed
        // status and description go in the extra fields.
        Commands.getInstance().postResponse(responseUrl, commands[0], nonce, "fail", "timeout", null, null, "status", attestationStatus, "descrip", attestationDescription, null, null, "info", extraInfo);
        responseUrl = null;
        // Releases the bound service; the next start binds it again.
        try { Manager.getInstance().getMainActivity().unbindService(serviceConnection); } catch (Exception notBound) { Log.i(TAG, "endTimeout unbind: " + notBound); }
    }

    /**
     * get JSONObject representing interesting status
     *
     * @return JSONObject to return or null
     */
    public JSONObject getStatusDescription() {
        return null;
    }

    protected void postBlob() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // processKnoxApp takes the body as a ByteArrayOutputStream. This is only reached when
            // attestationBlob is non-null.
            bos.write(attestationBlob);

            HashMap<String, String> requestProperties = new HashMap<>();
            requestProperties.put("Content-Type", "application/octet-stream");
            requestProperties.put("msso-smc-cmd", commands[0]);

            requestProperties.put("msso-smc-status", attestationStatus);
            requestProperties.put("msso-smc-desc", attestationDescription);
            if (null != timeCreated)
              requestProperties.put("msso-smc-cmd-created", timeCreated);

            // The nonce is sent under the command name as the header key, the same key start read
            // it from in the instructions.
            requestProperties.put(commands[0], AttestationCmdHandler.getInstance().getNonce());

            Log.i(TAG, "ATTESTATION RESPONSE URL: " + responseUrl);

            KnoxApp.getInstance().processKnoxApp(responseUrl, bos, requestProperties);
        } catch (Exception x) {
            Log.w(TAG, "postBlob EXCEPTION: ", x);
            Commands.getInstance().postResponse(responseUrl, commands[0], nonce, "fail", "Unable to post attestation blob: " + x, null, null);
        }
    }

    public static String TAG = "SMC Attestation";

}
