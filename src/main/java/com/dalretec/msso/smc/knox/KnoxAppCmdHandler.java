/*
 * Runs the two Knox app commands: adding an app to a Knox container from an http(s) URL or a file
 * path, and removing an app from a container. start checks that the caller is outside a container
 * and that the target container exists, then hands off to the install or uninstall path. Installs
 * from a URL download in a background task before installing. Both paths use the Knox 2.0 API
 * calls when the major API version is 2 or more, and the Knox 1.1 calls otherwise. The 2.0 calls
 * finish and report at once, while the 1.1 calls pass this object as the callback, so updateStatus
 * reports the result later. The instance fields hold the command in progress; the response URL is
 * nulled after each final response.
 */
package com.dalretec.msso.smc.knox;

import android.app.enterprise.ApplicationPolicy;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;

import com.dalretec.msso.smc.CommandConfig;
import com.dalretec.msso.smc.Commands;
import com.dalretec.msso.smc.ICmdHandler;
import com.dalretec.msso.smc.Manager;
import com.sec.enterprise.knox.ContainerApplicationPolicy;
import com.sec.enterprise.knox.EnterpriseContainerCallback;
import com.sec.enterprise.knox.EnterpriseContainerManager;
import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.container.KnoxContainerManager;
import com.sec.enterprise.knox.container.RCPPolicy;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONObject;

/**
 * Process all MSSO_SMC API commands that deal with Knox Container Application deployment.
 */
public class KnoxAppCmdHandler extends EnterpriseContainerCallback implements ICmdHandler {
    protected static  String TAG = "SMC KnoxApp";
    /**
     * commands[0] is the add-app command and commands[1] the remove-app command; start and the
     * install paths rely on this order.
     */
    protected String[] commands = CommandConfig.MSSO_SMC_CMDS_KNOX_APP;
    protected String[] commandValues = CommandConfig.MSSO_SMC_CMDS_KNOX_APP_VALUES;
    /**
     * parameters[0] is the instruction key that holds the response URL, and parameters[1] is the
     * key under which every response reports the container id.
     */
    protected String[] parameters = CommandConfig.MSSO_SMC_CMDS_KNOX_APP_PARAMS;
    protected String[] commandDependencies = new String[] {
    };
    /**
     * Lists one class that must be loadable for this handler to be used.
     */
    protected String[] classes = new String[] {
            "android.app.enterprise.license.EnterpriseLicenseManager"
    };
    protected String[] intents = new String[] {
    };


    /**
     * The protected constructor and the static instance make the handler a shared singleton
     * reached through getInstance, so every command uses the same per-command fields below.
     */
    protected KnoxAppCmdHandler() { }
    protected static KnoxAppCmdHandler instance = new KnoxAppCmdHandler();
    public static KnoxAppCmdHandler getInstance() { return instance; }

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
    /**
     * endTimeout posts a timeout failure when this limit is reached.
     */
    @Override
    public long getDefaulTimeout() {
        return 10000;
    }


    /**
     * Where the outcome of the current command is posted; each path that posts a final response
     * sets it back to null.
     */
    protected String responseUrl = null;
    protected String command = null;
    protected String packageName = "<unknown>";
    /**
     * Container the command targets; -1 means none has been chosen yet, and start resets it to -1
     * for each command.
     */
    protected int containerId = -1;
    protected String dateStarted = null;
    /**
     * Holds "<never>" while a command runs and the end time once a final response is built.
     */
    protected String dateEnded = null;

