package com.dalretec.msso.smc.knox;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.util.Base64;
import android.util.Log;

import com.dalretec.msso.smc.Commands;
import com.dalretec.msso.smc.ICmdHandler;
import com.dalretec.msso.smc.Manager;
import com.sec.enterprise.knox.EnterpriseISLPolicy;
import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.IntegrityResultSubscriber;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Process KNOX Integrity Service Layer Integrity scans.
 *
 */
public class IntegrityScanCmdHandler implements ICmdHandler {

    protected static String TAG = "SMC IntegrityScan";

    /**
     * Static so the static IntegritySubscriber callbacks and statusResponse can read them.
     */
    protected static String[] commands = com.dalretec.msso.smc.CommandConfig.MSSO_SMC_CMDS_ISL;
    protected static String[] commandValues = com.dalretec.msso.smc.CommandConfig.MSSO_SMC_CMDS_ISL_VALUES;
    protected static String[] parameters = com.dalretec.msso.smc.CommandConfig.MSSO_SMC_CMDS_ISL_PARAMS;
    protected String[] commandDependencies = new String[]{ com.dalretec.msso.smc.CommandConfig.MSSO_SMC_CMDS_ADMIN[0], com.dalretec.msso.smc.CommandConfig.MSSO_SMC_CMDS_ENT_LICENSE[0], com.dalretec.msso.smc.CommandConfig.MSSO_SMC_CMDS_KNOX_LICENSE[0] };
    protected String[] classes = new String[]{ "com.sec.enterprise.knox.EnterpriseISLPolicy", "com.sec.enterprise.knox.EnterpriseKnoxManager", "com.sec.enterprise.knox.IntegrityResultSubscriber" };
    /**
     * This handler takes no intents; scan results arrive through the subscriber callbacks.
     */
    protected String[] intents = null;

    protected IntegrityScanCmdHandler() { }
    /**
     * Created when the class loads, so getInstance never returns null.
     */
    protected static IntegrityScanCmdHandler instance = new IntegrityScanCmdHandler();
    public static IntegrityScanCmdHandler getInstance() { return instance; }

    public String[] getCommands() { return commands; }
    public String[] getCommandDependencies() {
        return commandDependencies;
    }
    public String[] getClassDependencies() {
        return classes;
    }
    public String[] getIntents() { return intents; }
    /**
     * Thirty seconds to wait for a subscriber callback before endTimeout posts a failure.
     */
    public long getDefaulTimeout() { return 30L * 1000L; }

    /**
     * Shared with the subscriber callbacks, which run later. A new start overwrites these fields,
     * so a late callback from an earlier scan posts to the newest request.
     */
    protected static String responseUrl = null;
    protected static String commandValue = null;
    protected static String dateStarted = "<never>";
    protected static String dateEnded = "<never>";
    /**
     * Collects reports between scans. The callbacks keep it near 1000 characters, and it is
     * cleared after each posted result.
     */
    protected static StringBuffer violations = new StringBuffer();

