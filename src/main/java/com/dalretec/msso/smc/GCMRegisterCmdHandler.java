package com.dalretec.msso.smc;

import android.content.Intent;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONObject;

/** Responsible for handling the GCM Register command
 */
public class GCMRegisterCmdHandler implements ICmdHandler {
    static protected String TAG = "SMC GCM Register";

    static protected GCMRegisterCmdHandler instance = new GCMRegisterCmdHandler();
    /**
     * Shared instance. start stores responseUrl in a field that endTimeout reads.
     */
    public static GCMRegisterCmdHandler getInstance(){ return instance; }


    /** The commands, command values and parameters for GCM registration.
     */
    protected String[] commands = CommandConfig.MSSO_SMC_CMDS_GCM_REGISTER;
    protected String[] commandValues = CommandConfig.MSSO_SMC_CMDS_GCM_REGISTER_VALUES;
    protected String[] parameters = CommandConfig.MSSO_SMC_CMDS_GCM_REGISTER_PARAMS;

    protected String[] commandDependencies = new String[0];
    protected String[] classes = new String[0];
    protected String[] intents = new String[0];
    protected String responseUrl=null;

    public String[] getCommands() {
        return commands;
    }
    /** The commands that must run before this handler's commands; none here.
     * @return
     */
    public String[] getCommandDependencies() { return commandDependencies; }

    /** The classes this handler depends on; none here.
     * @return
     */
    public String[] getClassDependencies() {
        return classes;
    }

    public String[] getIntents() {
        return intents;
    }

    /** Get the default timeout for the command if one is not specified.
     * @return
     */
    public long getDefaulTimeout(){ return 1 * 60 * 1000l; } // 1 minute



    public boolean start(final String command, final HashMap<String,String> instructions) {
        // Kept in a field so endTimeout can report to the same URL.
        responseUrl = instructions.get("msso-smc-ssg-resp");

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                try {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(Manager.getInstance().getMainActivity());
                    // The command's value from the instructions is passed to GCM register as the
                    // sender ID. register blocks, which is why it runs in doInBackground.
                    String regid = gcm.register( instructions.get(command) );
                    // A registration that outlived its timeout has had its failure posted, and
                    // the command now running is another one: leave that one alone.
                    if (instructions != Commands.getInstance().commandsToExecute.peek()) return null;
                    /** places the regid into the response */
                    Commands.getInstance().postResponse( responseUrl, commands[0], instructions.get(command), "success", null, null, null, "RegistrationId", regid, "PackageName", Manager.getInstance().getMainActivity().getPackageName() );
                    // Responses and completion use commands[0], so commands must not be empty.
                    Commands.getInstance().setComplete(commands[0]);
                } catch (IOException ex) {
                    if (instructions != Commands.getInstance().commandsToExecute.peek()) return null;
                    String msg = "Error :" + ex.getMessage();
                    Commands.getInstance().postResponse( instructions.get("msso-smc-ssg-resp"), command, instructions.get(command), "fail", msg, null, null, "info", "Unable to register GCM" );
                    Commands.getInstance().setComplete(commands[0]);
                }
                return null;
            }
        }.execute((Void) null);


        /** Return true because registration runs in the background and
         completes the command itself;
         */
        return true;
    }

    /** Intents never complete this command, so always return null.
     *
     * @return
     */
    public String parseIntent(Intent intent ){
        return null;
    }

    /** The command has timed out, report the registration as failed.
     *
     */
    public void endTimeout(){
        Commands.getInstance().postResponse( responseUrl, commands[0], "register", "fail", "timeout", null, null );
    }

    public JSONObject getStatusDescription(){ return null; }

}
