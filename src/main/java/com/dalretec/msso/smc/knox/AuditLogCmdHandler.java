/*
 * Runs the audit-log command. start reads the action and response URL from the instruction map,
 * then enables or disables the AuditLog service or asks it to dump a time-filtered log into a gzip
 * file in the log directory. Enable and disable finish at once and post their result. A dump
 * returns true from start and finishes later, when parseIntent receives the dump-result broadcast
 * and calls postAuditLog to upload each queued file to the saved URL. The singleton keeps action,
 * responseUrl, the dates, recentStatus and filesBeingWritten between these calls, so start must
 * run before parseIntent or endTimeout can report against the right URL.
 */
package com.dalretec.msso.smc.knox;

import android.content.Intent;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.StrictMode;
import android.util.Log;

import com.dalretec.msso.smc.CommandConfig;
import com.dalretec.msso.smc.Commands;
import com.dalretec.msso.smc.ICmdHandler;
import com.dalretec.msso.smc.KnoxApp;
import com.dalretec.msso.smc.LogCapture;
import com.dalretec.msso.smc.Manager;
import com.sec.enterprise.knox.auditlog.AuditLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class AuditLogCmdHandler implements ICmdHandler {
    protected static String TAG = "SMC KnoxAudit";

    /**
     * Static, so a setLogfilePrefix call changes the name of every later dump file, which is built
     * as prefix + end time in ms + ".gz".
     */
    protected static String logfilePrefix = "auditlogfile_";
    /**
     * Files whose dump was started but not yet uploaded; writeLogToFile appends to the end and
     * postAuditLog removes from the front, deleting each one it handles.
     */
    protected ArrayList<File> filesBeingWritten = new ArrayList<File>();

    //- PUBLIC

    @Override
    public String[] getCommands() {
        return commands;
    }

    @Override
    public String[] getCommandDependencies() {
        return commandDependencies;
    }

    @Override
    public String[] getClassDependencies() {
        return classes;
    }

    @Override
    public String[] getIntents() {
        return intents;
    }

    @Override
    public long getDefaulTimeout() {
        // Evaluates to 120000.
        return 2*60000;
    }

    @Override
    public boolean start( String cmd, HashMap<String, String> instructions) {
        boolean started = false; // report immediately if cannot even try

        // getCommands()[0]
        action = instructions.get(commands[0]);
        // parameters[0] holds the URL that every result for this command is posted to; it is kept
        // in a field because parseIntent and endTimeout post later without the instruction map.
        // The map must contain commands[0]; otherwise action is null and the equals checks below
        // throw, unless the container check matches first.
        responseUrl = instructions.get(parameters[0]);

        dateStarted = Manager.getDate(System.currentTimeMillis());
        // Reset so that an end date from an earlier run is not reported while this run is pending.
        dateEnded = "<unknown>";

        String error = null;
        // The container check comes first, so inside a container no action is attempted and even
        // an unknown action gets the container error.
        if ( Manager.getInstance().isInKnoxContainer()) {
            error = "Unable to execute audit log commands inside knox container";
        } else if ( action.equals(commandValues[0])) {
            error = enable();
        } else if( action.equals(commandValues[1])) {
            error = disable();
        } else if( action.equals(commandValues[2])) {
            // Zero means not given; writeLogToFile replaces any span below 60 or above a week with
            // one day, so a missing or unparsable value yields a 24-hour window.
            long auditTimeSpanSecs = 0;
            String auditTimeSpanStr = instructions.get(parameters[1]);
            if ( auditTimeSpanStr != null ) {
                try {
                    auditTimeSpanSecs = Long.parseLong(auditTimeSpanStr);
                } catch( Exception x ) {
                    Log.w( TAG, "start unable to parse timespan: " + auditTimeSpanStr);
                }
            }
            // May be null; it is passed unchanged to dumpLogFile as the filter regex.
            String auditFilter = instructions.get(parameters[2]);

            error = writeLogToFile( auditFilter, auditTimeSpanSecs );

            // Only an accepted dump keeps the command open; its response is posted later by
            // postAuditLog or by endTimeout.
            if ( error == null ) {
                started = true;  // is started but may finish in an intent
            }
        } else {
            error = "Action " + action + " unknown";
        }

        if ( !started ) {
             // if not started mark completed , posting result, clearing params
            String result = "success";
            if ( error != null ) {
                result = "fail";
            }

            dateEnded = Manager.getDate(System.currentTimeMillis());

            // The admin state is posted as the text "true" or "false" because postResponse takes
            // string pairs.
            String activeAdmin = "false";
            if ( Manager.getInstance().isActiveAdmin()) {
                activeAdmin = "true";
            }

           // post timing info
           Commands.getInstance().postResponse( responseUrl,
                    commands[0],
                    action,
                    result,
                    error,
                    null,
                    null,
                    "dateStarted", dateStarted,
                    "dateEnded", dateEnded,
                   "activeAdmin", activeAdmin );

            // Cleared once the response is posted; the next start sets it again.
            responseUrl = null;
        }

        return started;
    }

    @Override
    public String parseIntent(Intent intent) {
        // Stays null for the size warnings and the exception broadcast. Only the dump-result
        // broadcast returns the command name, which is how the caller learns the command has
        // completed.
        String cmdCompleted = null;

        if (intent != null) {
            if ("mdm.intent.action.audit.log.critical.size".equals(intent.getAction())) {
                // Warnings are appended with a timestamp, so recentStatus grows over repeated
                // broadcasts until enable, disable, writeLogToFile or endTimeout reassign it.
                recentStatus += " ((AT " + Manager.getDate(System.currentTimeMillis()) + " The log file has reached its critical size.))";
                Log.i(TAG, "The log file has reached its critical size." );
            } else if ("mdm.intent.action.audit.log.full.size".equals(intent.getAction())) {
                recentStatus += " ((AT " + Manager.getDate(System.currentTimeMillis()) + " The log file is full and data will start to be overwritten.))";
                Log.i(TAG, "The log file is full and data will start to be overwritten.");
            } else if ("mdm.intent.action.audit.log.maximum.size".equals(intent.getAction())) {
                recentStatus += " ((AT " + Manager.getDate(System.currentTimeMillis()) + " The log file has reached its maximum size.))";
                Log.i(TAG, "The log file has reached its maximum size.");
            } else if ("mdm.intent.action.dump.audit.log.result".equals(intent.getAction())) {
                dateEnded = Manager.getDate(System.currentTimeMillis());
                recentStatus += " ((AT " + Manager.getDate(System.currentTimeMillis()) + " Audit log dumped to file and posting to response url";
                Log.i( TAG, recentStatus );

                // Uploads through the responseUrl saved by start, so start must have run first.
                postAuditLog();

                cmdCompleted = commands[0];
            } else if ("mdm.intent.action.audit.log.exception".equals(intent.getAction())) {
                Log.w(TAG, "Exception log process.");
            }
        }
        return cmdCompleted;
    }

    @Override
    public void endTimeout() {
        // Posts a fail with error "timeout" to the URL saved by start, then clears that URL. Files
        // already queued in filesBeingWritten are left in the queue.
        dateEnded = Manager.getDate(System.currentTimeMillis());
        recentStatus = "timeout for action " + action;

        String activeAdmin = "false";
        if ( Manager.getInstance().isActiveAdmin()) {
            activeAdmin = "true";
        }

        Commands.getInstance().postResponse(responseUrl,
                commands[0],
                action,
                "fail",
                "timeout",
                null,
                null,
                "dateStarted", dateStarted,
                "dateEnded", dateEnded,
                "activeAdmin", activeAdmin);

        responseUrl = null;
    }

    @Override
    public JSONObject getStatusDescription() {
        // Every branch assigns a new object, so the result is null only when building the JSON
        // throws. Checks run in order: container, admin, declared permission, and only then the
        // service itself.
        JSONObject json = null;
        try {
            if (Manager.getInstance().isInKnoxContainer()) {
                json = new JSONObject();
                json.put("enabled", "false");
                json.put("error", "Cannot enable audit log in Knox Container");
            } else if ( !Manager.getInstance().isActiveAdmin()) {
                json = new JSONObject();
                json.put("enabled", "false");
                json.put("status", "Audit log not enabled since Admin not activated");
            } else if ( !DeviceManager.getInstance().isPermissionRequested("android.permission.sec.MDM_AUDIT_LOG")) {
                    json = new JSONObject();
                    json.put("enabled", "false");
                    json.put("error", "Cannot enable audit log, missing android.permission.sec.MDM_AUDIT_LOG");
            } else {
            try {

                AuditLog auditLogService = AuditLog.getInstance(Manager.getInstance().getMainActivity());
                if (auditLogService.isAuditLogEnabled()) {
                    json = new JSONObject();
                    json.put("enabled", "true");
                    // Sizes come back from the service as ints and are stored as strings.
                    json.put("auditLogCurrentSize", Integer.toString(auditLogService.getCurrentLogFileSize()));
                    json.put("auditLogMaximumSize", Integer.toString(auditLogService.getMaximumLogSize()));
                } else {
                    json = new JSONObject();
                    json.put("enabled", "false");
                }

            } catch ( SecurityException s ) {
                // A SecurityException whose text names the audit-log permission, even though the
                // permission is declared, is reported as the license not yet being activated. Any
                // other security error is only logged and reported as disabled.
                if ( s.toString().indexOf("android.permission.sec.MDM_AUDIT_LOG") >= 0 ) {
                    json = new JSONObject();
                    json.put("enabled", "false");
                    json.put("status", "Audit log can't be enabled until ELM SDK license is activated");
                } else {
                    json = new JSONObject();
                    json.put("enabled", "false");
                    Log.w(TAG, "getStatusDescription ", s);
                }
            } catch (Exception x ) {
                json = new JSONObject();
                json.put("enabled", "false");
                Log.i(TAG, "getStatusDescription error, ", x );
            }
            }
        } catch (Exception jsonError ) {
            Log.i(TAG, "getStatusDescription error, ", jsonError );
        }
        return json;
    }

    /**
     * Returns null when the log was already enabled or was enabled now; otherwise it returns the
     * error text, which is also stored in recentStatus. dateEnabled changes only when this call
     * switches the log on.
     */
    public String enable() {
        String error = null;

        try {
            AuditLog mAuditLogService =
                    AuditLog.getInstance(Manager.getInstance().getMainActivity());

            if (!mAuditLogService.isAuditLogEnabled()) {
                enabled = false;
                // Relaxes the calling thread's StrictMode policy on API 9 and later, where
                // StrictMode exists, so the service call may do disk or network work on this
                // thread.
                if (android.os.Build.VERSION.SDK_INT > 8) {
                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                            .permitAll().build();
                    StrictMode.setThreadPolicy(policy);
                }

                AuditLog auditLogService =
                        AuditLog.getInstance(Manager.getInstance().getMainActivity());
                if ( auditLogService.enableAuditLog()) {
                    recentStatus = "Audit log enabled at " + Manager.getDate( System.currentTimeMillis());
                    enabled = true;
                    dateEnabled = Manager.getDate(System.currentTimeMillis());
                } else {
                    recentStatus = "Audit log not enabled, error at " + Manager.getDate( System.currentTimeMillis());
                    error = recentStatus;
                }
            } else {
                // Already on: enabled is synced, but recentStatus and dateEnabled keep their
                // earlier values.
                enabled = true;
            }
        } catch ( Exception x ) {
            enabled = false;
            recentStatus = "Unable to enable audit log: " + x.toString() + " at " + Manager.getDate( System.currentTimeMillis());
            error = recentStatus;
        }

        return error;
    }

    /**
     * Mirrors enable. Returns null when the log is already off or was turned off now, otherwise
     * the error text. It catches Throwable, and in that case leaves enabled unchanged.
     */
    public String disable() {
        String error = null;

        try {
            AuditLog mAuditLogService = AuditLog.getInstance
                    (Manager.getInstance().getMainActivity());

            if (mAuditLogService.isAuditLogEnabled()) {
                enabled = true;
                if (android.os.Build.VERSION.SDK_INT > 8) {
                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                            .permitAll().build();
                    StrictMode.setThreadPolicy(policy);
                }

                AuditLog auditLogService =
                        AuditLog.getInstance(Manager.getInstance().getMainActivity());
                if ( auditLogService.disableAuditLog()) {
                    enabled = false;
                    recentStatus = "Audit log disabled at " + Manager.getDate( System.currentTimeMillis());
                } else {
                    recentStatus = "Audit log not disabled, error at " + Manager.getDate( System.currentTimeMillis());
                    error = recentStatus;
                }
            } else {
                enabled = false;
            }
        } catch ( Throwable t ) {
            recentStatus = "Unable to disable audit log: " + t.toString() + " at " + Manager.getDate( System.currentTimeMillis());
            error = recentStatus;
        }

        return error;
    }

    public String getLogfilePrefix() {
        return logfilePrefix;
    }

    /**
     * Applies to every handler instance and only to files created after the call.
     */
    public void setLogfilePrefix( String setLogfilePrefix ) {
        logfilePrefix = setLogfilePrefix;
    }

    /**
     * Asks the service to dump entries from timespanSecs ago up to one second ahead that match
     * filterRegex into a new gzip file. It returns null when the service accepted the dump,
     * otherwise error text. The dump finishes asynchronously, so the file is only queued here and
     * uploaded after the result broadcast.
     */
    public String writeLogToFile(String filterRegex, long timespanSecs) {
        String error = null;

        File logFile = null;

        AuditLog mAuditLogService = AuditLog.getInstance( Manager.getInstance().getMainActivity());
        if ( mAuditLogService.isAuditLogEnabled()) {
            // get log, write files
            // time span  seconds
            if ( timespanSecs < 60 || timespanSecs > 60*60*24*7 ) {
                // Clamping: 30 becomes 86400, 3600 stays 3600, 604800 (one week) stays, and 604801
                // becomes 86400.
                timespanSecs = 60*60*24;
            }
            // Example: a span of 3600 gives begin = now − 3,600,000 ms.
            long dateBegin = System.currentTimeMillis() - timespanSecs*1000L;
            // The end is one second past now, so entries logged just before the call are included;
            // the same value names the file.
            long dateFinal = System.currentTimeMillis() + 1000L;

            logFile = new File(LogCapture.getInstance().getLogDirectory(), getLogfilePrefix()  + dateFinal + ".gz");
            Log.i(TAG,  "Writing Audit Log to file " + logFile.getAbsolutePath() + " including filter " + filterRegex + " and timespan " + timespanSecs + " secs" );
            // Removes any file left with the same name; MODE_TRUNCATE below also empties it if it
            // is recreated in between.
            if ( logFile.exists()) {
                logFile.delete();
            }
            ParcelFileDescriptor outputFile = null;
            try {
                // read/write access, create the file if necessary and truncate it
                outputFile = ParcelFileDescriptor.open( logFile,
                        ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE );
                 // A true result only means the dump was started; completion arrives as the
                 // dump-result intent handled in parseIntent.
                 if (mAuditLogService.dumpLogFile(dateBegin, dateFinal, filterRegex, outputFile)) {
                     // add to list of files waiting. and now wait for intent
                     filesBeingWritten.add( logFile );
                     recentStatus = "Audit log dumping span of " + timespanSecs + " to file " + logFile;
                     Log.i(TAG, "Dump initiated");
                     error = null;
                 } else {
                     error = "Unable to initiate dump to " + outputFile;
                 }
            } catch ( FileNotFoundException e) {
                error = "Audit log dumping span of " + timespanSecs + " to file " + logFile + " EXCEPTION: " + e.toString();
                Log.w(TAG, "FileNotFoundException: ", e );
            } catch ( SecurityException e ) {
                error = "Audit log dumping span of " + timespanSecs + " to file " + logFile + " EXCEPTION: " + e.toString();
                Log.w( TAG, "SecurityException: ", e );
            } catch ( Throwable t ) {
                error = "Audit log dumping span of " + timespanSecs + " to file " + logFile + " EXCEPTION: " + t.toString();
                Log.w( TAG, "Throwable: ", t );
            } finally {
                // The service writes through its own copy of the descriptor.
                try { if ( outputFile != null ) outputFile.close(); } catch ( Exception ignore ) {}
            }
        } else {
            error = "Audit log dumping span of " + timespanSecs + " to file " + logFile + " Failed, Audit Log NOT enabled";
            Log.w(TAG, "Cannot send audit log, not enabled" );
        }

        return error;
    }
    //- PROTECTED

    // singleton constructor
    protected AuditLogCmdHandler() {}
    public static AuditLogCmdHandler getInstance() {
        return instance;
    }
    /**
     * Eagerly created single instance returned by getInstance; the constructor is protected.
     */
    protected static AuditLogCmdHandler instance = new AuditLogCmdHandler();

    /**
     * The CommandConfig arrays are indexed by position: commands[0] is the command name.
     * commandValues[0], [1] and [2] select enable, disable and dump in start.
     */
    protected String[] commands = CommandConfig.MSSO_SMC_CMDS_AUDIT;
    protected String[] commandValues = CommandConfig.MSSO_SMC_CMDS_AUDIT_VALUES;
    /**
     * parameters[0], [1] and [2] are read in start as the response URL, the time span in seconds
     * and the filter regex.
     */
    protected String[] parameters = CommandConfig.MSSO_SMC_CMDS_AUDIT_PARAMS;
    protected String[] commandDependencies = new String[0];
    /**
     * Class names this handler needs on the platform, reported through getClassDependencies.
     */
    protected String[] classes = new String[]{"com.sec.enterprise.knox.auditlog.AuditLog"};
    /**
     * Broadcast actions this handler registers for; parseIntent branches on each of these five.
     */
    protected static final String[] intents = new String[] {
            "mdm.intent.action.audit.log.critical.size",
            "mdm.intent.action.audit.log.full.size",
            "mdm.intent.action.audit.log.maximum.size",
            "mdm.intent.action.dump.audit.log.result",
            "mdm.intent.action.audit.log.exception"
    };
    protected String action = null;
    protected String responseUrl = null;
    /**
     * Last state seen by enable or disable; it is not refreshed from the service elsewhere.
     */
    protected boolean enabled = false;
    protected String dateEnabled = "<never>";
    protected String dateStarted = "<never>";
    protected String dateEnded = "<never>";
    /**
     * Human-readable progress text, replaced or appended to by most operations.
     */
    protected String recentStatus = "Audit log not enabled";

    // returns true if function available
    protected boolean auditLogCouldBeEnabled() {
        boolean returnValue = false;
        if ( Manager.getInstance().isInKnoxContainer()) {
            returnValue = false;
        } else if ( !Manager.getInstance().isActiveAdmin()) {
            returnValue = false;
        } else if ( !DeviceManager.getInstance().isPermissionRequested("android.permission.sec.MDM_AUDIT_LOG")) {
            returnValue = false;
        } else {
            try {
                AuditLog auditLogService = AuditLog.getInstance(Manager.getInstance().getMainActivity());
                if (auditLogService.isAuditLogEnabled()) {
                    returnValue = true;
                } else {
                    returnValue = true;
                }
            } catch (Exception x) {
                returnValue = false;
            }
        }
        return returnValue;
    }

    // returns true if function not available due to the entlic not being activated
    protected boolean auditLogCantBeEnabledEntLicNotActivated() {
        boolean returnValue = false;
        if ( Manager.getInstance().isInKnoxContainer()) {
            returnValue = false;
        } else if ( !Manager.getInstance().isActiveAdmin()) {
            returnValue = false;
        } else if ( !DeviceManager.getInstance().isPermissionRequested("android.permission.sec.MDM_AUDIT_LOG")) {
            returnValue = false;
        } else {
            try {
                AuditLog auditLogService = AuditLog.getInstance( Manager.getInstance().getMainActivity());
                if ( auditLogService.isAuditLogEnabled()) {
                    returnValue = false;
                } else {
                    returnValue = false;
                }
            } catch ( SecurityException s ) {
                if ( s.toString().indexOf("android.permission.sec.MDM_AUDIT_LOG") >= 0 ) {
                    returnValue = true;
                }
            } catch ( Exception x ) {
                returnValue = false;
            }
        }
        return returnValue;
    }

    /**
     * Empties filesBeingWritten in order. Each readable file is read whole into memory, handed to
     * KnoxApp.processKnoxApp with gzip headers and the command name, then deleted. The first
     * exception stops the loop, posts a fail response and leaves any later files in the queue.
     */
    protected void postAuditLog() {
        File logFile = null;
        FileInputStream fis = null;
        recentStatus = "Posting log file";
        dateEnded = Manager.getDate(System.currentTimeMillis());
        try {
            while ( filesBeingWritten.size() > 0 ) {
                logFile = filesBeingWritten.remove( 0 );

                if ( logFile != null ) {
                    Log.i( TAG, "postAuditLog checking " + logFile );
                    if ( logFile.canRead()) {
                        // The URL is used only in the status text. Its constructor throws
                        // MalformedURLException for a null or malformed responseUrl, which aborts
                        // posting through the catch below.
                        URL url = new URL( responseUrl );
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        fis = new FileInputStream(logFile);
                        // The buffer is sized to the file length. For an empty file the buffer has
                        // length 0, read returns 0, the loop is skipped and an empty body is
                        // posted.
                        byte[] bytes = new byte[(int) logFile.length()];
                        int numRead = fis.read(bytes);
                        while (numRead > 0) {
                            bos.write(bytes, 0, numRead);
                            numRead = fis.read(bytes);
                        }
                        fis.close();

                        Log.w(TAG, "Posting audit log, size " + bos.size() + " file size " + logFile.length());

                        HashMap<String, String> requestProperties = new HashMap<String, String>();
                        // The headers mark the body as gzip-encoded text, matching the .gz name
                        // given in writeLogToFile, and carry the command name for the receiver.
                        requestProperties.put("Content-Type", "text/plain");
                        requestProperties.put("Content-Encoding", "gzip");
                        requestProperties.put("msso-smc-cmd", commands[0]);

                        KnoxApp.getInstance().processKnoxApp(responseUrl, bos, requestProperties);
                        // Deleted only after processKnoxApp returns without throwing.
                        logFile.delete();

                        recentStatus = "Posting audit log " + logFile + " to " + url;
                    }
                }
            }
        } catch ( Exception noPost ) {
            recentStatus = "Unable to post audit log " + logFile + ": " + noPost;
            Log.w(TAG, "postAuditLog EXCEPTION ", noPost );
            Commands.getInstance().postResponse(responseUrl, commands[0], action, "fail", recentStatus, null, null, "dateStarted", dateStarted, "dateEnded", dateEnded);
        } finally {
            try {
                if ( fis != null ) {
                    fis.close();
                }
            } catch(Exception ignore) {
            }
            // Deletes the file taken last, including one whose upload failed, so a failed file is
            // not retried.
            try {
                if ( logFile != null ) {
                    logFile.delete();
                }
            } catch(Exception ignore) {
            }
        }
    }
}