    /**
     * Start the requested command.
     * @param cmd the command to process
     * @param instructions the key-value pairs from the request
     * @return true when the command has been started, false when failure
     */
    public boolean start(String cmd, HashMap<String, String> instructions) {
        // The command value chooses the action, either "baseline" or "scan".
        commandValue = instructions.get(commands[0]);
        responseUrl = instructions.get(parameters[0]);
        boolean scanInitiated = false;
        String error = null;
        // Reports that arrived after the last posted result are logged and dropped so the coming
        // result covers only this scan.
        if(violations.length() > 0) {
            Log.i(TAG, "Violations between integrity scans: " + violations.toString());
            violations = new StringBuffer();
        }

        if(Manager.getInstance().isInKnoxContainer()) {
            error = "Integrity Service Layer Scans will fail for application inside a Knox Container";
        }
        else {
            try {
                EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();
                if (ekm != null) {
                    EnterpriseISLPolicy eISL = ekm.getEnterpriseISLPolicy();
                    if (eISL != null) {
                        // lazy setup integrity subscriber
                        if(integritySubscriber == null) {
                            // set the result subscriber
                            Log.d(TAG, Manager.getDate(System.currentTimeMillis()) + " creating integrity subscriber");
                            // Kept only once registered, so a refused start registers again next
                            // time; every later start reuses the same subscriber.
                            IntegritySubscriber subscriber = new IntegritySubscriber();
                            eISL.setIntegrityResultSubscriber(subscriber);
                            integritySubscriber = subscriber;
                        }
                        // use the first ISA, if any
                        String bindToISA = null;
                        List<String> isaList = eISL.getISAList();
                        // With a null or empty list bindToISA stays null, and requestBindISA is
                        // called with null.
                        if(isaList != null && isaList.size() > 0) bindToISA = isaList.get(0);
                        // bind to the ISA
                        boolean bindInitiated = ekm.getEnterpriseISLPolicy().requestBindISA( bindToISA );
                        // A failed bind records an error but the scan is still tried. If the scan
                        // then starts, this error is never posted.
                        if(! bindInitiated) {
                            Log.i(TAG, Manager.getDate(System.currentTimeMillis()) + " Bind request to " + bindToISA + " failed");
                            error = "Failed to bind to ISA " + bindToISA + " ISA ready: " + eISL.isISAReady();
                        }
                        // wait at most 500 millis for the ISA to be ready
                        for(int i=0; !eISL.isISAReady() && i<5; i++) {
                            // Polls up to five times at 100 ms, about 500 ms in all. An
                            // interrupted sleep is only logged, and the loop goes on to the next
                            // check.
                            try { Thread.sleep(100); } catch (Exception noDelay) { Log.i(TAG, Manager.getDate(System.currentTimeMillis()) + " Delay problem waiting for isISAReady()" + noDelay); }
                        }
                        // Not-ready is recorded but does not stop the scan attempt below.
                        if(!eISL.isISAReady()) {
                            Log.i(TAG, Manager.getDate(System.currentTimeMillis()) + " Issue Initiating scan, ISA is not ready");
                            error = "Initiating scan could fail, ISA is not ready";
                        }

                        if ("baseline".equals(commandValue)) {
                            scanInitiated = eISL.establishBaselineScan(false);
                        }
                        else if ("scan".equals(commandValue)) {
                            List<String> packagesToScan = getInstalledPackages();
                            // Scans the launcher entries from getInstalledPackages. That list is
                            // empty if the lookup failed.
                            scanInitiated = eISL.performScanNow(13, packagesToScan);
                        }
                        else {
                            error = "Unknown request: " + commandValue;
                            Log.w(TAG, Manager.getDate(System.currentTimeMillis()) + " Error, unknown request " + commandValue + "; " );
                        }
                        Log.d(TAG, Manager.getDate(System.currentTimeMillis()) + " Scan initiated: " + scanInitiated + ", for command " + commandValue + ", bound to ISA " + bindToISA + ", and ISA Ready " + eISL.isISAReady());
                    } else error = "Unable to get EnterpriseISLPolicy";
                } else error = "Unable to get EnterpriseKnoxManager";
            } catch (SecurityException s) {
                // A SecurityException here is reported as a possibly inactive SDK license.
                error = "Unable to initiate ISL scan, sdk license may not have been activated: " + s;
                Log.w(TAG, Manager.getDate(System.currentTimeMillis()) + " " + error);
            } catch (Exception x) {
                error = "Unable to initiate scan, EXCEPTION: " + x;
                Log.w(TAG, Manager.getDate(System.currentTimeMillis()) + " " + error);
            }
        }
        // return true if the scan was initiated and we are now waiting for the listener to take over
        if (scanInitiated == true) {
            // Start time, later shown in the timeout log.
            dateStarted = Manager.getDate(System.currentTimeMillis());
            Log.i(TAG, dateStarted + " Scan initiated for " + commandValue);
            // set as true, and wait for listener to return onSuccess or onError
            return true;
        }
        // Covers a scan call that returned false without recording an error.
        if (error == null) error = "Failed to initiate scan";
        Log.i(TAG, "Scan not initiated for " + commandValue + ": " + error);
        // Posting the failure now, with the current ISA status, means the requester does not wait
        // for the timeout.
        Commands.getInstance().postResponse(responseUrl, commands[0], commandValue, "fail", error, "background", statusResponse(), "description", "Verify that ISL is available on this platform and you have privileges to bind to existing ISA providers", "Scan Initiated", "false");
        return false;
    }

    /**
     * Parse the received intent.
     * @param intent the received intent
     * @return the command associated with the intent, or null when the intent is not recognized
     */
    public String parseIntent(Intent intent) {
        // no intents for IntegrityScanCmdHandler
        return null;
    }

    /**
     * Handle the end of the timeout period during which we were waiting for the scan result.
     * Post the final result.
     */
    public void endTimeout() {
        dateEnded = Manager.getDate(System.currentTimeMillis());
        Log.w(TAG, Manager.getDate(System.currentTimeMillis()) + " timeout, started at " + dateStarted + " and ended " + dateEnded);
        // The violations collected so far are neither included nor cleared.
        Commands.getInstance().postResponse(responseUrl, commands[0], commandValue, "fail", "timeout", "background", statusResponse());
    }

