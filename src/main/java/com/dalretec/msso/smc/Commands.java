package com.dalretec.msso.smc;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Log;

import com.dalretec.msso.smc.knox.DeviceManager;

import java.io.ByteArrayOutputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/** Keeps the command handlers, queues the commands to run, and manages the timers
 * for running commands.
 *
 */
public class Commands {
    /**
     * Protected so subclasses can be made; the shared queue is still reached through getInstance.
     */
    protected Commands(){
    }

    /**
     * Handlers and CommandTimeout call back through getInstance, so a second instance would get a
     * queue and timer that those callbacks never reach.
     */
    static protected Commands instance = new Commands();

    public static Commands getInstance(){
        return instance;
    }

    protected static final String TAG = "SMC Cmds";


    /** The handlers for the various commands.  These must be added using register so
     * new handlers are added with all of their commands.
     */
    protected ConcurrentHashMap<String,ICmdHandler> cmdHandlers = new ConcurrentHashMap<String,ICmdHandler>();

    /** Add a command handler for one or more commands.
     *
     */
    public void register(ICmdHandler cmdHandler){
        // A handler listing no commands (null) is not registered. A command already registered is
        // taken over by the newer handler, since put replaces the entry.
        if (cmdHandler.getCommands() != null) {
            for (String cmd : cmdHandler.getCommands()) {
                Log.d(TAG, "registering handler for " + cmd + ".");
                cmdHandlers.put(cmd, cmdHandler);
            }
        }
    }

    /** Get the status of all of the commands.  These may be command specific extended status
     * values, for example, like what timer tasks are currently running.
     */
    public HashMap<String,JSONObject> getCommandStatus(){
        HashMap<String,JSONObject> statusItems = new HashMap<>();
        try {
            // An exception from one handler stops the loop, so the map returned holds only the
            // entries gathered before it. A handler registered for several commands reports the
            // same status under each command name.
            for (String cmd : cmdHandlers.keySet() ) {
                ICmdHandler cmdHandler = cmdHandlers.get(cmd);

                JSONObject statusDescription = cmdHandler.getStatusDescription();
                if (statusDescription != null){
                    statusItems.put(cmd,statusDescription);
                }
            }
        }catch (Exception noStatus){
            Log.w(TAG,"getCommandStatus EXCEPTION: " + noStatus);
        }
        return statusItems;

    }

    /** Add a command to the set of commands that should be executed from the
     * information contained in the HashMap.  One incoming set of instructions may
     * require the execution of multiple command handler commands; for example,
     * assigning passcode rules before setting a lockscreen password rule.
     */
    public void add( HashMap<String,String> instructions ){
        /** get the commands to add, there can be more than one
         */
        //<editor-fold desc="get commands to add">
        ArrayList<String> commandsToAdd = new ArrayList<>();
        // Only commands that have a handler and a non-null value in the instructions are queued.
        // The order from keySet is not defined, so the reorder step below is the only ordering
        // rule. If nothing matches, nothing is queued, but startNextCommand still runs.
        for (String cmd : cmdHandlers.keySet() ) {
            String value = instructions.get(cmd);
            if (value != null) {
                commandsToAdd.add(cmd);
            }
        }
        //</editor-fold>

        /** re-order the commands so that the dependencies (if any) are sorted out
         */
        //<editor-fold desc="reorder commands">
        boolean reorder = true;
        // Whenever the command at i depends on a later command j, j is moved to position i and the
        // scan starts over. For example, [A, B] with A depending on B becomes [B, A]. A dependency
        // that is not among the queued commands is ignored.
        while (reorder) {
            reorder = false;
            for (int i=0; i<commandsToAdd.size(); ++i) {
                for (int j=i+1; j<commandsToAdd.size(); j++) {
                    String[] commandDependencies = cmdHandlers.get(commandsToAdd.get(i)).getCommandDependencies();
                    if (commandDependencies != null) {
                        for (String commandDependency : commandDependencies) {
                            if (commandDependency.equals(commandsToAdd.get(j))) {
                                // the first command depends on the command being added (later in the list)
                                // swap to move the new command BEFORE the first one.
                                commandsToAdd.remove(j);
                                commandsToAdd.add(i, commandDependency);
                                reorder = true;
                                break;
                            }
                        }
                    }
                    if (reorder) {
                        break;
                    }
                }
                if (reorder) {
                    break;
                }
            }
        }
        //</editor-fold>


        /** add the commands in the instruction and corresponding parameters to the list
         */
        //<editor-fold desc="add commands in instructions to the list">
        for (String cmd : commandsToAdd ) {
            // Each queued entry gets its own copy, because MSSO_COMMAND differs per entry. One
            // instruction set naming two commands becomes two queue entries with the same other
            // parameters.
            HashMap<String,String> instructionsWithCommand = new HashMap<>(instructions);
            // This literal must equal PARAMETER_COMMAND, which startNextCommand, endCommand and
            // toString read.
            instructionsWithCommand.put("MSSO_COMMAND", cmd);
            synchronized (listSync) {
                commandsToExecute.add(instructionsWithCommand);
            }
            Log.d(TAG, "addinf cmd " + cmd + " to stack, size now " + commandsToExecute.size());
        }
        //</editor-fold>
        startNextCommand();
    }

