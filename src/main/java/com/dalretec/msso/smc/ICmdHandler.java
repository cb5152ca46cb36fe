package com.dalretec.msso.smc;

import android.content.Intent;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * A handler runs one queued command at a time. start returning false ends the command at once.
 * Returning true keeps it at the head of the queue until the handler calls Commands.setComplete, a
 * parseIntent call returns the command's name, or the timeout calls endTimeout and then ends it.
 * Every registered handler sees every received intent.
 */
public interface ICmdHandler {

    /** Get the commands that this handler uses; usually these are the
     * the verbs of an intent.
     * @return
     */
    public String[] getCommands();

    /** The commands that must be run before this handler's commands.
     * @return
     */
    public String[] getCommandDependencies();

    /** The classes this handler depends on.
     * @return
     */
    public String[] getClassDependencies();

    /** The Intent actions this handler uses.
     * @return
     */
    public String[] getIntents();

    /** Get the default timeout for the command if one is not specified.
     * @return
     */
    public long getDefaulTimeout();


    /** Start the command.  If the command completes immediately, return false so the "sit
     * and wait for an intent of timeout" block is bypassed.  If the command is NOT complete,
     * return "true" so a timeout is started, which calls endTimeout when it expires.
     *
     * It is the responsibility of the command to end properly.
     *
     * @param command the command that was found in the instructions
     * @param instructions
     * @return true if the command is NOT complete, and a timeout block should be started; false if it
     * is complete.
     */
    public boolean start(String command, HashMap<String,String> instructions);

    /** Parse the intent to see if the intent describes an action that completes this command.
     * If so, return the completed command.  If this command is NOT complete, then return null.
     *
     * If this handler can use the intent to track status, then set those status values, but
     * this does NOT end the command.  The command should be ended from the TIMER task
     * or a command CALLING the Commmands.setComplete).
     *
     * @return
     */
    public String parseIntent(Intent intent );

    /** The command has timed out, do whatever is needed to end the command and let the failure be reported.
     *
     */
    public void endTimeout();


    /** Get extended status from the command handler; for example, if a timer timed out.
     * Returns null if there is no status to report.
     */
    public JSONObject getStatusDescription();
}