    /**
     * Returns true when the command is still in progress, either because a download or a Knox 1.1
     * callback is pending or because a 2.0 call has already posted its result. Returns false when
     * a failure has been posted. Checks run in order and each one runs only if the earlier checks
     * passed.
     */
    @Override
    public boolean start(String cmd, HashMap<String, String> instructions) {
        boolean stillRunning = false;
        String error = null;

        containerId = -1;
        command = cmd;

        responseUrl = instructions.get(parameters[0]);
        dateStarted = Manager.getDate(System.currentTimeMillis());
        dateEnded = "<never>";

        // The add and remove calls act on containers from the owner side, so running inside a
        // container is refused before any container lookup.
        if (Manager.getInstance().isInKnoxContainer()) error = "Command cannot execute within a Knox container";

        // get container id
        if (error == null) {
            // The container id comes from the same instructions, resolved by the container command
            // handler; a missing or unknown id fails here before any install or uninstall is
            // tried.
            containerId = KnoxContainerCmdHandler.getInstance().getContainerId(instructions);
            if (!KnoxContainerCmdHandler.getInstance().containerExists(containerId)) error = "No container to add/remove app, container " + containerId + " does not exist";
        }

        if (error == null) {
            // For both commands, the instruction whose key is the command name itself carries the
            // package: a URL or file path when adding, and a package name or path when removing.
            if (commands[0].equals(cmd)) { // add app
                packageName = instructions.get(commands[0]);
                stillRunning = fetchAndInstallApplication(packageName);
            } else if (commands[1].equals(cmd)) { // remove app
                packageName = instructions.get(commands[1]);
                stillRunning = uninstallApplication(packageName);
            } else {
                error = "Unknown command: " + cmd;
            }
        }

        // Only failures found in start are posted here; failures inside the install and uninstall
        // paths are posted by those methods themselves.
        if (error != null) {
            dateEnded = Manager.getDate(System.currentTimeMillis());
            Commands.getInstance().postResponse(responseUrl, cmd, packageName,
                        "fail", error, null, null,
                        "apiVersion", Manager.getApiVersionString(),
                        "dateStarted", dateStarted, "dateEnded", dateEnded,
                        parameters[1], Integer.toString(containerId));
            responseUrl = null;
            stillRunning = false;
        }

        return stillRunning;
    }

    @Override
    public String parseIntent(Intent intent) {
        return null;
    }

    /**
     * Uses the stored command, package, dates and container id, so it reports on whatever command
     * was last started; it posts the response but does not call setComplete.
     */
    @Override
    public void endTimeout() {
        dateEnded = Manager.getDate(System.currentTimeMillis());
        Commands.getInstance().postResponse(responseUrl, command, packageName,
                "fail", "timeout", null, null,
                "apiVersion", Manager.getApiVersionString(),
                "dateStarted", dateStarted, "dateEnded", dateEnded,
                parameters[1], Integer.toString(containerId));
        responseUrl = null;
    }

    @Override
    public JSONObject getStatusDescription() {
        return null;
    }


    // Knox download section

    protected static String downloadDirectoryRoot = "Android/data";
    protected static String downloadSubdirectory = "download";
    protected static File downloadDirectory = null;

    /**
     * Builds the directory once and caches it in a static field. It first tries external storage
     * under Android/data/<app package>/download, for example
     * Android/data/com.example.app/download. If that throws, it tries a download folder in the
     * data directory, and if that also throws, it uses the data directory itself. Only exceptions
     * trigger a fallback; the results of mkdirs are not checked.
     */
    public File getDownloadDirectory() {

        if (downloadDirectory == null) {
            try {
                downloadDirectory = new File(Environment.getExternalStorageDirectory(), downloadDirectoryRoot);
                downloadDirectory.mkdirs();
                // The package name comes from the main activity held by Manager; an exception from
                // this lookup also sends the method to the next location.
                downloadDirectory = new File(downloadDirectory,Manager.getInstance().getMainActivity().getPackageName());
                downloadDirectory.mkdirs();
                downloadDirectory = new File(downloadDirectory, downloadSubdirectory);
                downloadDirectory.mkdirs();
                Log.i(TAG, "getDownloadDirectory for applications, " + downloadDirectory);
            } catch (Exception x) {
                // try another place
                Log.w(TAG, "Unable to create download directory from Environment.getExternalStorageDirectory, got " + downloadDirectory + ": " + x);
                // Resetting to null is what makes the next fallback block run.
                downloadDirectory = null;
            }
        }

        if (downloadDirectory == null) {
            try {
                downloadDirectory = new File(Environment.getDataDirectory(), downloadSubdirectory);
                downloadDirectory.mkdirs();
                Log.i(TAG, "getDownloadDirectory for applications, " + downloadDirectory);
            } catch (Exception x) {
                // try another place
                Log.w(TAG, "Unable to create download directory from Environment.getDataDirectory, got " + downloadDirectory + ": " + x);
                // Reset again so the final block returns the bare data directory.
                downloadDirectory = null;
            }
        }

        if (downloadDirectory == null) {
            downloadDirectory = Environment.getDataDirectory(); // at this point, we just want to return something anything
            Log.i(TAG, "getDownloadDirectory for applications, " + downloadDirectory);
        }
        return downloadDirectory;
    }



