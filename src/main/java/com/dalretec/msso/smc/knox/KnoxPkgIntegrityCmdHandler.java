/*
 * Runs a package-integrity command on both sides of a Knox container boundary. Outside the
 * container, start stores the request (package name, response URL, algorithm, salt, secret) in a
 * contacts record named 'Smc Controller' and launches the target package inside the container.
 * Inside the container, start reads that record back through searchForContact, fills the static
 * request fields from it, and runs executePackageScan, which hashes each installed package's
 * source file and shared libraries with getSum and posts the JSON results. The static fields are
 * the shared state between these steps, so they must be set before createContact or the scan reads
 * them.
 */
package com.dalretec.msso.smc.knox;

import android.app.enterprise.ApplicationPolicy;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.ContactsContract;
import android.util.Base64;
import android.util.Log;

import com.dalretec.msso.smc.CommandConfig;
import com.dalretec.msso.smc.Commands;
import com.dalretec.msso.smc.ICmdHandler;
import com.dalretec.msso.smc.Manager;
import com.sec.enterprise.knox.ContainerApplicationPolicy;
import com.sec.enterprise.knox.EnterpriseContainerManager;
import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.container.KnoxContainerManager;

import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton command handler: the protected constructor plus the eagerly created static instance
 * mean callers reach it only through getInstance.
 */
public class KnoxPkgIntegrityCmdHandler implements ICmdHandler {

    protected KnoxPkgIntegrityCmdHandler() { }
    /**
     * Created when the class loads, so getInstance never returns null and always returns this same
     * object.
     */
    protected static KnoxPkgIntegrityCmdHandler instance = new KnoxPkgIntegrityCmdHandler();

    public static KnoxPkgIntegrityCmdHandler getInstance() {
        return instance;
    }

