/*
 * Answers package-integrity commands by listing installed applications, or by digesting each
 * application's code file and shared libraries, and posting the outcome as a JSON response. A
 * separate command writes a baseline SQL script, plus a JPEG icon per application, to external
 * storage. start reads the request, stores its settings in static fields and launches one of two
 * AsyncTask jobs. Each job reads those fields when it runs, builds its output through
 * getPackageJson and getSum, then calls postResponse and setComplete on Commands. getSum returns a
 * two-element array of hex digest and byte count, with placeholder text when a file can't be read,
 * and endTimeout posts a timeout failure and clears the pending response URL.
 */
package com.dalretec.msso.smc;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handle requests for package integrity information.
 *
 */
public class PkgIntegrityCmdHandler implements ICmdHandler {
    //- PROTECTED

    // defaults for commands that this handler supports, dependencies, intents, etc
    protected  String[] commands = CommandConfig.MSSO_SMC_CMDS_PKGINT;
    protected String[] commandValues = CommandConfig.MSSO_SMC_CMDS_PKGINT_VALUES;
    /**
     * Read by position in start: index 0 is the response URL, 1 the package list for scanPkgs, 2
     * the Base64 salt and 3 the digest algorithm.
     */
    protected String[] parameters = CommandConfig.MSSO_SMC_CMDS_PKGINT_PARAMS;
    protected String[] commandDependencies = new String[] {  };
    /**
     * Fully qualified class names handed out by getClassDependencies; nothing here loads them.
     */
    protected String[] classes = new String[] { "android.content.pm.ActivityInfo", "android.content.pm.PackageInfo", "android.content.pm.PackageManager", "android.content.pm.ServiceInfo", "android.content.pm.Signature" };
    protected String[] intents = new String[] {  };

    // singleton instance
    protected static PkgIntegrityCmdHandler instance = new PkgIntegrityCmdHandler();

    /**
     * Return the singleton instance.
     *
     * @return the single instance of the PkgIntegrityCmdHandler class.
     */
    public static PkgIntegrityCmdHandler getInstance() {
        // The instance is created when the class initializes, so every call returns the same
        // object; the scan state itself lives in static fields and would be shared by any instance
        // anyway.
        return instance;
    }