    /**
     * Returns true while a download or install is still in progress. The scheme test ignores case,
     * and the prefix "http" covers https as well. Any other prefix, or an exception such as a
     * malformed URL, posts a failure here and returns false.
     */
    public boolean fetchAndInstallApplication(String installPkg) {
        boolean stillRunning = false;
        String error = null;

        Log.i(TAG, "installApplication start for " + installPkg + " response to " + responseUrl);

        // check if we have a directly downloadable APK
        try {
            if (installPkg.toLowerCase().startsWith("http")) {
                URL url = new URL(installPkg);
                downloadApplication(url);
                // The download runs on a background task, so true is returned right away; that
                // task reports its own outcome.
                stillRunning = true;
            } else if (installPkg.toLowerCase().startsWith("file:")) {
                installPkg = installPkg.substring(5); // get rid of file:
                while (installPkg.startsWith("//")) installPkg = installPkg.substring(1); // get rid of file://
                File f = new File(installPkg);
                // installApplication posts its own failure, so only a thrown exception reaches the
                // error post below.
                stillRunning = installApplication(containerId, f);
            } else {
                error = "Unable to install, missing http:// or file://: " + installPkg;
                stillRunning = false;
            }
        } catch (Exception x) {
            Log.w(TAG, "installApplication EXCEPTION for " + installPkg + ": ", x);
            error = "Unable to install " + installPkg + ": " + x;
            stillRunning = false;
        }

        if (error != null) {
            dateEnded = Manager.getDate(System.currentTimeMillis());
            Commands.getInstance().postResponse(responseUrl, commands[0], packageName,
                    "fail", error, null, null, "apiVersion", Manager.getApiVersionString(),
                    "dateStarted", dateStarted, "dateEnded", dateEnded,
                    parameters[1], Integer.toString(containerId));
            responseUrl = null;
        }

        return stillRunning;
    }

    /**
     * Returns true when no error string came back, meaning the 1.1 callback is pending or the 2.0
     * path has already posted success. Otherwise it posts a failure, using the file path as the
     * package field, and returns false. Callers that get false must not post another failure.
     */
    public boolean installApplication(int containerId, File installFile) {
        boolean stillRunning = false;
        String error = null;
        try {
            if (containerId >= 0) {
                Log.i(TAG, "installApplication installing in " + containerId + " app file " + installFile);
                // An API major version of 2 or more selects the Knox 2.0 calls; lower versions use
                // the Knox 1.1 container application policy.
                if (Manager.getApiVersionMajor() >= 2) {
                    error = installPackageWithV19(containerId, installFile);
                } else {
                    error = installPackageWithV16(containerId, installFile);
                }
            } else {
                error = "No container available for app installation " + installFile;
            }

        } catch (Exception x) {
            error = "Unable to initiate installation for " + installFile + ": " + x;
            Log.w(TAG, "installApplication for " + installFile + " EXCEPTION: ", x);
        }

        if (error == null) {
            stillRunning = true;
        } else {
            dateEnded = Manager.getDate(System.currentTimeMillis());
            Commands.getInstance().postResponse(responseUrl, commands[0], installFile.toString(),
                    "fail", error, null, null,
                    "apiVersion", Manager.getApiVersionString(),
                    "dateStarted", dateStarted, "dateEnded", dateEnded,
                    parameters[1], Integer.toString(containerId));
            responseUrl = null;
            stillRunning = false;
        }

        return stillRunning;
    }

    // Knox v1.1
    public String installPackageWithV16(int containerId, File pkg) {
        // Returns null when the Knox 1.1 install was started, and the outcome arrives later
        // through updateStatus because this object is passed as the callback. The class check
        // returns an error string rather than touching classes that cannot be loaded. Catching
        // Throwable turns linkage errors into an error string as well as exceptions.
        if (!Manager.classAvailable("com.sec.enterprise.knox.ContainerApplicationPolicy")) return "Error, Knox 1.1 APIs not available";
        String error = null;
        try {
            EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();
            Log.i(TAG, "installPackageWithV16 pkg from " + pkg.toString());
            EnterpriseContainerManager containerMgr = ekm.getEnterpriseContainerManager(containerId);
            ContainerApplicationPolicy cap = containerMgr.getContainerApplicationPolicy();
            int installType = 503;
            if (!cap.installPackage(pkg.toString(), installType, this)) {
                error = "Unable to initiate package install of " + pkg;
                Log.i(TAG, "installPackageWithV16 error initiating package install");
            }
        } catch (Throwable t) {
            error = "Unable to install package: " + t.toString();
            Log.w(TAG, "installPackageWithV16 Unable to install package " + pkg.toString() + ": ", t);
        }
        return error;
    }