    /**
     * Get the status description associated with the current state.
     * @return the status description, as a JSONObject, or null for no description or exception
     */
    public JSONObject getStatusDescription() {
        return statusResponse();
    }

    /**
     * Create the current status.
     * @return the status, as a JSONObject json object
     */
    protected static JSONObject statusResponse() {
        // Stays null when no branch applies, e.g. no EnterpriseKnoxManager or ISL policy, or an
        // unrelated exception.
        JSONObject json = null;
        try {
              // The permission request is checked first so the status names it instead of
              // depending on the SecurityException below.
              if(! DeviceManager.getInstance().isPermissionRequested("android.permission.sec.MDM_ENTERPRISE_ISL")) {
                  json = new JSONObject();
                  json.put("isaReady", "false");
                  json.put("status", "App has not requested android.permission.sec.MDM_ENTERPRISE_ISL");
              }
            // check when we will have something that is ready
            else if(! Manager.getInstance().isActiveAdmin()) {
                json = new JSONObject();
                json.put("isaReady", "false");
                json.put("status", "Admin not activated");
            }
            else {
                try {
                    EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();
                    if (ekm != null) {
                        EnterpriseISLPolicy eISL = ekm.getEnterpriseISLPolicy();
                        if(eISL != null) {
                            json = new JSONObject();
                            if (eISL.isISAReady())
                                json.put("isaReady", "true");
                            else json.put("isaReady", "false");
                            // With a null or empty list isaCount is "0" and isa is an empty array.
                            // The count is sent as a string.
                            int count = 0;
                            JSONArray jsonIsa = new JSONArray();
                            List<String> isaList = eISL.getISAList();
                            if (isaList != null && isaList.size()>0) {
                                count = isaList.size();
                                for (String isa : isaList) jsonIsa.put(isa);
                            }
                            json.put("isaCount", Integer.toString(count));
                            json.put("isa", jsonIsa);
                        }
                    }
                } catch (SecurityException s) {
                    // The permission was requested (see above), so a SecurityException naming it
                    // is reported as a license that has not been activated.
                    if (s.toString().indexOf("android.permission.sec.MDM_ENTERPRISE_ISL") >= 0) {
                        json = new JSONObject();
                        json.put("isaReady", "false");
                        json.put("status", "Enterprise license has not been activated");
                    }
                } catch (Exception x) {
                    Log.i(TAG, "Unable to check if ISA ready: ", x);
                }
            }
        }
        catch(Exception y) {
            Log.w(TAG, "Exception checking if ISA ready: ", y);
        }
        return json;
    }

    /**
     * Static inner class to report back from an integrity scan
     */
    protected static class IntegritySubscriber extends IntegrityResultSubscriber {
        /**
         * Callback on successful scan
         * @param opType the type of operation
         */
        public void onSuccess(int opType) {
            dateEnded = Manager.getDate(System.currentTimeMillis());
            Log.i(TAG, Manager.getDate(System.currentTimeMillis()) + " onSuccess for " + commandValue);
            // post the success and reset the integrity result collection
            Commands.getInstance().postResponse(responseUrl, commands[0], commandValue, "success", null, "background", statusResponse(),"violations", violations.toString());
            // Cleared after posting so the next scan's report starts empty.
            violations = new StringBuffer();
            // Tells Commands the ISL command has finished.
            Commands.getInstance().setComplete(commands[0]);
        }

        /**
         * Callback on failed scan
         * @param version the version
         * @param scanType the scan type
         * @param packageName the package name
         * @param opType the type of operation
         */
        public void onError(int version, int scanType, String packageName, int opType) {
            dateEnded = Manager.getDate(System.currentTimeMillis());
            // Marks the report so the receiver can tell that an error callback ended the scan.
            violations.append("onError");
            Log.i(TAG, Manager.getDate(System.currentTimeMillis()) + " onError for " + commandValue);
            Commands.getInstance().postResponse(responseUrl, commands[0], commandValue, "success", null, "background", statusResponse(),"violations", violations.toString());
            violations = new StringBuffer();
            Commands.getInstance().setComplete(commands[0]);
        }

        /**
         * Callback on scan progress
         * @param percent the progress, in percent
         * @param opType the type of operation
         */
        public void onProgress(int percent, int opType) {
            // don't really care about progress
        }