    /**
     * Protected constructor to force getInstance().
     *
     * @see #getInstance()
     */
    protected PkgIntegrityCmdHandler() {
    }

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
        // Returns 40000 (1000*40) as the default timeout; endTimeout is the hook that reports the
        // expiry.
        return 1000*40;
    }

    @Override
    public boolean start(String cmd, HashMap<String, String> instructions) {
        boolean started = false;
        // Starts non-null so that any path which neither recognizes the action nor clears this
        // value ends in the failure post below.
        String errorInitiatingScan = "Unknown request";
        try {
            // responseUrl and action are stored before anything else can fail, so the failure post
            // can still address the request; if instructions itself is null, this get throws and
            // both fields keep the previous request's values.
            responseUrl = instructions.get(parameters[0]);
            action = instructions.get(commands[0]);
            // Set for every request, rejected ones included, so that even the failure post carries
            // a start date.
            dateStarted = Manager.getDate(System.currentTimeMillis());

            // The three actions share the salt and algorithm setup: list sets scanFull false with
            // no package filter, scan sets scanFull true with no filter, and scanPkgs sets
            // scanFull true and filters by parameters[1].
            if ("list".equals(action) ||
                "scan".equals(action) ||
                "scanPkgs".equals(action)) {
                // save instructions
                if ("list".equals(action)) {
                    scanFull = false;
                    scanPackages = null;
                    Log.d(TAG, "start LIST: Listing all packages");
                }
                else if ("scan".equals(action)) {
                    scanFull = true;
                    scanPackages = null;
                    Log.d(TAG, "start SCAN: Scanning all packages");
                }
                else if ("scanPkgs".equals(action)) {
                    scanFull = true;
                    scanPackages = instructions.get(parameters[1]);
                    Log.d(TAG, "start SCAN_PACKAGES: Scanning specified packages: " + scanPackages);
                }

                String saltStr = instructions.get(parameters[2]);
                // Each request brings its own salt: one without a salt is unsalted.
                salt = null;
                if (saltStr != null) {
                    try {
                        // If decoding throws, salt stays null and the scan goes on unsalted
                        // instead of failing the request.
                        salt = Base64.decode(saltStr, Base64.DEFAULT);
                    }
                    catch (Exception noDecode) {
                        Log.w(TAG, "start, unable to Base64 decode salt from " + saltStr + ": " + noDecode);
                    }
                }

                algorithm = instructions.get(parameters[3]);
                // Only the exact spellings MD5, SHA-1 and SHA-256 are kept; null or anything else,
                // such as sha-256, becomes SHA-1, so start overwrites the field's initial MD5
                // before every list or scan it launches.
                if (!"MD5".equals(algorithm)
                    && !"SHA-1".equals(algorithm)
                    && !"SHA-256".equals(algorithm)) {
                    Log.w(TAG, "start, setting algorithm to default SHA-1 (value specified: " + algorithm);
                    algorithm = "SHA-1";
                }

                // start the scan
                executePackageScan();
                // AsyncTask.execute returns as soon as the task is queued, so started means
                // launched, not finished; the task posts its own outcome later.
                started = true;
                errorInitiatingScan = null;
            }
            else if ("scanBaselineDbase".equals(action)) {
                // start the scan
                executeBaselineScanCreateDatabaseFile();
                started = true;
                errorInitiatingScan = null;
            }
            else {
                errorInitiatingScan = "Unknown request: " + action;
            }
        }
        catch (Exception x) {
            Log.i(TAG, "start Exception: ", x);
            errorInitiatingScan = "Exception parsing request: " + x;
        }

        // if there was any error initiating the scan, then post an async fail
        if (errorInitiatingScan != null) {
            // Posted synchronously on the calling thread with no results object, and start returns
            // false; a launched task never reaches this post.
            Commands.getInstance().postResponse(responseUrl, commands[0], action, "fail", errorInitiatingScan, null, null, "apiVersion", Manager.getApiVersionString(), "dateStarted", dateStarted);
            return false;
        }

        return started;
    }

    @Override
    public String parseIntent(Intent intent) {
        return null;
    }

    @Override
    public void endTimeout() {
        // dateEnded here is whatever the last finished scan left, or <never> if none has finished
        // yet. Clearing responseUrl marks no request as pending; a task still running reads the
        // cleared field when it posts.
        Commands.getInstance().postResponse(responseUrl, commands[0], action, "fail", "timeout", null, null, "dateStarted", dateStarted, "dateEnded", dateEnded);
        responseUrl = null;
    }

    @Override
    public JSONObject getStatusDescription() {
        return null;
    }

    protected static String TAG = "SMC PkgInt";

    /**
     * Request state written by start and read by the background tasks only when they run; because
     * it is static, a later start replaces it for any task still in progress.
     */
    protected static String action = null;
    protected static String responseUrl = null; // if null, then there is no pending request
    protected static String dateStarted = "<never>";
    protected static String dateEnded = "<never>";

    /**
     * False means the scan only lists package names, with no digests, salt or algorithm in the
     * result.
     */
    protected static boolean scanFull = false;
    protected static String scanPackages = null; // null means to include all packages if scanFull == true
    protected static String algorithm = "MD5";
    protected static byte[] salt = null;

    /**
     * Conduct a package scan in the background.
     */
    protected void executePackageScan() {
        new AsyncTask<Void,Void,Void> () {


            /**
             * Execute the package scan: list the installed packages and, for a full scan,
             * checksum each of them.
             */
            @Override
            protected  Void doInBackground(Void... params) {
                // Prepares a Looper for the worker thread only when it has none, since
                // Looper.prepare throws if called twice on one thread.
                if (Looper.myLooper() == null) {
                    Looper.prepare();
                }
                Log.i(TAG, "package scan started at " + dateStarted);

                // Filled step by step; on an exception whatever it holds so far is still posted.
                JSONObject result = new JSONObject();
                String error = null;
                try {
                    // put in the original request parameters
                    if (!scanFull) {
                        result.put("request", "list");
                    }
                    else {
                        if (scanPackages != null) {
                            result.put("request", "scanPkgs");
                            result.put("packages", scanPackages);
                        }
                        else {
                            result.put("request", "scan");
                        }
                        if (salt != null) {
                            // Encoded with NO_WRAP so the echoed salt has no line breaks; the
                            // decode in start accepts the DEFAULT form.
                            result.put("salt", Base64.encodeToString(salt, Base64.NO_WRAP));
                        }
                        result.put("alg", algorithm);
                    }

                    // gather info about "this" package; on failure record the error
                    JSONObject resultThisPackage = new JSONObject();
                    try {
                        // Errors here are caught locally and recorded under this package's own
                        // error key, so the installed-package list below is still gathered.
                        final PackageManager pkgMgr = Manager.getInstance().getMainActivity().getPackageManager();
                        final String packageName = Manager.getInstance().getMainActivity().getPackageName();
                        resultThisPackage.put("packageName", packageName);

                        final JSONArray resultSignature = new JSONArray();
                        // Get the signatures from "this" package
                        PackageInfo pkgInfo = pkgMgr.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                        Signature[] sigs = pkgInfo.signatures;
                        for (Signature sig : sigs) {
                            // Each entry is the int hashCode of a Signature, not its bytes or a
                            // digest of them.
                            resultSignature.put(sig.hashCode());
                        }
                        resultThisPackage.put("signatures", resultSignature);


                        // get dir for private access
                        Context context = Manager.getInstance().getMainActivity();
                        // getDir creates the directory when it is missing; the File objects
                        // themselves, not path strings, go into the JSON.
                        File dirPrivate = context.getDir("hi", Context.MODE_PRIVATE);
                        resultThisPackage.put("dirPrivate", dirPrivate);

                        File dirFiles = context.getFilesDir();
                        resultThisPackage.put("dirFiles", dirFiles);
                    }
                    catch (Exception noThis) {
                        resultThisPackage.put("error", noThis.toString());
                        Log.w(TAG, "package scan EXCEPTION getting this package info: ", noThis);
                    }

                    // put in "this" package
                    result.put("this", resultThisPackage);


                    // gather the package list
                    final JSONArray resultPackages = new JSONArray();
                    // Fetched again because the earlier pkgMgr is scoped to the inner try block.
                    final PackageManager pkgMgr = Manager.getInstance().getMainActivity().getPackageManager();
                    // GET_SHARED_LIBRARY_FILES fills sharedLibraryFiles, which getPackageJson
                    // digests during a full scan.
                    final List<ApplicationInfo> appList = pkgMgr.getInstalledApplications(PackageManager.GET_META_DATA | PackageManager.GET_SHARED_LIBRARY_FILES);

                    for (ApplicationInfo appInfo : appList) {
                        // limit scan to the specified packages
                        String packageName = appInfo.packageName + "";
                        // Membership is a substring test on the raw scanPackages text, so with
                        // com.a.mail,com.b.maps a package named com.a also matches, and any
                        // separator works.
                        if (scanPackages == null || scanPackages.indexOf(packageName) >= 0) {
                            JSONObject resultPackage = null;
                            if (scanFull) {
                                // PackageInfo is passed as null so getPackageJson looks it up
                                // itself with its wider flag set.
                                resultPackage = getPackageJson(packageName, appInfo, null, algorithm, salt);
                            }
                            else {
                                resultPackage = new JSONObject();
                                resultPackage.put("packageName", packageName + "");
                            }
                            resultPackages.put(resultPackage);
                        }
                    }
                    // For scanPkgs this replaces the requested-package string stored under the
                    // same key earlier; it survives only if an exception comes first.
                    result.put("packages", resultPackages);
                }
                catch (Exception x) {
                    // On an exception, whatever was put into result so far is still posted below,
                    // with status "fail" and the exception as the error.
                    Log.w(TAG, "package scan EXCEPTION gathering results: ", x);
                    error = "Problem gathering packages: " + x;
                }

                // post the results
                dateEnded = Manager.getDate(System.currentTimeMillis());
                // Posted exactly once per task, with success only when no exception reached the
                // outer catch; setComplete follows on both outcomes.
                Commands.getInstance().postResponse(responseUrl, commands[0], action, error == null ? "success" : "fail", error, "results", result, "dateStarted", dateStarted, "dateEnded", dateEnded);
                Commands.getInstance().setComplete(commands[0]);
                Log.i(TAG, "package scan ended at " + dateEnded);
                return null;
            }
        }.execute();
    }



    /**
     * Digests one file with the given algorithm, feeding the salt in first when present, and
     * returns the upper-case hex digest and the byte count as a decimal string. An unknown
     * algorithm or unreadable file throws inside the try and leaves both placeholder strings in
     * place.
     */
    static public  String [] getSum(String fname, String algorithm, byte[] salt) {
        String [] results = new String[2];
        results[0] = "sum unknown";
        results[1] = "size unknown";

        FileInputStream fis = null;
        try {
            MessageDigest m = MessageDigest.getInstance(algorithm);
            if (salt != null) {
                m.update(salt);
            }
            fis = new FileInputStream(fname);
            // Reads in 10000-byte chunks: a 25000-byte file is read as 10000, 10000 and 5000
            // bytes, giving total 25000.
            byte[] bytes = new byte[10000];
            long total = 0;
            // read returns -1 at end of file, which ends the loop; an empty file yields size 0 and
            // the digest of the salt alone, or of no input.
            for (int numRead = fis.read(bytes); numRead > 0; numRead = fis.read(bytes)) {
                m.update(bytes, 0, numRead);
                total += numRead;
            }
            byte[] digest = m.digest();
            BigInteger i = new BigInteger(1,digest);
            // The digest is read as a non-negative BigInteger (signum 1) and printed in upper-case
            // hex, zero-padded to two digits per digest byte (32 for MD5, 40 for SHA-1, 64 for
            // SHA-256), even when the digest starts with zero bytes.
            results[0] = String.format("%1$0" + (digest.length * 2) + "X",i);
            results[1] = Long.toString(total);
        }
        catch (Exception x) {
            Log.w(TAG,"getSum(" + algorithm + ") for file " + fname +" Unable to open, returning null");
        }
        finally {
            // When opening failed, fis is null and the exception from close is swallowed here.
            try {fis.close();} catch (Exception unableToClose) {}
        }

        return results;
    }

    /**
     * Describes one package from whichever of name, ApplicationInfo and PackageInfo the caller
     * supplies, deriving the missing ones first. Any exception ends the method early and returns
     * the object as filled so far, which may be empty.
     */
    static public JSONObject getPackageJson(String packageName, ApplicationInfo appInfo, PackageInfo pkgInfo, String algorithm, byte[] salt) {
        JSONObject returnPackage = new JSONObject();

        try {
            // we may get only one item in the params but want to send back as much info as possible, so jam the rest in
            {
                // Given only appInfo, the first pass takes the name and fetches pkgInfo, and the
                // loop stops. Given only pkgInfo, pass one takes appInfo and pass two the name.
                // The cap of 10 ends the loop when a piece can't be derived, such as all three
                // being null.
                for (int i = 0; (packageName == null || appInfo == null || pkgInfo == null) && i < 10; i++) {
                    if (appInfo != null && packageName == null) {
                        packageName = appInfo.packageName;
                    }
                    if (packageName != null && pkgInfo == null) {
                        final PackageManager pkgMgr = Manager.getInstance().getMainActivity().getPackageManager();
                        // getPackageInfo throws NameNotFoundException for an unknown name, which
                        // skips straight to the outer catch before anything is put.
                        pkgInfo = pkgMgr.getPackageInfo(packageName, 0
                                | PackageManager.GET_ACTIVITIES
                                | PackageManager.GET_RECEIVERS
                                | PackageManager.GET_SERVICES
                                | PackageManager.GET_PROVIDERS
                                | PackageManager.GET_INSTRUMENTATION
                                | PackageManager.GET_SIGNATURES
                                | PackageManager.GET_GIDS
                                | PackageManager.GET_PERMISSIONS
                                | PackageManager.GET_UNINSTALLED_PACKAGES
                                | PackageManager.GET_CONFIGURATIONS
                        );
                    }
                    if (pkgInfo != null && appInfo == null) {
                        appInfo = pkgInfo.applicationInfo;
                    }
                }
            }


            // A name that could not be derived is stored as the text null.
            returnPackage.put("packageName", packageName + "");
            if (appInfo != null) {
                returnPackage.put("uid", appInfo.uid);
                returnPackage.put("file", appInfo.sourceDir);
                // Both values come from getSum, so an unreadable sourceDir gives the placeholder
                // texts rather than an error.
                String [] results = getSum(appInfo.sourceDir, algorithm, salt);
                returnPackage.put("sum", results[0]);
                returnPackage.put("size", results[1]);
                String[] items = appInfo.sharedLibraryFiles;
                if (items != null) {
                    JSONArray resultSharedLibs = new JSONArray();
                    for (String item : items) {
                        JSONObject resultSharedLib = new JSONObject();
                        resultSharedLib.put("file", item);
                        results = getSum(item, algorithm, salt);
                        resultSharedLib.put("sum", results[0]);
                        resultSharedLib.put("size", results[1]);
                        resultSharedLibs.put(resultSharedLib);
                    }
                    returnPackage.put("sharedLibraries", resultSharedLibs);
                }
            }
            if (pkgInfo != null) {
                if (pkgInfo.sharedUserId != null) {
                    returnPackage.put("sharedUserId", pkgInfo.sharedUserId);
                }
                if (pkgInfo.activities != null) {
                    // Activity and receiver counts are stored as numbers, while service and
                    // provider counts below are stored as strings, so readers see mixed types.
                    returnPackage.put("activity count", pkgInfo.activities.length);
                }
                if (pkgInfo.receivers != null) {
                    returnPackage.put("receiver count", pkgInfo.receivers.length);
                }
                if (pkgInfo.services != null) {
                    returnPackage.put("service count", pkgInfo.services.length + "");
                }
                if (pkgInfo.providers != null) {
                    returnPackage.put("provider count", pkgInfo.providers.length + "");
                }
                if (pkgInfo.signatures != null) {
                    JSONArray signatures = new JSONArray();
                    for (Signature signature : pkgInfo.signatures) {
                        // Same int hashCode form as the signatures recorded for this package in
                        // the scan.
                        signatures.put(signature.hashCode());
                    }
                    returnPackage.put("signatures", signatures);
                }
            }
        }
        catch (Exception noJson) {
            Log.w(TAG, "getPackageJson EXCEPTION: ", noJson);
        }

        return returnPackage;
    }


    /**
     * Conduct a baseline package scan in the background and write the results as a database script.
     */
    protected void executeBaselineScanCreateDatabaseFile() {
        new AsyncTask<Void,Void,Void> () {


            /**
             * Execute the baseline.
             */
            @Override
            protected  Void doInBackground(Void... params) {
                Log.i(TAG, "SCAN_BASELINE_DBASE baseline package scan started at " + dateStarted);
                if (Looper.myLooper() == null) {
                    Looper.prepare();
                }

                String error = null;
                int numApplications = 0;
                int numPackages = 0;
                // Used as a set: keying by path means a library listed by many applications gets
                // one row at the end.
                HashMap<String, String> allSharedLibraries = new HashMap<>(); // key=shared_library_package_name value=shared_library_package_name

                BufferedWriter dbaseWriter = null;
                try {
                    // create the output file
                    final File dbaseFile = new File(getScanDirectory(), "baseline_mag_smc_packages.sql");
                    dbaseWriter = new BufferedWriter(new FileWriter(dbaseFile));

                    // put the header in
                    dbaseWriter.write(databaseScriptStart);
                    dbaseWriter.newLine();

                    final PackageManager pkgMgr = Manager.getInstance().getMainActivity().getPackageManager();
                    final List<ApplicationInfo> appList = pkgMgr.getInstalledApplications(PackageManager.GET_META_DATA | PackageManager.GET_SHARED_LIBRARY_FILES);

                    // For each application...
                    for (ApplicationInfo appInfo : appList) {
                        numApplications++;

                        //package_name varchar(128) NOT NULL,
                        String package_name = appInfo.packageName;

                        // label varchar(128)
                        String label = "";
                        try {
                            // A missing or failing label leaves the empty string, so one bad label
                            // doesn't stop the scan.
                            CharSequence labelSeq = pkgMgr.getApplicationLabel(appInfo);
                            if (labelSeq != null) {
                                label = labelSeq.toString();
                            }
                        }
                        catch (Exception noLabel) {
                            Log.i(TAG, "No label for " + package_name);
                        }

                        // get checksum information for this application
                        String [] results = getSum(appInfo.sourceDir, "SHA-1", null);

                        //sum_sha1 varchar(128) NOT NULL,
                        String sum_sha1 = results[0];


                        //file_size varchar(128)
                        String size = results[1];

                        // shared_libs varchar(128)
                        String shared_libs = "";
                        String[] items = appInfo.sharedLibraryFiles;

                        // if any, keep track of the shared libraries seen in the master set of shared libraries
                        if (items != null) {
                            // Joined with a trailing space, for example "a.jar b.jar ".
                            StringBuffer sb = new StringBuffer();
                            for (String item : items) {
                                allSharedLibraries.put(item, item);
                                sb.append(item);
                                sb.append(" ");
                            }
                            shared_libs = sb.toString();
                        }

                        // get package specifics
                        String version = ""; // version varchar(128)
                        String shared_userid = ""; // shared_userid varchar(128)
                        String last_updated = ""; // last_updated varchar(128)
                        String permissions = "";
                        String signatures = "";
                        // Throws NameNotFoundException if the package vanished after the listing;
                        // the outer catch then ends the whole baseline as fail, and close in
                        // finally flushes the rows already written.
                        PackageInfo pkgInfo = pkgMgr.getPackageInfo(appInfo.packageName, PackageManager.GET_ACTIVITIES | PackageManager.GET_RECEIVERS | PackageManager.GET_SERVICES | PackageManager.GET_PROVIDERS | PackageManager.GET_INSTRUMENTATION | PackageManager.GET_SIGNATURES | PackageManager.GET_GIDS | PackageManager.GET_PERMISSIONS | PackageManager.GET_CONFIGURATIONS);
                        if (pkgInfo != null) {
                            numPackages++;
                            // versionName and sharedUserId can be null; sqlEscape then writes them
                            // as the text null.
                            version = pkgInfo.versionName;
                            shared_userid = pkgInfo.sharedUserId;
                            last_updated = Long.toString(pkgInfo.lastUpdateTime);
                            StringBuffer sb = new StringBuffer();
                            if (pkgInfo.requestedPermissions != null) {
                                for (String perm : pkgInfo.requestedPermissions) {
                                    sb.append(perm);
                                    sb.append(", ");
                                }
                            }
                            permissions = sb.toString();

                            if (pkgInfo.signatures != null) {
                                sb = new StringBuffer();
                                for (Signature signature : pkgInfo.signatures) {
                                    sb.append(Integer.toString(signature.hashCode()));
                                    sb.append("; ");
                                }
                                signatures = sb.toString();
                            }
                        }

                        //icon_filename varchar(128)
                        String icon_filename = "";
                        // The file name joins package and digest, such as icon_com.example.app_
                        // plus the hex sum plus .jpg; if getSum failed, its placeholder text,
                        // space included, ends up in the name.
                        Drawable d = pkgMgr.getApplicationIcon(appInfo);
                        if (d != null) {
                            if (appInfo.packageName != null) {
                                icon_filename = "icon_" + appInfo.packageName;
                            }
                            else {
                                icon_filename = "icon_" + appInfo.toString();
                            }
                            icon_filename += "_" + sum_sha1 + ".jpg";
                            File iconFile = new File(getScanDirectory(), icon_filename);
                            // A failed write leaves the row with an empty icon_filename instead of
                            // naming a missing file.
                            if (!writeDrawable(d, Bitmap.CompressFormat.JPEG, iconFile)) {
                                icon_filename = "";
                            }
                        }

                        //category varchar(128),
                        //download_url varchar(256),
                        StringBuffer sb = new StringBuffer();
                        // Values are positional and must follow the column order of
                        // databaseScriptStart: eleven values, then empty strings for category and
                        // download_url, thirteen in all.
                        sb.append("INSERT INTO mag_smc_packages values (\"");
                        sb.append(sqlEscape(package_name));
                        sb.append("\", \"");
                        sb.append(sqlEscape(sum_sha1));
                        sb.append("\", \"");
                        sb.append(sqlEscape(label));
                        sb.append("\", \"");
                        sb.append(sqlEscape(version));
                        sb.append("\", \"");
                        sb.append(sqlEscape(icon_filename));
                        sb.append("\", \"");
                        sb.append(sqlEscape(shared_userid));
                        sb.append("\", \"");
                        sb.append(sqlEscape(permissions));
                        sb.append("\", \"");
                        sb.append(sqlEscape(size));
                        sb.append("\", \"");
                        sb.append(sqlEscape(last_updated));
                        sb.append("\", \"");
                        sb.append(sqlEscape(shared_libs));
                        sb.append("\", \"");
                        sb.append(sqlEscape(signatures));
                        sb.append("\", \"\", \"\");");

                        dbaseWriter.write(sb.toString());
                        dbaseWriter.newLine();
                    }


                    // add the shared libraries
                    for (String package_name : allSharedLibraries.keySet()) {
                        String label = package_name;
                        // Uses the last path segment as the label: /system/framework/x.jar gives
                        // x.jar, while /x.jar keeps its leading slash because posLast is 0.
                        int posLast = label.lastIndexOf("/");
                        if (posLast > 0) {
                            label = label.substring(posLast+1);
                        }
                        String [] results = getSum(package_name, "SHA-1", null);
                        String sum_sha1 = results[0];
                        String size = results[1];
                        StringBuffer sb = new StringBuffer();
                        // Names its four columns, so the rest take their table defaults.
                        sb.append("INSERT INTO mag_smc_packages (package_name, sum_sha1, label, file_size) values (\"");
                        sb.append(sqlEscape(package_name));
                        sb.append("\", \"");
                        sb.append(sqlEscape(sum_sha1));
                        sb.append("\", \"");
                        sb.append(sqlEscape(label));
                        sb.append("\", \"");
                        sb.append(sqlEscape(size));
                        sb.append("\");");
                        dbaseWriter.write(sb.toString());
                        dbaseWriter.newLine();
                    }
                }
                catch (Exception x) {
                    Log.w(TAG, "SCAN_BASELINE_DBASE EXCEPTION: ", x);
                    error = "Problem scanning files: " + x.toString();
                }
                finally {
                    try {dbaseWriter.close();} catch (Exception x) {Log.w(TAG, "SCAN_BASELINE_DBASE problem closing file: " + x);}
                }

                // post the results
                dateEnded = Manager.getDate(System.currentTimeMillis());
                // error is null on success. Otherwise it carries the exception text, and the
                // status is "fail".
                Commands.getInstance().postResponse(responseUrl, commands[0], action, error == null ? "success" : "fail", error, null, null, "dateStarted", dateStarted, "dateEnded", dateEnded, "applications", Integer.toString(numApplications), "packages", Integer.toString(numPackages));
                Commands.getInstance().setComplete(commands[0]);
                Log.i(TAG, "SCAN_BASELINE_DBASE baseline package scan ended at " + dateEnded);
                return null;
            }
        }.execute();
    }

    // escape a value for use inside a double-quoted string literal of the database script
    static private String sqlEscape(Object value) {
        // String.valueOf turns null into the text null, so null fields never break the statement.
        String s = String.valueOf(value);
        // Backslashes must be escaped before quotes: a"b\c becomes a\"b\\c, but the reverse order
        // would double the backslash added for the quote and leave the quote bare.
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * MySQL-style script; the primary key on package_name and sum_sha1 means two INSERTs with the
     * same pair fail when the script runs.
     */
    protected static String databaseScriptStart =
            "DROP TABLE IF EXISTS `mag_smc_packages`; \n" +
            "CREATE TABLE `mag_smc_packages` ( \n" +
            "  `package_name` varchar(128) NOT NULL, \n" +
            "  `sum_sha1` varchar(128) NOT NULL, \n" +
            "  `label` varchar(128) DEFAULT \"\", \n" +
            "  `version` varchar(128) DEFAULT \"\", \n" +
            "  `icon_filename` varchar(128) DEFAULT \"\", \n" +
            "  `shared_userid` varchar(128) DEFAULT \"\", \n" +
            "  `permissions` longtext DEFAULT \"\", \n" +
            "  `file_size` varchar(128) DEFAULT \"\", \n" +
            "  `last_updated` varchar(128) DEFAULT \"\", \n" +
            "  `shared_libs` varchar(128) DEFAULT \"\", \n" +
            "  `signatures` varchar(128) DEFAULT \"\", \n" +
            "  `category` varchar(128) DEFAULT \"\", \n" +
            "  `download_url` varchar(256) DEFAULT \"\", \n" +
            "  PRIMARY KEY (`package_name`,`sum_sha1`) \n" +
            ") ENGINE=InnoDB DEFAULT CHARSET=utf8; \n" +
            "\n";

    protected File scanDirectory = null;
    /**
     * Rebuilds the path under external storage on every call, once per icon and once for the
     * script. The result of mkdirs is ignored, so the path returns even if it was not created;
     * after an exception the field holds the partly built or earlier path.
     */
    public File getScanDirectory() {
        try {
            scanDirectory = new File(Environment.getExternalStorageDirectory(), "Android/data");
            scanDirectory = new File(scanDirectory, Manager.getInstance().getMainActivity().getPackageName());
            scanDirectory = new File(scanDirectory,"scan");
            scanDirectory.mkdirs();
        }
        catch (Exception x) {
            Log.w(TAG, "Unable to create scan directory " + scanDirectory + ": " + x);
        }
        return scanDirectory;
    }

    /**
     * Returns true once compress has been called without an exception, at quality 90; false when
     * no bitmap could be made or writing threw.
     */
    protected boolean writeDrawable(Drawable d, Bitmap.CompressFormat format, File f) {
        boolean written = false;
        FileOutputStream out = null;
        try {
            Bitmap b = drawableToBitmap(d);
            if (b != null) {
                out = new FileOutputStream(f);
                b.compress(format, 90, out);
                written = true;
            }
        }
        catch (Exception e) {
            Log.w(TAG,"writeDrawable Exception writing bitmap to file: ", e);
            written = false;
        }
        finally {
            try {
                if(out != null){
                    out.close();
                }
            }
            catch (Exception e) {
                Log.w(TAG,"writeDrawable Exception: ", e);
            }
        }
        return written;
    }



    /**
     * Returns a BitmapDrawable's own bitmap directly and draws any other drawable into a new
     * ARGB_8888 bitmap; a null drawable or drawing failure is caught and gives null.
     */
    static public Bitmap drawableToBitmap(Drawable drawable) {
        // Handle different types of Drawable.
        Bitmap b = null;

        try {
            if (drawable instanceof BitmapDrawable) {
                b = ((BitmapDrawable) drawable).getBitmap();
            }
            else {
                int width = drawable.getIntrinsicWidth();
                // A drawable with no intrinsic size reports -1, so it becomes a 1x1 bitmap instead
                // of a failed createBitmap.
                width = width > 0 ? width : 1;
                int height = drawable.getIntrinsicHeight();
                height = height > 0 ? height : 1;
                b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                Canvas canvas = new Canvas(b);
                // A drawable draws within its bounds, so they are set to the whole canvas first;
                // without this the drawing would land in the empty default bounds.
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
            }
        }
        catch (Exception x) {
            Log.w(TAG, "drawableToBitmap Unable to create Bitmap out of Drawable: ", x);
        }
        return b;
    }

}