    // Knox v2.0
    public int tries = -1;
    public boolean onSD = false;
    /**
     * Installs synchronously and returns null after posting success itself and marking the command
     * complete, or returns an error string for installApplication to post. The install is tried in
     * phone memory first, and on the SD card only if phone memory failed. The success response
     * carries an "install" field with the phone-memory error, or "None" when the phone install
     * worked.
     */
    public String installPackageWithV19(int containerId, File pkg) {
        if (!Manager.classAvailable("com.sec.enterprise.knox.container.KnoxContainerManager")) return "Error, Knox 2.0 APIs not available";
        String error = null;
        try {
            EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();
            if (ekm == null) {
                error = "Install of " + pkg + " failed, unable to get knox manager";
            } else {
                KnoxContainerManager kmcm = ekm.getKnoxContainerManager(Manager.getInstance().getMainActivity(), containerId);
                if (kmcm == null) {
                    error = "Install of " + pkg + " failed, unable to get container manager for " + containerId;
                } else {
                    RCPPolicy rcp = kmcm.getRCPPolicy();
                    // The three RCP permissions are switched on before installing; their return
                    // values are only logged and never stop the install.
                    boolean allowApps = rcp.allowMoveAppsToContainer(true);
                    boolean allowFiles = rcp.allowMoveFilesToContainer(true);
                    boolean allowMove = rcp.allowMoveFilesToOwner(true);
                    Log.w(TAG, "ALLOW: apps " + allowApps + " files " + allowFiles + " move " + allowMove);

                    ApplicationPolicy appPolicy = kmcm.getApplicationPolicy();
                    if (appPolicy == null) {
                        error = "Install of " + pkg + " failed, unable to get application policy";
                    } else {
                        String errorMemSD = null;
                        String errorMemPhone = null;

                        try {
                            if (!appPolicy.installApplication(pkg.toString(),false)) errorMemPhone =  "Error installing Knox app to Phone memory";
                        } catch (Exception noPhone) {
                            errorMemPhone =  "Error installing Knox app to Phone memory: " + noPhone;
                        }

                        try {
                            // Example: phone install returns false and SD install returns true, so
                            // errorMemPhone is set, errorMemSD stays null, and success is posted
                            // with install set to "Error installing Knox app to Phone memory".
                            if (errorMemPhone != null) {
                                if (!appPolicy.installApplication(pkg.toString(), true)) errorMemSD = "Error installing Knox app to SD card";
                            }
                        } catch (Exception noSD) {
                            errorMemSD = "Error installing Knox app to SD card: " + noSD;
                        }


                        // Failure needs both attempts to fail; after a successful phone install
                        // errorMemSD stays null because the SD attempt is skipped.
                        if ((errorMemPhone != null) && (errorMemSD != null)) {
                            error = "Install of " + pkg + " failed: " + errorMemSD + " and " + errorMemPhone;
                        } else {
                            String issueInstall = errorMemPhone;
                            if (issueInstall == null) issueInstall = "None";
                            dateEnded = Manager.getDate(System.currentTimeMillis());
                            Commands.getInstance().postResponse(responseUrl, command, packageName,
                                    "success", null, null, null,
                                    "apiVersion", Manager.getApiVersionString(),
                                    "dateStarted", dateStarted,
                                    parameters[1], Integer.toString(containerId),
                                    "install", issueInstall);
                            responseUrl = null;
                            Commands.getInstance().setComplete(command);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            error = "Unable to install package " + pkg + " to container " + containerId + ": " + t.toString();
        }
        Log.i(TAG, "v19 installation of " + pkg.toString() + " to container " + containerId + " error: " + error);
        return error;
    }

    public boolean uninstallApplication(String packageRemove) {
        String error = null;

        // strip down to just the package name
        try {
            int posLastSlash = packageRemove.lastIndexOf("/");
            if (posLastSlash > 0) packageRemove = packageRemove.substring(posLastSlash + 1);
        } catch (Exception x) {
            Log.w(TAG, "unistallApplication exception getting package name, got " + packageRemove + ": ", x);
        }

        try {
            // start has already set containerId, so this fallback to the first container only
            // applies to callers that skip start.
            if (containerId < 0) {
                containerId = KnoxContainerCmdHandler.getInstance().getFirstContainerId();
            }

            if (containerId >= 0) {
                Log.i(TAG, "installApplication uninstalling from " + containerId + " package " + packageRemove);
                if (Manager.getApiVersionMajor() >= 2) {
                    error = uninstallPackageWithV19(packageRemove);
                } else {
                    error = uninstallPackageWithV16(packageRemove);
                }
            } else {
                error = "Unable to initiate removal for " + packageRemove + ", no Knox container available";
            }
        } catch (Exception x) {
            error = "Unable to initiate removal for " + packageRemove + ": " + x;
            Log.w(TAG, "installApplication for " + packageRemove + " EXCEPTION: ", x);
        }

        if (error != null) {
            dateEnded = Manager.getDate(System.currentTimeMillis());
            Commands.getInstance().postResponse(responseUrl, command, packageName,
                    "fail", error, null, null, "apiVersion", Manager.getApiVersionString(),
                    "dateStarted", dateStarted, parameters[1], Integer.toString(containerId));
            responseUrl = null;
            Commands.getInstance().setComplete(command);
            return false;
        }
        return true;
    }

    // Knox v1.1
    public String uninstallPackageWithV16(String packageRemove) {
        // Starts removal with this object as the callback and returns null. The result comes later
        // in updateStatus with code 1008 or 1009. An error string is returned only when the call
        // cannot be started.
        if (!Manager.classAvailable("com.sec.enterprise.knox.ContainerApplicationPolicy")) return "Error, Knox 1.1 APIs not available";
        String error = null;

        try {
            EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();

            Log.i(TAG, "uninstallPackageV16 removing pkg " + packageRemove);

            EnterpriseContainerManager containerMgr = ekm.getEnterpriseContainerManager(containerId);
            ContainerApplicationPolicy cap = containerMgr.getContainerApplicationPolicy();
            if (!cap.uninstallPackage(packageRemove, this)) {
                error = "Could not initiate removal of " + packageRemove + " from container " + containerId + ", unknown error";
                Log.w(TAG, "uninstallPackageV16 " + error);
            }
        } catch (Exception e) {
            error = "Could not initiate removal of " + packageRemove + " from container " + containerId + ": " + e.toString();
            Log.w(TAG, "uninstallPackageV16 Unable to initiate removal of " + packageRemove + " from container " + containerId + ": ", e);
        }
        return error;
    }

    // Knox v2.0
    public String uninstallPackageWithV19(String packageRemove) {
        // Removes synchronously, and on success posts the result and marks the command complete
        // itself. On failure, or on any exception such as a missing container manager, it returns
        // an error string for uninstallApplication to post.
        if (!Manager.classAvailable("com.sec.enterprise.knox.container.KnoxContainerManager")) return "Error, Knox 2.0 APIs not available";
        String error = null;
        try {
            EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();
            KnoxContainerManager kmcm = ekm.getKnoxContainerManager(Manager.getInstance().getMainActivity(), containerId);

            ApplicationPolicy appPolicy = kmcm.getApplicationPolicy();
            if (appPolicy.uninstallApplication(packageRemove,false)) {
                Log.w(TAG, "uninstallPackageWithV19 removal of an application " + packageRemove + "from container " + containerId + " has been successful!");
                dateEnded = Manager.getDate(System.currentTimeMillis());
                Commands.getInstance().postResponse(responseUrl, command, packageName,
                        "success", null, null, null,
                        "apiVersion", Manager.getApiVersionString(),
                        "dateStarted", dateStarted, "dateEnded", dateEnded,
                        parameters[1], Integer.toString(containerId));
                responseUrl = null;
                Commands.getInstance().setComplete(command);
            }
            else {
                Log.w(TAG, "uninstallPackageWithV19 removal of " + packageRemove + "from container " + containerId + " failed!!!");
                error = "Unable to uninstall " + packageRemove;
            }


        } catch (Exception x) {
            Log.w(TAG, "uninstallPackageWithV19 removal of " + packageRemove + " from container " + containerId + " failed: " + x);
            error = "Unable to remove " + packageRemove + " from container " + containerId + ": " + x;
        }
        return error;
    }

    /**
     * Callback for the Knox 1.1 install and uninstall calls, which pass this object. Every branch
     * posts a final response, clears the response URL and marks the stored command complete.
     * Bundle extras are gathered into text so failure messages can include them. An exception
     * while reading extras is logged without stopping the report.
     */
    public void updateStatus(int errorcode, Bundle bundle) {
        Log.i(TAG, "updateStatus(" + errorcode + "," + bundle.toString() + ")");

        // log the bundle
        StringBuffer extras = new StringBuffer();
        String error;
        try {
            Set<String> bundleSet = bundle.keySet();
            Object[] os = bundleSet.toArray();
            if ((os != null) && (os.length > 0)) {
                for (Object o : os) {
                    Log.w(TAG, "updateStatus BUNDLE extra: " + o + " = " + bundle.get(o.toString()));
                    extras.append(" Extra " + o + " = " + bundle.get(o.toString()));
                }
            } else {
                Log.i(TAG, "updateStatus BUNDLE got NO EXTRAS!");
            }
        } catch (Exception x) {
            Log.w(TAG, "updateStatus BUNDLE EXCEPTION:", x);
        }

        switch (errorcode) {
            // Codes 1006 to 1009 are the four outcomes named in these case comments; any other
            // code is reported as a failure.
            case 1006: // package install success

                Log.i(TAG, "updateStatus Container package install success for " + packageName);
                dateEnded = Manager.getDate(System.currentTimeMillis());
                Commands.getInstance().postResponse(responseUrl, command, packageName,
                        "success", null, null, null,
                        "apiVersion", Manager.getApiVersionString(),
                        "dateStarted", dateStarted, "dateEnded", dateEnded,
                        parameters[1], Integer.toString(containerId));
                responseUrl = null;
                Commands.getInstance().setComplete(command);
                break;
            // A pmerrorcode extra that is an Integer replaces the generic message. For example, -4
            // gives "Package installation error, pmErrorCode -4
            // INSTALL_FAILED_INSUFFICIENT_STORAGE ...".
            case 1007: // package install failure

                error = "v1.1 got install failure intent with " + extras.toString();
                Object pmErrorCodeObj = bundle.get("pmerrorcode");
                if (pmErrorCodeObj instanceof Integer) {
                    int pmError = (Integer) pmErrorCodeObj;
                    error = getErrorString(pmError);
                }

                Log.i(TAG, error);
                dateEnded = Manager.getDate(System.currentTimeMillis());
                Commands.getInstance().postResponse(responseUrl, command, packageName,
                        "fail", error, null, null,
                        "apiVersion", Manager.getApiVersionString(),
                        "dateStarted", dateStarted, "dateEnded", dateEnded,
                        parameters[1], Integer.toString(containerId));
                responseUrl = null;
                Commands.getInstance().setComplete(command);
                break;
            case 1008: // package uninstall success

                Log.i(TAG, "updateStatus Container package uninstall success for " + packageName);
                dateEnded = Manager.getDate(System.currentTimeMillis());
                Commands.getInstance().postResponse(responseUrl, command, packageName,
                        "success", null, null, null,
                        "apiVersion", Manager.getApiVersionString(),
                        "dateStarted", dateStarted, "dateEnded", dateEnded,
                        parameters[1], Integer.toString(containerId));
                responseUrl = null;
                Commands.getInstance().setComplete(command);
                break;
            case 1009: // package uninstall failure

                Log.i(TAG, "updateStatus Container package uninstall failure for " + packageName);

                error = "v1.1 got uninstall failure intent with " + extras.toString() + " package may not be installed";
                dateEnded = Manager.getDate(System.currentTimeMillis());
                Commands.getInstance().postResponse(responseUrl, command, packageName,
                        "fail", error, null, null, "apiVersion", Manager.getApiVersionString(),
                        "dateStarted", dateStarted, parameters[1], Integer.toString(containerId));
                responseUrl = null;
                Commands.getInstance().setComplete(command);
                break;
            // Unrecognised codes still end the command, so it does not stay open waiting for a
            // result.
            default:
                Log.i(TAG, "updateStatus Container callback errocode " + errorcode + " unknown for command " + command + " package " + packageName + " and extras " + extras.toString());
                error = "unknown error code: " + errorcode;
                dateEnded = Manager.getDate(System.currentTimeMillis());
                Commands.getInstance().postResponse(responseUrl, command, packageName,
                        "fail", error, null, null,
                        "apiVersion", Manager.getApiVersionString(),
                        "dateStarted", dateStarted, "dateEnded", dateEnded,
                        parameters[1], Integer.toString(containerId));
                responseUrl = null;
                Commands.getInstance().setComplete(command);
                break;
        }
    }


    /**
     * Runs download and install on an AsyncTask so network and file work stay off the calling
     * thread. The task writes the file into getDownloadDirectory and then calls
     * installApplication. Every failure path posts a response and marks the add command complete.
     * The returned 0L or 1L is only the task result.
     */
    public void downloadApplication(URL url) {
        new AsyncTask<URL, Integer, Long>() {
            // Looper.prepare may be called only once per thread, so it is called only when this
            // worker thread has no Looper yet.
            @Override
            protected Long doInBackground( URL... urls ) {
                if (Looper.myLooper() == null) {
                    Looper.prepare();
                }

                String result = "fail";
                String error = null;
                URL url = null;
                File outfile = null;
                try {

                    int count;
                    url = urls[0];
                    Log.i(TAG, "Downloading " + url);

                    // get a file name for the local url
                    String fname = url.toString();
                    int posLastSlash = fname.lastIndexOf("/");
                    if (posLastSlash > 0) fname = fname.substring(posLastSlash + 1);

                    // we need to connect to get the file length, and parse out the headers
                    URLConnection conn = url.openConnection();
                    // This first connection is used only for the content length and the response
                    // headers, which go to Manager; url.openStream below makes a separate request
                    // for the body.
                    conn.connect();
                    int lengthOfFile = conn.getContentLength();
                    Log.i(TAG, "Downloading " + fname + ", Length " + lengthOfFile);
                    // hand the response headers to the manager
                    Manager.getInstance().parseHeaders(conn.getHeaderFields());

                    // Download the file
                    InputStream input = new BufferedInputStream(url.openStream());

                    // save file to the download directory with provided filename
                    outfile = new File(getDownloadDirectory(), fname);
                    // An existing file with the same name in the download directory is
                    // overwritten.
                    OutputStream output = new FileOutputStream(outfile);

                    // Servers that send no length give -1, and replacing it keeps the percentage
                    // from dividing by zero or a negative number. For example, 80000 bytes of
                    // 1104396 logs 7%.
                    if (lengthOfFile <= 0) lengthOfFile = 1104396; // size estimate for progress logging
                    long total = 0;
                    byte data[] = new byte[80000];
                    // read returns -1 at the end of the stream, so the loop stops there; a read of
                    // 0 bytes is written and the loop carries on.
                    while ((count = input.read(data)) >= 0) {
                        total += count;
                        Log.d(TAG, "Got " + total + " or " + (int) (total * 100 / lengthOfFile) + "%");
                        output.write(data, 0, count);
                    }

                    try {
                        output.flush();
                        output.close();
                    } catch (Exception x) {
                        Log.w(TAG, "doInBackground: exception closing file: " + x);
                    }
                    try {
                        input.close();
                    } catch (Exception x) {
                        Log.w(TAG, "doInBackground: EXCEPTION closing URL connection: " + x);
                    }

                    // this will log the complete message; a failed start has posted its failure
                    if (!installApplication(containerId, outfile)) Commands.getInstance().setComplete(commands[0]);

                } catch (Exception e) {
                    error = "Unable to download and install package " + packageName + ": " + e;
                    Log.w(TAG, "Exception downloading file " + url + ": ", e);
                }

                // Reached when the download, file writing or install start threw;
                // installApplication failures are already posted and completed inside the try.
                if (error != null) {
                    dateEnded = Manager.getDate(System.currentTimeMillis());
                    Commands.getInstance().postResponse(responseUrl, command, packageName,
                            result, error,
                            null, null,
                            "apiVersion", Manager.getApiVersionString(),
                            "dateStarted", dateStarted, "dateEnded", dateEnded,
                            parameters[1], Integer.toString(containerId)
                    );
                    Commands.getInstance().setComplete(commands[0]);
                    responseUrl = null;
                    return 0L;
                }

                return 1L;
            }
        }.execute(url);
    }

    /**
     * Turns a package manager install error code from the 1.1 failure callback into readable text.
     * The codes run from -1 to -20 and from -100 to -110. Any other code leaves the name null, so
     * -999 gives "Package installation error, pmErrorCode -999 null".
     */
    protected String getErrorString(int pmErrorCode) {
        String pmErrorName = null;

        if (pmErrorCode == -1) pmErrorName = "INSTALL_FAILED_ALREADY_EXISTS";
        else if (pmErrorCode == -2) pmErrorName = "INSTALL_FAILED_INVALID_APK";
        else if (pmErrorCode == -3) pmErrorName = "INSTALL_FAILED_INVALID_URI";
        else if (pmErrorCode == -4) pmErrorName = "INSTALL_FAILED_INSUFFICIENT_STORAGE (May be attempting to install wrapped app in Knox 2 container: can't install sec_container_1_<pkgname>.apk)";
        else if (pmErrorCode == -5) pmErrorName = "INSTALL_FAILED_DUPLICATE_PACKAGE";
        else if (pmErrorCode == -6) pmErrorName = "INSTALL_FAILED_NO_SHARED_USER";
        else if (pmErrorCode == -7) pmErrorName = "INSTALL_FAILED_UPDATE_INCOMPATIBLE";
        else if (pmErrorCode == -8) pmErrorName = "INSTALL_FAILED_SHARED_USER_INCOMPATIBLE";
        else if (pmErrorCode == -9) pmErrorName = "INSTALL_FAILED_MISSING_SHARED_LIBRARY";
        else if (pmErrorCode == -10) pmErrorName = "INSTALL_FAILED_REPLACE_COULDNT_DELETE";
        else if (pmErrorCode == -11) pmErrorName = "INSTALL_FAILED_DEXOPT";
        else if (pmErrorCode == -12) pmErrorName = "INSTALL_FAILED_OLDER_SDK";
        else if (pmErrorCode == -13) pmErrorName = "INSTALL_FAILED_CONFLICTING_PROVIDER";
        else if (pmErrorCode == -14) pmErrorName = "INSTALL_FAILED_NEWER_SDK";
        else if (pmErrorCode == -15) pmErrorName = "INSTALL_FAILED_TEST_ONLY";
        else if (pmErrorCode == -16) pmErrorName = "INSTALL_FAILED_CPU_ABI_INCOMPATIBLE";
        else if (pmErrorCode == -17) pmErrorName = "INSTALL_FAILED_MISSING_FEATURE";
        else if (pmErrorCode == -18) pmErrorName = "INSTALL_FAILED_CONTAINER_ERROR";
        else if (pmErrorCode == -19) pmErrorName = "INSTALL_FAILED_INVALID_INSTALL_LOCATION";
        else if (pmErrorCode == -20) pmErrorName = "INSTALL_FAILED_MEDIA_UNAVAILABLE";
        else if (pmErrorCode == -100) pmErrorName = "INSTALL_PARSE_FAILED_NOT_APK";
        else if (pmErrorCode == -101) pmErrorName = "INSTALL_PARSE_FAILED_BAD_MANIFEST";
        else if (pmErrorCode == -102) pmErrorName = "INSTALL_PARSE_FAILED_UNEXPECTED_EXCEPTION";
        else if (pmErrorCode == -103) pmErrorName = "INSTALL_PARSE_FAILED_NO_CERTIFICATES";
        else if (pmErrorCode == -104) pmErrorName = "INSTALL_PARSE_FAILED_INCONSISTENT_CERTIFICATES";
        else if (pmErrorCode == -105) pmErrorName = "INSTALL_PARSE_FAILED_CERTIFICATE_ENCODING";
        else if (pmErrorCode == -106) pmErrorName = "INSTALL_PARSE_FAILED_BAD_PACKAGE_NAME";
        else if (pmErrorCode == -107) pmErrorName = "INSTALL_PARSE_FAILED_BAD_SHARED_USER_ID";
        else if (pmErrorCode == -108) pmErrorName = "INSTALL_PARSE_FAILED_MANIFEST_MALFORMED";
        else if (pmErrorCode == -109) pmErrorName = "INSTALL_PARSE_FAILED_MANIFEST_EMPTY";
        else if (pmErrorCode == -110) pmErrorName = "INSTALL_FAILED_INTERNAL_ERROR";

        return "Package installation error, pmErrorCode " + pmErrorCode + " " + pmErrorName;
    }
}