    /** Parse the intent for each command handler.  This tells each command
     * handler what command is being tracked and handled and allows a single
     * intent to update the statuses for multiple commands.
     */
    public void parseIntent(Intent intent){
        try {
            for (String cmd : cmdHandlers.keySet() ) {
                try {
                    ICmdHandler cmdHandler = cmdHandlers.get(cmd);

                    // A handler registered for several commands is asked once per command key, so
                    // it can see the same intent more than once. A non-null return ends that
                    // command only if it is at the head of the queue.
                    String commandCompleted = cmdHandler.parseIntent(intent);
                    if (commandCompleted != null) {
                         Log.i(TAG, "parseIntent command completed: " + commandCompleted);
                         /** stop the timeout; the next command is started after all handlers are checked
                         */
                         endCommand(commandCompleted);
                    }
                }catch (Exception e){
                    Log.w(TAG,"parseIntent with cmmand " + cmd + " EXCEPTION: ",e);
                }
            }
        }catch (Exception e){
            Log.w(TAG,"parseIntent EXCEPTION: ",e);
        }

        // Runs once after all handlers are checked, even when several commands completed.
        startNextCommand();
    }



    /**
     * The cmd and cmdValue are not required, but they will be put into the status because
     * almost always some type of status is reported for the command.
     * @param cmd
     * @param result
     * @param error optional
     * @param extras name/value pairs added to the results
     */
    public void postResponse( String responseUrl, String cmd, String cmdValue, String result, String error,
                              String extraJsonName, JSONObject extraJsonValue, String... extras ){
        /** need to check if a command is still active (could be that the timout
         * expired, in which case sending it will only cause confusion
         */
        HashMap<String,String> instructions = null;
        try {
            // getFirst throws on an empty queue. The response is sent only while some command is
            // still queued, so nothing is sent after a timeout or completion has already removed
            // the command.
            instructions = commandsToExecute.getFirst();
        } catch(Exception x){
            Log.d(TAG,"postResponse response has already been posted");
        }
        if (instructions != null){
            JSONObject results = new JSONObject();
            try {
                 /** a missing command value is reported as "<unknown>"
                  */
                 if (cmdValue != null){
                     results.put("request", cmdValue);
                 }else{
                     results.put("request","<unknown>");
                 }
                results.put("date", Manager.getDate(System.currentTimeMillis()));
                if (result != null){
                    results.put("result", result);
                }else{
                    results.put("result","<unknown>");
                }
                if (error != null){
                    results.put("error",error);
                }
                if ( extraJsonName != null && extraJsonValue != null ){
                    results.put(extraJsonName, extraJsonValue );
                }
                if (extras != null){
                    // extras must come in name/value pairs. With an odd count, extras[i+1] throws,
                    // which is caught below, and the results keep only the pairs added before it.
                    for( int i=0; i<extras.length; i+=2 ){
                        results.put(extras[i], extras[i+1]);
                    }
                }
            }catch (Exception noResults){
                Log.w(TAG,"postResponse unable to build results for " + cmd + " EXCEPTION: " + noResults);
            }

            JSONObject response = null;
            try {
                response = new JSONObject();
                response.put("msso-deviceid", Manager.getInstance().getMssoDeviceId(false));
                response.put("msso-smc-deviceid", DeviceManager.getInstance().getSmcDeviceId(false));
                if (Manager.getInstance().isInKnoxContainer()){
                    response.put("isInKnox","true");
                }else{
                    response.put("isInKnox","false");
                }
                if (cmd==null)
                    cmd = "unknown";
                response.put("msso-smc-cmd",cmd);
                // The results are nested under the command name, e.g.
                // {"msso-smc-cmd":"x","x":{"request":...,"result":...}}.
                response.put(cmd, results);

                // copy optional request-created into it
                String created = instructions.get("msso-smc-cmd-created");
                if (created != null) {
                    response.put("msso-smc-cmd-created", created );
                }
                String responseString = response.toString();
                Log.i(TAG, "postResponse " + Manager.getDate(System.currentTimeMillis()) + " sending to " + responseUrl + " value " + responseString);

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bos.write( responseString.getBytes("UTF-8") );
                HashMap<String,String> requestProperties = new HashMap<>();
                requestProperties.put("Content-Type","application/json");
                requestProperties.put("msso-smc-cmd",cmd);
                if (created != null) {
                    requestProperties.put("msso-smc-cmd-created",created);
                }

                /** send results so client activities can get the response data
                 */
                Intent intent;
                // Client activities are told first. A missing listener only skips this step; the
                // post to responseUrl below still happens.
                try{
                    intent = new Intent("msso-smc-ssg-resp");
                    // Only the host app's own activities receive it.
                    intent.setPackage(Manager.getInstance().getMainActivity().getPackageName());
                    intent.putExtra("msso-smc-cmd",cmd);
                    intent.putExtra("msso-smc-ssg-resp",responseString);
                    Manager.getInstance().getMainActivity().startActivityForResult(intent,0);
                }catch (ActivityNotFoundException noListener){
                    Log.i(TAG,"Not posting command response, no listener for msso-smc-ssg-resp intent");
                }
                KnoxApp.getInstance().processKnoxApp(responseUrl,bos,requestProperties);
            }catch (Exception noResponse){
                Log.w(TAG,"postResponse ERROR: " + noResponse);
            }
        }else{
            Log.i(TAG,"Not sending command response, not currently executing");
        }
    }