    protected static String TAG = "SMC KnoxPkgInt";
    /**
     * commands[0] is the command name used when the scan posts its results and when it marks the
     * command complete.
     */
    protected String[] commands = CommandConfig.MSSO_SMC_CMDS_PKGKNOX;
    /**
     * Returned by nothing shown here; kept alongside commands and parameters from the same
     * CommandConfig group.
     */
    protected String[] commandValues = CommandConfig.MSSO_SMC_CMDS_PKGKNOX_VALUES;
    /**
     * Indexes 1 to 4 are used as response keys and instruction keys for container id, secret, salt
     * and algorithm.
     */
    protected String[] parameters = CommandConfig.MSSO_SMC_CMDS_PKGKNOX_PARAMS;
    /**
     * Names handed back by getCommandDependencies for the caller to check before this command
     * runs.
     */
    protected String[] commandDependencies = {"msso-smc-admin", "msso-smc-ent-lic", "msso-smc-knox-lic", "msso-smc-knox"};
    /**
     * Class names handed back by getClassDependencies; the Knox calls in startApp need this class
     * to be loadable.
     */
    protected String[] classes = {"com.sec.enterprise.knox.EnterpriseKnoxManager"} ;
    /**
     * Empty because this handler listens for no intents; parseIntent always returns null.
     */
    protected String[] intents = {};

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
        return classes ;
    }
    @Override
    public String[] getIntents() {
        return intents;
    }
    @Override
    public long getDefaulTimeout() {
        return 60000;
    }

    // stuff for this instance
    protected int containerId = -1;

    // values set by current request
    protected static String responseUrl = null;
    /**
     * Every request field below is static, so values from one request stay visible to the next
     * until start or searchForContact overwrites them.
     */
    protected static String pkgName = null;
    /**
     * MD5 is the fallback; searchForContact forces any value other than MD5, SHA-1 or SHA-256 back
     * to it.
     */
    protected static String algorithm = "MD5";
    protected static String saltStr = null;
    /**
     * Decoded bytes of saltStr, set only in searchForContact; getSum feeds them into the digest
     * before the file content.
     */
    protected static byte[] salt = null;
    protected static String secret = null;
    /**
     * "<never>" until the first scan writes its start and end times.
     */
    protected static String dateStarted = "<never>";
    protected static String dateEnded = "<never>";


    /**
     * Returns true only on the in-container path, where results are posted later by the background
     * scan; every other path posts its response here and returns false.
     */
    @Override
    public boolean start(String cmd, HashMap<String, String> instructions) {
        String errorDelete = null;
        String errorStartKnox = null;
        // Inside the container the request comes from the shared contact record, not from
        // instructions.
        if (Manager.getInstance().isInKnoxContainer()) {
            // Parses the contact record into the static fields; a non-null result means no record
            // was found or reading it failed.
            String error = searchForContact();
            if (error == null) {
                // The scan runs asynchronously, so the contact is deleted right away in this
                // thread while the scan works from values already copied into static fields.
                executePackageScan();
                deletePreviousContacts();
                return true;      // indicate that scan results will be posted later
            }
            // responseUrl here is whatever searchForContact left: null if it reset the fields, or
            // the earlier request's value if no record was found.
            Commands.getInstance().postResponse(responseUrl, cmd, instructions.get(cmd), "fail", error, null, null, "info", "App is running in Knox container, expected shared info from Smc Controller");
            return false;
        }

        // outside knox container
        String error = null;
        // Clears any leftover 'Smc Controller' rows before a new one is written, so a later search
        // does not pick up a stale request.
        errorDelete = deletePreviousContacts();

        // containerId and responseUrl are set before the existence check because the response
        // always reports them, even when the container is missing.
        containerId = KnoxContainerCmdHandler.getInstance().getContainerId(instructions);
        responseUrl = instructions.get("msso-smc-ssg-resp");
        if (KnoxContainerCmdHandler.getInstance().containerExists(containerId)) {

            // The package name is stored under the command's own key, so the command's value is
            // the package to scan.
            pkgName = instructions.get(CommandConfig.MSSO_SMC_CMDS_PKGKNOX[0]);
            secret = instructions.get(CommandConfig.MSSO_SMC_CMDS_PKGKNOX_PARAMS[2]);
            saltStr = instructions.get(CommandConfig.MSSO_SMC_CMDS_PKGKNOX_PARAMS[3]);
            // Unlike searchForContact, no whitelist is applied here; a null algorithm is simply
            // left out of the record by createContact.
            algorithm = instructions.get(CommandConfig.MSSO_SMC_CMDS_PKGKNOX_PARAMS[4]);
            // The record must exist before the container app starts, because the app looks for it
            // as soon as it runs.
            error = createContact();
            if (error == null) {
                // Fails without calling Knox when pkgName is not in the container's installed
                // package list.
                error = startApp(containerId, pkgName);
                if (error == null) {
                    // Only Knox API major version 1 opens the container launcher by package name;
                    // other versions record errorStartKnox, which is reported under "startKnox"
                    // but does not turn the result into a failure.
                    if (Manager.getApiVersionMajor() == 1) {
                        error = startApp("com.sec.knox.app.container");
                    } else {
                        errorStartKnox = "Unable to automatically open Knox Container on "+ Manager.getApiVersionString();
                    }
                }
            }

        } else {
            // No record is created and no app is started, but the response still lists the
            // requested parameters.
            error = "No container to send challenge, container " + containerId + " does not exist";
        }
        // On any failure the new record is removed so no container app later acts on a request
        // that was reported as failed.
        if (error != null) {
            errorDelete = deletePreviousContacts();
        }
        String result = "success";
        if (error != null) {
            result = "fail";
        }
        if (secret == null) {
            secret = "<none>";
        }
        if (saltStr == null) {
            saltStr = "<none>";
        }
        // Key/value pairs after the fixed arguments become extra response fields; errorDelete and
        // errorStartKnox are null when those steps succeeded.
        Commands.getInstance().postResponse(responseUrl, cmd, instructions.get(cmd), result, error, null, null,
                "request", pkgName,
                CommandConfig.MSSO_SMC_CMDS_PKGKNOX_PARAMS[1], Integer.toString(containerId),
                CommandConfig.MSSO_SMC_CMDS_PKGKNOX_PARAMS[2], secret,
                CommandConfig.MSSO_SMC_CMDS_PKGKNOX_PARAMS[3], saltStr,
                CommandConfig.MSSO_SMC_CMDS_PKGKNOX_PARAMS[4], algorithm,
                "deleteContact", errorDelete,
                "startKnox", errorStartKnox);
        // Outside the container the whole request finishes here, so the command is not left
        // pending.
        return false;
    }

    @Override
    public String parseIntent(Intent intent) {
        return null;
    }

    @Override
    public void endTimeout() {
        // Uses the static responseUrl and pkgName of the latest request, whichever side of the
        // container set them.
        Commands.getInstance().postResponse(responseUrl, CommandConfig.MSSO_SMC_CMDS_PKGKNOX[0], pkgName,
                "fail", "timeout", null, null);
    }

    @Override
    public JSONObject getStatusDescription() {
        return null;
    }

    /**
     * Reads the first Data row whose display name is 'Smc Controller' (rows ordered by _ID) and
     * parses its column named Contacts.PHONETIC_NAME in the format createContact writes; returns
     * null on success or an error string.
     */
    public String searchForContact() {
        // Stays the result unless at least one row is found.
        String error = "Contact 'Smc Controller' Not Found";
        try {
            // A null cursor or a missing provider makes a call below throw, which is reported
            // through the catch.
            Cursor cursor = Manager.getInstance().getMainActivity().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                    null, "DISPLAY_NAME='Smc Controller'", null, ContactsContract.Data._ID);
            int numItems = 0;
            // Only the first row is parsed; the others are counted by the loop below just for the
            // log.
            if (cursor.moveToFirst()) {
                error = null;
                numItems++;
                Log.i(TAG, "searchForContact got an item");
                String[] columnNames = cursor.getColumnNames();
                if (columnNames != null) {
                    Log.i(TAG, "searchForContact got " + columnNames.length + " columns");

                    for (int i = 0; i < columnNames.length; i++) {
                        if (ContactsContract.Contacts.PHONETIC_NAME.equals(columnNames[i])) {
                            String parameters = cursor.getString(i);
                            Log.i(TAG, "Contact phonetic string found");
                            // Every request field is reset before parsing so values from an
                            // earlier request cannot leak in; keys missing from the string stay
                            // null.
                            responseUrl = null;
                            pkgName = null;
                            algorithm = null;
                            saltStr = null;
                            secret = null;
                            if (parameters != null) {
                                // Split at the underscores around each key, so values keep theirs.
                                String[] items = parameters.split("_(?=(?:pkgName|resp|alg|salt|secret)_)|(?<=^pkgName|_resp|_alg|_salt|_secret)_");
                                System.out.println("  num items: " + items.length);
                                if (items.length > 2) {
                                    // Steps two at a time over key/value pairs; unknown keys are
                                    // skipped without shifting the pairing.
                                    for (int itemNo = 0; itemNo < items.length; itemNo += 2) {
                                        if ("resp".equals(items[itemNo])) {
                                            responseUrl = items[itemNo + 1];
                                        } else if ("pkgName".equals(items[itemNo])) {
                                            pkgName = items[itemNo + 1];
                                        } else if ("alg".equals(items[itemNo])) {
                                            algorithm = items[itemNo + 1];
                                        } else if ("salt".equals(items[itemNo])) {
                                            saltStr = items[itemNo + 1];
                                        } else if ("secret".equals(items[itemNo])) {
                                            secret = items[itemNo + 1];
                                        }
                                    }
                                }
                            }
                            // Runs after every parse, so a missing or unsupported algorithm such
                            // as "SHA-512" always ends up as "MD5".
                            if (algorithm == null) {
                                algorithm = "MD5";
                            }
                            if (!(algorithm.equals("MD5") || algorithm.equals("SHA-1") || algorithm.equals("SHA-256"))) {
                                algorithm = "MD5";
                            }
                            Log.i(TAG, "Results: " + responseUrl + ", " + pkgName + ", " + algorithm + ", " + saltStr);
                            // A null or empty salt clears the bytes so getSum hashes without a
                            // salt; invalid Base64 throws and is reported as a search error, which
                            // stops the scan.
                            if (saltStr != null && saltStr.length() > 0) {
                                salt = Base64.decode(saltStr, Base64.DEFAULT);
                            } else {
                                salt = null;
                            }
                        }
                    }
                }
                // Extra matches are counted but not used; createContact's second insert is one
                // source of a second row.
                while (cursor.moveToNext()) {
                    numItems++;
                    Log.i(TAG, "searchForContact got ANOTHER ITEM");
                }
            }
            Log.i(TAG, "searchForContact got " + numItems + " num items");
            cursor.close();
        } catch (Exception x) {
            // Any failure, including a bad salt or a null cursor, is returned as text so start can
            // post it.
            error = "Exception searching for 'Smc Controller': "+x;
            Log.w(TAG, "searchForContact Exception: ", x);
        }
        return error;
    }

    /**
     * Removes every Data row with the 'Smc Controller' display name; returns null on success even
     * when no row matched, otherwise the exception text.
     */
    protected String deletePreviousContacts() {
        String error = null;
        try {
            int items = Manager.getInstance().getMainActivity().getContentResolver().delete(ContactsContract.Data.CONTENT_URI, "DISPLAY_NAME='Smc Controller'", null);
            Log.i(TAG, "Deleted " + items + " 'Smc Controller' contacts");
        } catch (Exception x) {
            Log.i(TAG, "Exception deleting 'Smc Controller' contacts," + x);
            error = "Exception deleting 'Smc Controller' contacts: "+x;
        }
        return error;
    }

    /**
     * Writes the request as a contact record with no account, encoded as "pkgName_<pkg>" followed
     * by optional "_resp_", "_alg_", "_salt_" and "_secret_" parts in that order. Example: pkgName
     * com.ex and algorithm MD5 with no URL, salt or secret give "pkgName_com.ex_alg_MD5".
     */
    protected String createContact() {
        String error = null;
        try {
            // Returns before any insert, so no record is written for a request without a package.
            if (pkgName == null) {
                return "Missing package name, not creating data element to pass to container";
            }
            StringBuffer last = new StringBuffer();
            last.append("pkgName_");
            last.append(pkgName);
            if (responseUrl != null) {
                last.append("_resp_");
                last.append(responseUrl);
            }
            if (algorithm != null) {
                last.append("_alg_");
                last.append(algorithm);
            }
            if (saltStr != null) {
                last.append("_salt_");
                last.append(saltStr);
            }
            if (secret != null) {
                last.append("_secret_");
                last.append(secret);
            }
            // Two-step batch: the first operation creates the raw contact, and the back reference
            // to index 0 puts its new id into the name row.
            ArrayList<ContentProviderOperation> ops = new ArrayList<>();
            ops.add(ContentProviderOperation.newInsert(
                            ContactsContract.RawContacts.CONTENT_URI)
                            .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                            .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                            .build()
            );
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(
                        ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, "Smc Controller")
                .withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME, last.toString())
                .build());
            // Both operations are applied in one call under the contacts authority.
            Manager.getInstance().getMainActivity().getContentResolver().
                    applyBatch(ContactsContract.AUTHORITY, ops);
            Log.i(TAG, "Inserted contact 'Smc Controller' for " + pkgName);
        } catch (Exception x) {
            // Only the first insert decides the returned error.
            error = "Exception inderting contact 'Smc Controller': "+x;
            Log.w(TAG, "Exception inserting contact 'Smc Controller' for " + pkgName + " salt "+salt+" alg "+algorithm, x);

        }
        // Second record carries the URL, package and secret in separate phonetic name fields; it
        // runs even if the first insert failed, and its failure is only logged.
        try {
            ArrayList<ContentProviderOperation> ops = new ArrayList<>();
            ops.add(ContentProviderOperation.newInsert(
                            ContactsContract.RawContacts.CONTENT_URI)
                            .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                            .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                            .build()
            );
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(
                        ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, "Smc Controller")
                .withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME, responseUrl)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME, pkgName)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME, secret)
                .build());
            Manager.getInstance().getMainActivity().getContentResolver().
                    applyBatch(ContactsContract.AUTHORITY, ops);
            Log.i(TAG, "Inserted 2 contact 'Smc Controller' for " + pkgName + " salt "+salt+" alg "+algorithm);
        } catch (Exception x) {
            Log.w(TAG, "Exception 2 inserting contact 'Smc Controller' for " + pkgName + " salt "+salt+" alg "+algorithm, x);
        }

        return error;
    }

    /**
     * Runs the scan on an AsyncTask worker; start has already filled the static request fields
     * from the contact record before this is called.
     */
    public void executePackageScan() {

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                dateStarted = Manager.getDate(System.currentTimeMillis());
                Log.i(TAG, "package scan started at " + dateStarted);
                // Looper.prepare throws if the thread already has a Looper, hence the check.
                if (Looper.myLooper() == null) {
                    Looper.prepare();
                }
                JSONObject result = new JSONObject();
                try {
                    result.put("request", pkgName);
                    if (saltStr != null) {
                        result.put("salt", saltStr);

                    }
                    result.put("alg", algorithm);
                    if (secret != null) {
                        result.put("secret", secret);
                    } else {
                        result.put("secret", "<none>");
                    }
                    PackageManager pkgMgr = Manager.getInstance().getMainActivity().getPackageManager();
                    JSONArray resultPackages = new JSONArray();
                    // The GET flags fill in the component arrays counted below and the signatures;
                    // GIDs are requested but not reported.
                    List<PackageInfo> pkgs = pkgMgr.getInstalledPackages(
                            PackageManager.GET_ACTIVITIES |
                                    PackageManager.GET_GIDS |
                                    PackageManager.GET_PROVIDERS |
                                    PackageManager.GET_RECEIVERS |
                                    PackageManager.GET_SERVICES |
                                    PackageManager.GET_SIGNATURES
                    );
                    for (PackageInfo pkg : pkgs) {
                        JSONObject resultPackage = null;
                        try {
                            // Packages without applicationInfo get no entry, since resultPackage
                            // stays null.
                            if (pkg.applicationInfo != null) {
                                resultPackage = new JSONObject();
                                resultPackage.put("packageName", "" + pkg.packageName);
                                if (pkg.applicationInfo.packageName != null) {
                                    resultPackage.put("app.packageName", "" + pkg.applicationInfo.packageName);
                                }
                                if (pkg.applicationInfo.name != null) {
                                    resultPackage.put("app.name", ""+pkg.applicationInfo.name);
                                }
                                resultPackage.put("uid", Integer.toString(pkg.applicationInfo.uid));

                                resultPackage.put("file", pkg.applicationInfo.sourceDir);
                                // getSum returns "sum unknown" and "size unknown" instead of
                                // throwing when a file cannot be read.
                                String[] results = getSum(pkg.applicationInfo.sourceDir, algorithm, salt);
                                resultPackage.put("sum", results[0]);
                                resultPackage.put("size", results[1]);

                                // Each shared library file is hashed with the same algorithm and
                                // salt as the package's own file.
                                String[] items = pkg.applicationInfo.sharedLibraryFiles;
                                if (items != null) {
                                    JSONArray resultSharedLibs = new JSONArray();
                                    for (String item: items) {
                                        JSONObject resultSharedLib = new JSONObject();
                                        resultSharedLib.put("file", item);
                                        results = getSum(item, algorithm, salt);
                                        resultSharedLib.put("sum", results[0]);
                                        resultSharedLib.put("size", results[1]);
                                        resultSharedLibs.put(resultSharedLib);
                                    }
                                    resultPackage.put("sharedLibraries", resultSharedLibs);
                                }
                            }
                            if (pkg.sharedUserId != null) {
                                resultPackage.put("sharedUserId", pkg.sharedUserId);
                            }

                            if (pkg.activities != null) {
                                // Counts are stored as strings, matching the uid and size fields.
                                resultPackage.put("activity count", ""+pkg.activities.length);
                            }
                            if (pkg.receivers != null) {
                                resultPackage.put("receiver count", ""+pkg.receivers.length);
                            }
                            if (pkg.services != null) {
                                resultPackage.put("service count", ""+pkg.services.length);
                            }
                            if (pkg.providers != null) {
                                resultPackage.put("provider count", ""+pkg.providers.length);
                            }

                            // Records Signature.hashCode values, not the signature bytes or a
                            // digest of them.
                            if (pkg.signatures != null) {
                                JSONArray signatures = new JSONArray();
                                for (Signature signature : pkg.signatures) {
                                    signatures.put(signature.hashCode());
                                }
                                resultPackage.put("signatures", signatures);
                            }

                        } catch (Exception x) {
                            if (resultPackage != null) {
                                resultPackage.put("error", x.toString());
                            }
                            Log.w(TAG, "package scan EXCEPTION: ", x);
                        }
                        if (resultPackage != null) {
                            resultPackages.put(resultPackage);
                        }
                    }
                    result.put("packages", resultPackages);
                } catch (Exception e) {
                    // On a failure outside the per-package loop, the response still goes out with
                    // whatever the result object holds.
                    Log.w(TAG, "package scan EXCEPTION gathering results: ", e);
                }
                // Second delete after the scan; start has usually removed the record already, in
                // which case zero rows match.
                String deleteError = deletePreviousContacts();
                if (deleteError != null) {
                    Log.w(TAG, "Unable to delete 'Smc Controller' contact: " + deleteError);
                } else {
                    // An empty string in "info" means the delete succeeded.
                    deleteError = "";
                }
                dateEnded = Manager.getDate(System.currentTimeMillis());
                // Always reported as "success"; problems show up only as per-package "error"
                // fields or in the log.
                Commands.getInstance().postResponse(responseUrl, commands[0],
                        pkgName,
                        "success", null,
                        "results", result,
                        "dateStarted", dateStarted,
                        "dateEnded", dateEnded,
                        "info", deleteError);
                // Marks the command finished, which the in-container start left open by returning
                // true.
                Commands.getInstance().setComplete(commands[0]);
                Log.i(TAG, "package scan ended at " + dateEnded);
                return null;
            }
        }.execute((Void) null);
    }

    /**
     * Returns {hex digest, byte count} for the file, hashing the salt first when it is non-null;
     * either entry keeps its "unknown" text when the algorithm is unsupported or the file cannot
     * be read.
     */
    public static String[] getSum(String fname, String algorithm, byte[] salt) {
        String[] results = new String[2];
        results[0] = "sum unknown";
        results[1] = "size unknown";
        FileInputStream fis = null;
        try {
            // Throws for an unsupported algorithm name, which leaves both default strings in
            // place.
            MessageDigest m = MessageDigest.getInstance(algorithm);
            if (salt != null) {
                m.update(salt);
            }
            fis = new FileInputStream(fname);
            // Reads in 10000-byte chunks so large files are not loaded into memory at once.
            byte[] bytes = new byte[(int)10000];
            int numRead = 0;
            long total = 0;
            // Stops when read returns -1 at end of file; total ends as the number of bytes hashed,
            // not counting the salt.
            for (numRead = fis.read(bytes); numRead > 0;
                 numRead = fis.read(bytes)) {
                m.update(bytes, 0, numRead);
                total += numRead;
            }
            byte[] digest = m.digest();
            BigInteger i = new BigInteger(1, digest);
            // Uppercase hex zero-padded to two digits per byte; for MD5 the 16-byte digest gives
            // format "%1$032X" and 32 digits, so leading zero bytes are kept.
            results[0] = String.format("%1$0" + (digest.length * 2) + "X", i);
            results[1] = Long.toString(total);
        } catch (Exception x) {
            Log.w(TAG, "getSum("+algorithm+") for file " + fname+" Unable to open, returning null");
        } finally {
            try {
                // When the open failed, fis is null and the resulting exception is swallowed here
                // as well.
                fis.close();
            } catch (Exception e) {
                // not worrying about if we can't close it
            }
        }
        return results;
    }


    /**
     * Starts pkgName inside Knox container containerId, first confirming that the container lists
     * it as installed; returns null on success or an error string.
     */
    protected String startApp(int containerId, String pkgName) {
        String error = null;
        boolean found = false;
        String[] installedPackages = KnoxContainerCmdHandler.getInstance().getInstalledPackageList(containerId);
        // Exact, case-sensitive match against the container's package list.
        for (String installedPackage: installedPackages) {
            if (installedPackage.equals(pkgName)) {
                found = true;
                break;
            }
        }
        if (!found) {
            return "Failed to start container app "+pkgName + ", app not installed in container "+containerId;
        }
        try {
            EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();
            if (ekm != null) {
                // Knox API 2 and later go through KnoxContainerManager and ApplicationPolicy;
                // version 1 goes through EnterpriseContainerManager and
                // ContainerApplicationPolicy.
                if (Manager.getApiVersionMajor() >= 2) {
                    // changed API in version 2
                    KnoxContainerManager kmcm = ekm.getKnoxContainerManager(Manager.getInstance().getMainActivity(),
                            containerId);
                    if (kmcm != null) {
                        ApplicationPolicy appPolicy = kmcm.getApplicationPolicy();
                        // A false return from startApp is reported as a failure to start, not as
                        // an exception.
                        if (appPolicy.startApp(pkgName, null)) {
                            error = null;
                        } else {
                            error = "Failed to start container app "+pkgName+" in container "+containerId;
                        }
                    } else {
                        error = "Failed to start container app "+pkgName+", no manager for container "+containerId;
                    }
                } else {
                    // Knox Version 1.x
                    EnterpriseContainerManager containerMgr = ekm.getEnterpriseContainerManager(containerId);
                    if (containerMgr != null) {
                        ContainerApplicationPolicy cap = containerMgr.getContainerApplicationPolicy();
                        if (cap != null) {
                            if (cap.startApp(pkgName, null)) {
                                error = null;
                            } else {
                                error = "Failed to start container app "+pkgName;
                            }
                        } else {
                            error = "Failed to start container app "+pkgName+", no container app policy for "+containerId;
                        }
                    } else {
                        error = "Failed to start container app "+pkgName+", no container manager for "+containerId;
                    }
                }
            } else {
                error = "Failed to start container app "+pkgName+", no enterprise knox mgr for "+containerId;
            }
        } catch (Exception e) {
            // Any exception from the Knox calls becomes the returned error.
            error = "Failed to start container app "+pkgName + " for container "+containerId+": "+e;
        }
        if (error == null) {
            Log.i(TAG, "Started app "+pkgName+" in container "+containerId);
        } else {
            Log.i(TAG, error);
        }
        return error;
    }

    /**
     * Launches a package's launcher activity in the current user space by package name; start uses
     * it to open the Knox container app on API version 1.
     */
    public String startApp(String pkgName) {
        String error = null;

        try {
            // Null when the package has no launcher activity or is not installed, which is
            // reported as an error below.
            Intent intent = Manager.getInstance().getMainActivity().getPackageManager().getLaunchIntentForPackage(pkgName);
            if (intent != null) {
                // The activity starts in a new task instead of joining the current one.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Manager.getInstance().getMainActivity().startActivity(intent);
            } else {
                error = "startApp unable to create intent";
            }

        } catch (Exception x) {
            error = "startApp "+pkgName+" EXCEPTION: "+x;
        }
        if (error == null) {
            Log.i(TAG, "Started application "+pkgName);
        } else {
            Log.i(TAG, error);
        }
        return error;
    }
}