        /**
         * Callback when ready
         */
        public void onReady() {
            // don't really care about ready
        }

        /**
         * Callback on runtime violation
         * @param event the event
         * @param path the path
         */
        public void onRuntimeViolation(String event, String path) {
            // Past 1000 characters the oldest 400 are dropped: 1050 shrinks to 650 before the new
            // entry is appended. The cut can fall inside an entry.
            if(violations.length() > 1000) {
                violations = violations.delete(0, 400);
            }
            violations.append("Runtime violation: ");
            if(event != null) violations.append(event);
            if(path != null) violations.append(path);
            violations.append("; ");
            Log.i(TAG, Manager.getDate(System.currentTimeMillis()) + " onRuntimeViolation event " + event + ", path " + path);
        }

        /**
         * Callback on TIMA violation
         * @param violation the violation
         */
        public void onTimaViolation(String violation) {
            if(violations.length() > 1000) {
                violations = violations.delete(0, 400);
            }
            // a report containing "success" or "tima_status=0" is not a violation
            String violationLC = violation.toLowerCase();
            // Matching ignores case. Reports with "success" or "tima_status=0" are still recorded,
            // but under a separate label. A null violation throws in toLowerCase before this
            // check.
            if(violationLC.indexOf("success") < 0 && violationLC.indexOf("tima_status=0") < 0) {
                violations.append("TIMA violation: ");
                violations.append(violation);
                violations.append("; ");
                Log.i(TAG, Manager.getDate(System.currentTimeMillis()) + " onTimaViolation " + violation);
            }
            else {
                violations.append("TIMA successful: ");
                violations.append(violation);
                violations.append("; ");
                Log.i(TAG, Manager.getDate(System.currentTimeMillis()) + " onTimaViolation success " + violation);
            }
        }

        /**
         * Callback on ISL violation
         * @param version the version
         * @param scanType the scan type
         * @param packageName the package name, or null for the platform
         * @param baselineFingerPrint the baseline fingerprint
         * @param currentFingerPrint the current fingerprint
         * @param opType the operation type
         */
        public void onViolation(int version, int scanType, String packageName, byte[] baselineFingerPrint, byte[] currentFingerPrint, int opType) {
            if(violations.length() > 1000) {
                violations = violations.delete(0, 400);
            }
            // Fingerprints are written as Base64 so arbitrary bytes stay printable in the report
            // and the log.
            String baselineFingerPrintStr = getByteString(baselineFingerPrint);
            String currentFingerPrintStr = getByteString(currentFingerPrint);

            // A null package name stands for the platform itself.
            if(packageName == null) packageName = "platform";
            violations.append("Violation for ");
            violations.append(packageName);
            violations.append(", baseline ");
            violations.append(baselineFingerPrintStr);
            violations.append(", current ");
            violations.append(currentFingerPrintStr);
            violations.append("; ");
            Log.i(TAG, Manager.getDate(System.currentTimeMillis()) + " onViolation for " + packageName + ", baseline " + baselineFingerPrintStr + ", current " + currentFingerPrintStr);
        }
    }


    /**
     * Convert a bytes array to a Base64 string
     * @param bytes the bytes to output, may be null
     * @return the Base64 string, or "null" for null or "empty" for zero length
     */
    public static String getByteString(byte[] bytes) {
        // bytes may be null or empty
        if(bytes == null) return "null";
        // Separate markers keep null and zero-length input apart from real output.
        if(bytes.length == 0) return "empty";

        // NO_WRAP keeps the text on one line inside the semicolon-separated report; {1, 2, 3}
        // becomes "AQID".
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }


    /**
     * The device IntegritySubscriber
     */
    protected IntegritySubscriber integritySubscriber = null;

    public List<String> getInstalledPackages() {
        List<String> packages = new ArrayList<String>();
        try {
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // With no main activity set this throws. The catch below then returns the list as
            // built so far.
            List<ResolveInfo> pkgAppsList = Manager.getInstance().getMainActivity().getPackageManager().queryIntentActivities(mainIntent, 0);
            for (ResolveInfo ri : pkgAppsList) {
                if (ri.activityInfo != null) {
                    // Adds the package name of each launcher entry.
                    String name = ri.activityInfo.packageName;
                    packages.add(name);
                }
            }
        }
        catch(Exception x) {
            // On failure the scan still goes ahead, using whatever was collected, usually nothing.
            Log.w(TAG, "getInstalledPackages failed: ", x);
        }
        return packages;
    }
}