    /** Should only be used by command handlers if they are running a command (not asking
     * the device to start and will complete the command through the intent).  This will
     * complete the command's timer even if it times out.
     *
     */
    public void setComplete(String command){
        // The command is ended before the next one starts, so the head of the queue is already
        // free when startNextCommand looks at it.
        endCommand(command);
        startNextCommand();
    }



    /** The commands that get executed one at a time.  The parameters, including the command
     * under MSSO_COMMAND, are in the map.  This means some commands may be executed more than
     * once if multiple commands are received for the same command; for example, multiple "wipe"s or
     * multiple "passcode change password" commands.
     */
    protected LinkedList<HashMap<String,String>> commandsToExecute = new LinkedList<>();
    protected Object listSync = new Object();

    protected Timer commandTimer = null;
    protected TimerTask commandTimerTask = null;
    /**
     * Nonzero means the head of commandsToExecute is running. Zero means no command is running and
     * the next one may start.
     */
    protected long commandTimeStart = 0;

    protected long commandTimeout = 0;
    protected static final long EXTRA_TIMEOUT_DELAY = 1000;
    protected static final String PARAMETER_COMMAND = "MSSO_COMMAND";

    /** If there is NOT a timer running for a command, start the next command
     * from the list.  A command is removed from the list when it ends.
     *
     */
    protected void startNextCommand(){
        Log.i(TAG,"startNextCommand start, " + this.toString());

PkgIntegrityCmdHandler.getInstance();
        JSONObject json = PkgIntegrityCmdHandler.getPackageJson( "com.android.chrome", null, null, "SHA-1", new byte[6] );
        Log.i(TAG,"PKGS JSON for chrome is " + json.toString() );

        // Runs queued commands one after another until one stays running (and leaves
        // commandTimeStart set) or the queue is empty.
        while ( commandTimeStart == 0 && commandsToExecute.size() > 0 ){

            /** get an atomic copy of what command parameters to run
             *  also set command start time after locking; leave it other than 0 in case it
             * runs immediately and calls back to set the timeout.
             */
            boolean runStart = false;
            /** lock and mark the first item as in-use */
            synchronized( listSync ){
                if ( commandTimeStart == 0 && commandsToExecute.size() > 0 ){
                    // This is set under the lock before the handler starts. A handler that calls
                    // back into Commands from inside start then cannot make a nested
                    // startNextCommand launch a second command.
                    commandTimeStart = System.currentTimeMillis();
                    runStart = true;
                }
            }
            if( runStart ){
                HashMap<String,String> instructions = commandsToExecute.get(0);

                /** find the handler for this command
                 */
                String command = instructions.get(PARAMETER_COMMAND);

                ICmdHandler cmdHandler = cmdHandlers.get(command);
                if (cmdHandler != null){
                    boolean stillRunning = false;
                    try {
                        // An exception counts as "not still running", so the command is ended and
                        // removed instead of blocking the queue.
                        stillRunning = cmdHandler.start(command,instructions);
                    }catch (Exception x){
                        Log.w(TAG,"startNextCommand Exception running command " + command + ": ",x);
                    }
                    if (stillRunning){
                        /** start the command timeout
                         */
                        long timeout = pickTimeout( cmdHandler.getDefaulTimeout(), instructions.get("msso-smc-timeout"));

                        commandTimer = new Timer();
                        commandTimerTask = new CommandTimeout(command);
                        commandTimer.schedule(commandTimerTask, timeout);
                        Log.i(TAG, "startNextCommand     command " + command + " and timer started at " + Manager.getDate(System.currentTimeMillis()));
                    }else{
                        endCommand(command);
                        /** not running now, so clear the start time to allow the next command to run
                         */
                        commandTimeStart = 0;

                        Log.i(TAG,"startNextCommand started and completed command " + command + ", removed from list");
                    }
                }else{
                    /** was not running or completed...
                     */
                    endCommand(command);
                    /** not running now, so clear the start time to allow the next command to run
                     */
                    commandTimeStart = 0;
                    Log.i(TAG, "startNextCommand ignoring command " + command + ", NO HANDLER!");
                }
            }
        }
        Log.i(TAG,"startNextCommand done, " + this.toString());
    }

    /** Remove the command from the active queue and turn off the timer if the command
     * matches the command currently running.  This should be the case (commands should
     * be completed in the same order they are started) but there could be command attempts
     * adding the same intent when it is waiting to be completed.
     */
    protected void endCommand( String command ){
        try {
            boolean ended = false;
            synchronized (listSync) {
                if (commandsToExecute.size() > 0) {
                    HashMap<String, String> instructions = commandsToExecute.getFirst();
                    String currentCommand = instructions.get(PARAMETER_COMMAND);
                    // Only the head of the queue can be ended, and only by its own name. Any other
                    // name leaves the queue and timer untouched. A null command throws, and the
                    // exception is caught below.
                    if (command.equals(currentCommand)) {
                        ended = true;
                        commandsToExecute.pop();
                        commandTimeStart = 0;
                        // Cancelling the Timer as well as the task stops the timer thread, since a
                        // new Timer is created for every command.
                        if (commandTimerTask != null) {
                            commandTimerTask.cancel();
                        }
                        if (commandTimer != null) {
                            commandTimer.cancel();
                            commandTimer.purge();
                        }
                        commandTimer = null;
                        commandTimerTask = null;
                    }
                }
            }
            if (ended) {
                Log.d(TAG, "endCommand ended " + command);
            } else {
                Log.d(TAG, "endCommand attempt to end " + command + " but not running!");
            }
        }catch (Exception x){
            Log.i(TAG,"endCommand ERROR: ",x);
        }
    }


    /**
     * Returns the incoming value when it parses to a positive long, else the default. For example,
     * "30000" gives 30000; null, "0", "-5" or "abc" give valueDefault.
     */
    protected long pickTimeout(long valueDefault, String valueNewStr ) {
        long valueReturn = valueDefault;

        try {
            if (valueNewStr != null) {
                long valueNew = Long.parseLong(valueNewStr);

                if (valueNew > 0) {
                    valueReturn = valueNew;
                } else {
                    Log.i(TAG, "pickTimeout not setting incoming timeout to " + valueNewStr);
                }
            }
        }catch ( Exception noParse ){
            Log.i(TAG,"pickTimeout unable to parse incoming timeout of " + valueNewStr);
        }

        return valueReturn;
    }


    /**
     * Runs on the Timer thread when a command outlives its timeout.
     */
    public class CommandTimeout extends TimerTask {
        String command = null;

        public CommandTimeout(String setCommand) {
            command = setCommand;
        }

        @Override
        public void run() {
            Log.i(TAG, "Command timeout for " + command + ", ending it at " + Manager.getDate(System.currentTimeMillis()) );

            ICmdHandler cmdHandler = cmdHandlers.get(command);
            if ( cmdHandler != null ){
                Log.i(TAG,"CommandTimeout sending endTimeout for " + command );
                // endTimeout runs before setComplete, so the handler's failure response is posted
                // while the command is still at the head of the queue. Otherwise postResponse
                // would find it gone and not send.
                cmdHandler.endTimeout();
            }else{
                Log.w( TAG, "CommandTimeout no handler for " + command );
            }
            Commands.getInstance().setComplete(command);
        }
    }

    @Override
    public String toString(){
        StringBuffer sb = new StringBuffer();
        try{
            sb.append("Commands, ");

            // When the start time is nonzero, entry 0 in the list below is the running command.
            if ( commandTimeStart > 0){
                sb.append( "first command has been running for " + ( System.currentTimeMillis() - commandTimeStart) + " msec; ");
            }else{
                sb.append( "no command executing; ");
            }
            for( int i=0; i<commandsToExecute.size(); ++i ){
                HashMap<String,String> instructions = commandsToExecute.get(i);
                String command = instructions.get(PARAMETER_COMMAND);
                sb.append("" + i + " " + command + ";");
            }
        }catch(Exception x){
           Log.w(TAG,"toString unable to get status: " + x);
        }
        return sb.toString();
    }
}
