/*
 * Runs the Knox container commands for the SMC command framework: create a container, remove one,
 * or list the containers this admin owns with their installed packages. When
 * Manager.getApiVersionMajor() is 2 or more, the Knox 2.0 API (KnoxContainerManager) is used;
 * otherwise the Knox 1.x API (EnterpriseContainerManager) is used. start() reads the action and
 * response URL from the instructions and posts a listing at once. For create and remove it only
 * starts the work and returns true, and the outcome is posted later by parseIntent() for broadcast
 * intents, by updateStatus() for the Knox 1.x callback, or by endTimeout(). The fields
 * responseUrl, action, dateStarted and containerId carry that state between the calls, so each new
 * start() overwrites what the previous command left.
 */
package com.dalretec.msso.smc.knox;

import android.app.enterprise.ApplicationPolicy;
import android.app.enterprise.BrowserPolicy;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dalretec.msso.smc.CommandConfig;
import com.dalretec.msso.smc.Commands;
import com.dalretec.msso.smc.ICmdHandler;
import com.dalretec.msso.smc.Manager;
import com.dalretec.msso.smc.PkgIntegrityCmdHandler;
import com.sec.enterprise.knox.ContainerApplicationPolicy;
import com.sec.enterprise.knox.EnterpriseContainerCallback;
import com.sec.enterprise.knox.EnterpriseContainerManager;
import com.sec.enterprise.knox.EnterpriseContainerObject;
import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.container.KnoxContainerManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Command handler that creates, removes and lists Knox containers.
 *
 */
public class KnoxContainerCmdHandler 
    extends EnterpriseContainerCallback 
    implements ICmdHandler
{
	
    /**
     * Log tag used for every message this handler writes.
     */
    private final static String TAG = "SMC KnoxContainer";
    
    /**
     * commands[0] is the command name placed in every response this handler posts, including the
     * asynchronous ones from parseIntent, updateStatus and endTimeout.
     */
    protected String[] commands = CommandConfig.MSSO_SMC_CMDS_KNOX;
    /**
     * Action values matched against the instruction value: index 0 is create, index 1 is remove
     * and index 2 is list, as start() and the result mapping use them.
     */
    protected String[] commandValues = CommandConfig.MSSO_SMC_CMDS_KNOX_VALUES;
    /**
     * parameters[0] is the instruction key whose value is the URL that all responses for the
     * current command are posted to.
     */
    protected String[] parameters = CommandConfig.MSSO_SMC_CMDS_KNOX_PARAMS;
    
    /**
     * Names of the commands this handler depends on: the first admin, enterprise license and Knox
     * license commands, plus the first two Knox app commands. getCommandDependencies() returns
     * this array.
     */
    protected String[] commandDependencies = {
    		CommandConfig.MSSO_SMC_CMDS_ADMIN[0],
    		CommandConfig.MSSO_SMC_CMDS_ENT_LICENSE[0],
    		CommandConfig.MSSO_SMC_CMDS_KNOX_LICENSE[0],
    		CommandConfig.MSSO_SMC_CMDS_KNOX_APP[0],
    		CommandConfig.MSSO_SMC_CMDS_KNOX_APP[1]
    };
    
    /**
     * Knox 1.x class names returned by getClassDependencies(). The Knox 2.0 class
     * KnoxContainerManager is not listed here; it is checked with Manager.classAvailable at each
     * call that needs it.
     */
    protected String[] classes = {
    		"com.sec.enterprise.knox.ContainerApplicationPolicy", 
    		"com.sec.enterprise.knox.EnterpriseContainerCallback",
    		"com.sec.enterprise.knox.EnterpriseContainerManager",
    		"com.sec.enterprise.knox.EnterpriseContainerObject", 
    		"com.sec.enterprise.knox.EnterpriseKnoxManager"
    };
    
    
    /**
     * Broadcast actions returned by getIntents(). parseIntent() matches incoming intents against
     * these same strings.
     */
    protected String[] intents = {
    		"com.samsung.knox.container.creation.status",
    		"com.samsung.knox.container.removed",
    		"enterprise.container.cancelled",
    		"enterprise.container.created.nonactive",
    		"enterprise.container.locked",
    		"enterprise.container.uninstalled",
    		"enterprise.container.remove.progress",
    		"enterprise.container.unmountfailure",
    		"enterprise.container.setup.failure",
    		"enterprise.container.setup.success",
    		"enterprise.container.unlocked"
    };
    
	public String[] getCommands()
	{
		return commands;
	}
	
	public String[] getCommandDependencies()
	{
		return commandDependencies;
	}

	public String[] getClassDependencies()
	{
		return classes;
	}
	
	public String[] getIntents() 
	{
		return intents;
	}

	/**
	 * Time allowed for a command, in milliseconds: 600000 = 10 × 60 × 1000, which is ten minutes.
	 * It covers the wait between start() returning true and a completion arriving.
	 */
	public long getDefaulTimeout()
	{
		return 600000; //10 minutes
	}
	
	/**
	 * Set by start() and reused by every later response, so parseIntent, updateStatus and
	 * endTimeout post to the URL of the command that is in progress.
	 */
	protected String responseUrl = null;
	/**
	 * Action value from the last start(). endTimeout and the failure response echo it.
	 */
	protected String action = null;
	/**
	 * Formatted start time of the current command. Every response for that command repeats it.
	 */
	protected String dateStarted = null;
	/**
	 * Container id of the current command, or -1 for none. A create resets it, a remove sets it to
	 * the target, and updateStatus overwrites it with the id from the callback bundle.
	 */
	protected int containerId = -1;
	
	/**
	 * Start the command, based on the command does the appropriate action
     *
	 */
	public boolean start(String command, HashMap<String, String> instructions)
	{
		// The defaults describe a failure. A branch that succeeds clears error to null, and any
		// path that leaves error set falls through to the shared failure response below.
		boolean stillRunning = false;
		String result = "fail";
		String error = "unknown";
		// The action is the value stored under the command's own key. For example, instructions
		// that map the command to commandValues[1] ask for a remove.
		action = instructions.get(command);
		responseUrl = instructions.get(parameters[0]);
		// Recorded once here so that the immediate response and every asynchronous one carry the
		// same start time.
		dateStarted = Manager.getDate(System.currentTimeMillis());
		
		try
		{
			// When the app is itself running inside a Knox container, the Knox calls are not made
			// at all and only an error is set.
			if(Manager.getInstance().isInKnoxContainer())
			{
		        error = "Knox commands will fail for application inside a Knox Container";
			}
			else
			{
				if(commandValues[0].equals(action))
				{
					// The new id is not known until creation reports back, so any id left over
					// from an earlier command is cleared.
					containerId = -1;
			        Log.d(TAG, "start CREATING CONTAINER");
			        
					// Major version 2 or higher selects the Knox 2.0 API; lower versions use the
					// Knox 1.x API.
					if(Manager.getApiVersionMajor() >= 2)
					{
						error = createContainerWithV19();
					}
					else
					{
						error = createContainerWithV16();
					}

					// A null error means creation was only triggered. Returning true keeps the
					// command open until a creation intent, an updateStatus callback or the
					// timeout ends it.
					stillRunning = (error == null);

				}
				else if(commandValues[1].equals(action))
				{
					// This uses the msso-smc-knox-id instruction if it holds a non-negative
					// number. Otherwise it falls back to the lowest owned container id, or -1 when
					// there are none.
					containerId = getContainerId(instructions);
					
					// The id is checked against the owned containers before any removal is
					// attempted, so a bad or missing id gets a clear error instead of a Knox error
					// code.
					if(containerExists(containerId))
					{
						Log.d(TAG,  "start REMOVING CONTAINER " + containerId );
						
						if(Manager.getApiVersionMajor() >= 2)
						{
							error = removeContainerWithV19(containerId);
						}
						else
						{
							error = removeContainerWithV16(containerId);							
						}						
						
						//if there was an error then there is nothing else to do, otherwise
						//will wait until process is complete
						stillRunning = (error == null); //if failure then there's nothing more to do
					}
					else
					{
						stillRunning = false;
						error = "Container " + containerId + " cannot be removed, does not exist"; 
					}
				}
				else if(commandValues[2].equals(action))
				{
					// Listing finishes synchronously: nothing is left running and no error is
					// reported.
					stillRunning = false;
					error = null;
					
					JSONObject containerInfo = new JSONObject();
					
			    	// containersOwnedByAdmin builds a new map on each call and returns it empty
			    	// when nothing is found or the Knox calls fail.
			    	Map<Integer, String> containers = containersOwnedByAdmin();
			    	
			    	if(containers != null && containers.size() > 0)
			    	{
			    		// The count is sent as a string. With two containers the object becomes
			    		// {"count":"2","containers":[...]}.
			    		containerInfo.put("count", Integer.toString(containers.size()));	
			    		
			    		JSONArray jArray = getInstalledPackageInfo(containers);
			    		containerInfo.put("containers", jArray);
			    	}
			    	else
			    	{
			    		containerInfo.put("count", "0");
			    	}
					
	            	// The success response is posted here. error stays null, so the shared failure
	            	// block after the try is skipped.
	            	Commands.getInstance().postResponse(
	            			responseUrl, 
	            			command, 
	            			action, 
	            			"success",
	            			null,
	            			"containerInfo",
	            			containerInfo,
	            			null,
	            			null,
	            			"apiVersion", Manager.getApiVersionString(),
	            			"dateStarted", dateStarted); 
				}
				else
				{
					// Any action other than the three configured values is reported as an error
					// and nothing is left running.
					stillRunning = false;
					error = "Unknown command " + command + " action: " + action;
				}
			}
		}
		catch(Exception x)
		{
			// Any exception thrown by the Knox calls, JSON building or posting turns into a
			// failure response that includes the exception text.
			stillRunning = false;
			error = "Command " + command + " Exception: " + x;
	        Log.w(TAG, "Unable to start command " + commands[0] +
	        		" action " + action + ", EXCEPTION: " , x);
		}

		// This is the single failure exit for every branch above: one "fail" response is posted
		// and the command is not kept open.
		if(error != null)	
		{
			// The info text names the first unmet precondition, checked in this order: running
			// inside a container, not an active admin, Knox license not activated, ELM license not
			// activated. For example, an app that is an admin but has no Knox license gets the
			// Knox License message even if ELM is also missing.
			String extraInfo = "SMC Application is active admin, entered both Knox and ELM licenses";
			if(Manager.getInstance().isInKnoxContainer())
			{
				extraInfo = "SMC Application is running inside container, Knox commands would result in error";
			}
			else if(!Manager.getInstance().isActiveAdmin())
			{
				extraInfo = "SMC Application has not entered admin mode, Knox commands would result in error";				
			}
			else if(!KnoxLicenseCmdHandler.getInstance().isActivated())
			{
				extraInfo = "SMC Application has not activated Knox License, Knox commands would result in error";				
			}
			else if(!EnterpriseLicenseCmdHandler.getInstance().isElmActivated())
			{
				extraInfo = "SMC Application has not activated Enterprise License, Knox commands would result in error";				
			}

			
        	// Posts the failure under commands[0] with the failing action, the error text and the
        	// precondition info.
        	Commands.getInstance().postResponse(
        			responseUrl, 
        			commands[0], 
        			action, 
        			result,
        			error,
        			null,
        			null,
        			"apiVersion", Manager.getApiVersionString(),
        			"dateStarted", dateStarted,
        			"info", extraInfo,
        			"apiVersion", Manager.getApiVersionString());
			
			// After a failure has been posted, the command is never kept running, even if a branch
			// above had set true.
			stillRunning = false;
		}
		
		return stillRunning;
	}
	
    /**
     * Turns a Knox broadcast into a response for the pending create or remove. It returns
     * commands[0] when a response was posted and null when the intent was only logged or was null.
     */
    public String parseIntent(Intent intent)
    {   
    	String actionResult = null;
    	String error = null;
    	// -999 marks an intent that carries no container id. That value is what gets reported as
    	// msso-smc-knox-id in that case.
    	int containerId = -999;
    	
    	if(intent == null)
    	{
    		return null;
    	}

    	try
    	{
    		// The containerid extra is read for every action. Creation status replaces it with the
    		// code extra below.
    		containerId = intent.getIntExtra("containerid", containerId);
    		if("com.samsung.knox.container.creation.status".equals(intent.getAction()))
    		{
    			actionResult = commandValues[0]; //create
    			// For creation status, a code of 0 or more is the new container id and a negative
    			// code is an error. For example, code -1012 produces the error "Container Creaton
    			// ERROR -1012: MAX LIMIT REACHED".
    			containerId = intent.getIntExtra("code", containerId);
    			if(containerId >= 0)
    			{
    				Log.i(TAG, "Container " + containerId + " has been created");
    			}
    			else
    			{
    				error = "Container Creaton ERROR " + containerId; 
    				// Known negative codes get a readable suffix; any other code gets the UNKNOWN
    				// ERROR CODE suffix.
    				switch(containerId)
    				{
    				case -1004:
        				error+= ": NO ADMIN APK";
        				break;
    				case -1005:
        				error+= ": NO_CONFIGURATION_TYPE";
        				break;
    				case -1008:
        				error+= ": ADMIN_INSTALLATION_FAILED";
        				break;
    				case -1009:
        				error+= ": ADMIN_ACTIVATION_FAILED";
        				break;
    				case -1011:
        				error+= ": FILESYSTEM ERROR";
        				break;
    				case -1012:
        				error+= ": MAX LIMIT REACHED";
        				break;
    				case -1014:
        				error+= ": INTERNAL ERROR";
        				break;
    				case -1016:
        				error+= ": CREATION ALREADY IN PROGRESS";
        				break;
    				case -1017:
        				error+= ": CREATION CANCELLED";
        				break;
    				case -1018:
        				error+= ": CREATION FAILED, TIMA DISABLED";
        				break;
    				default:
        				error+= ": UNKNOWN ERROR CODE";
    				} 
    				Log.w(TAG, error);
    			}
    		}
        	else if("com.samsung.knox.container.removed".equals(intent.getAction()))
        	{
        		// A removal broadcast completes the remove command with success, because no error
        		// is set.
        		actionResult = commandValues[1]; //remove
        		Log.i(TAG, "Container " + containerId + " has been removed");
        	}
        	else if("enterprise.container.locked".equals(intent.getAction()))
        	{
        		// Lock, unlock and removal-progress broadcasts leave actionResult null, so they
        		// are only logged and no response is posted.
        		Log.d(TAG, "Container is locked by admin.");
        	}
        	else if("enterprise.container.remove.progress".equals(intent.getAction()))
        	{
        		Log.d(TAG, "Container removal has been started.");
        	}
        	else if("enterprise.container.cancelled".equals(intent.getAction()))
        	{
        		// Cancellation completes the create command as a failure.
        		actionResult = commandValues[0]; //create
        		error = "Container creation is cancelled.";
        		Log.i(TAG, "Container creation has been cancelled");
        	}
        	else if("enterprise.container.unlocked".equals(intent.getAction()))
        	{
        		Log.d(TAG, "Container has been unlocked");
        	}
        	else if("enterprise.container.setup.success".equals(intent.getAction()))
        	{
        		// Setup success completes the create command with no error, which is reported as
        		// success.
        		actionResult = commandValues[0]; //create
        	}
        	else if("enterprise.container.setup.failure".equals(intent.getAction()))
        	{
        		actionResult = commandValues[0]; //create
        		// Setup failure completes the create command as a failure.
        		error = "Container setup failure.";
        	}
        	else if("enterprise.container.uninstalled".equals(intent.getAction()))
        	{
        		// Uninstallation completes the remove command as a success.
        		actionResult = commandValues[1]; //remove
        		Log.w(TAG, "Container is successfully removed.");
        	}
        	else if("enterprise.container.unmountfailure".equals(intent.getAction()))
        	{
        		actionResult = commandValues[1]; //remove
        		// An unmount failure still completes the remove command, but it is reported as a
        		// failure with this error.
        		error = "Container is removed, However the unmount failed.";
        	}
        	else if("enterprise.container.created.nonactive".equals(intent.getAction()))
        	{
        		// A created-but-not-active container is reported as a successful create.
        		actionResult = commandValues[0]; //create
        		Log.i(TAG, "Container has been created");
        	}
        	else if("enterprise.container.cancelled".equals(intent.getAction()))
        	{
        		actionResult = commandValues[0]; //create
        		error = "Container cancelled";
        	}
        	else if("enterprise.container.setup.failure".equals(intent.getAction()))
        	{
        		actionResult = commandValues[0]; //create
        		error = "Container setup failure";
        	}
        	else if("enterprise.container.setup.success".equals(intent.getAction()))
        	{
        		actionResult = commandValues[0]; //create
        	}

        	else if("enterprise.container.created.nonactive".equals(intent.getAction()))
        	{
        		actionResult = commandValues[0]; //create
        		error = "Container created, but not active";
        	}
        	else if("enterprise.container.locked".equals(intent.getAction()))
        	{
        		Log.d(TAG, "Container locked");
        	}
        	else if("enterprise.container.uninstalled".equals(intent.getAction()))
        	{
        		Log.d(TAG, "Container uninstalled");
        	}
        	else if("enterprise.container.unmountfailure".equals(intent.getAction()))
        	{
        		Log.d(TAG, "container unmount failure");
        	}
        	else if("enterprise.container.unlocked".equals(intent.getAction()))
        	{
        		Log.d(TAG, "Container unlocked");
        	}
    	}
    	catch(Exception e)
    	{
    		// An exception here is only logged. If actionResult was already set before it was
    		// thrown, the response below is still posted.
    		Log.w(TAG, "Exception parsing intent: ", e);
    	}
    	    	
    	// A response is posted only for intents that ended a create or remove; all other intents
    	// return null.
    	if(actionResult != null)
    	{
    		String result = "success";
    		// Any error text turns the result into "fail"; otherwise the result is "success".
    		if(error != null) 
    		{
    			result = "fail";
    		}
    		
			// The precondition info is chosen in the same order as in start().
			String extraInfo = "SMC Application is active admin, entered both Knox and ELM licenses";
			if(Manager.getInstance().isInKnoxContainer())
			{
				extraInfo = "SMC Application is running inside container, Knox commands would result in error";
			}
			else if(!Manager.getInstance().isActiveAdmin())
			{
				extraInfo = "SMC Application has not entered admin mode, Knox commands would result in error";				
			}
			else if(!KnoxLicenseCmdHandler.getInstance().isActivated())
			{
				extraInfo = "SMC Application has not activated Knox License, Knox commands would result in error";				
			}
			else if(!EnterpriseLicenseCmdHandler.getInstance().isElmActivated())
			{
				extraInfo = "SMC Application has not activated Enterprise License, Knox commands would result in error";				
			}

			
        	// Posts the completion with the container id from the intent. That id is -999 when
        	// neither the containerid extra nor the code extra was present.
        	Commands.getInstance().postResponse(
        			responseUrl, 
        			commands[0], 
        			actionResult, 
        			result,
        			error, 
        			null, 
        			null, 
        			"dateStarted", dateStarted,
        			"msso-smc-knox-id", Integer.toString(containerId),
        			"apiVersion", Manager.getApiVersionString(),
        			"info", extraInfo);

    		// Returning the command name signals that the pending command has finished.
    		return commands[0];
    	}

    	return null;
    }

    /**
     * method called when command has timed out
     */
    public void endTimeout()
    {
		// The precondition info is chosen in the same order as in start().
		String extraInfo = "SMC Application is active admin, entered both Knox and ELM licenses";
		if(Manager.getInstance().isInKnoxContainer())
		{
			extraInfo = "SMC Application is running inside container, Knox commands would result in error";
		}
		else if(!Manager.getInstance().isActiveAdmin())
		{
			extraInfo = "SMC Application has not entered admin mode, Knox commands would result in error";				
		}
		else if(!KnoxLicenseCmdHandler.getInstance().isActivated())
		{
			extraInfo = "SMC Application has not activated Knox License, Knox commands would result in error";				
		}
		else if(!EnterpriseLicenseCmdHandler.getInstance().isElmActivated())
		{
			extraInfo = "SMC Application has not activated Enterprise License, Knox commands would result in error";				
		}

		
    	// Reports the pending command as failed with the error "timeout". It uses the action and
    	// response URL saved by start().
    	Commands.getInstance().postResponse(
    			responseUrl, 
    			commands[0], 
    			action, 
    			"fail",
    			"timeout",
    			null,
    			null,
    			"dateStarted", dateStarted,
    			"info", extraInfo);       	
    }

    
	/**
	 * return a JSON object of the results
	 */
	public JSONObject getStatusDescription()
	{
    	// Returns null when the app is running inside a Knox container, or when an exception is
    	// thrown before the object is built.
    	JSONObject json = null;
        try 
        {    
        	if(!Manager.getInstance().isInKnoxContainer())
        	{
        		json = new JSONObject();
        		Map<Integer, String> containers = containersOwnedByAdmin();
        		// This is the number of owned containers, stored as a number rather than a string.
        		json.put("containersOwnedByAdmin", containers.size());	
				JSONArray array = new JSONArray();
        		if(containers.size() > 0)
        		{
        			for(Integer id : containers.keySet()) 
    				{
    					String name = containers.get(id);
    					
    					//{ "container_id": "container_name" }
    					JSONObject itemContainer = new JSONObject();
    					// Each array entry is a single-key object that maps the id to the name.
    					// For example, container 100 becomes {"100": name}.
    					itemContainer.put(id.toString(), name);
    					
    					array.put(itemContainer);
    				}
        		}
				// The containers array is always added, even when it is empty, whenever the app is
				// not running inside a container.
				json.put("containers", array);
        	}
        }
        catch(Exception badArray)
        {
            Log.w(TAG, "getStatus unable to get results: " + badArray);
        }
        
        return json;
	}

	

	/**
	 * Containers owned by this admin, keyed by container id, with the container
	 * name as value.  Empty if none are found or the Knox APIs fail.
	 */
	public Map<Integer, String> containersOwnedByAdmin()
	{
    	// Starts empty, so callers always get a map. Failures are logged and leave it empty or
    	// partly filled.
    	Map<Integer, String> containers = new HashMap<Integer, String>();
		
		if(Manager.getApiVersionMajor() >= 2)
		{
			try
			{
			    // The class is checked first so that devices without the Knox 2.0 classes skip the
			    // calls instead of failing on them.
			    if(Manager.classAvailable("com.sec.enterprise.knox.container.KnoxContainerManager"))
			    {
			    	List<Integer> list = KnoxContainerManager.getContainers();
			    	if(list != null && list.size() > 0)
			    	{
			    		for(int containerInt : list)
			    		{
			    			// The name comes from each container's configuration type.
			    			String name = KnoxContainerManager.getConfigurationType(containerInt).getName();
			    			containers.put(containerInt, name);
			    		}
			    	}
			    }
			}
			catch(Throwable t)
			{
		        // Catching Throwable also covers errors raised while linking the Knox classes, not
		        // only exceptions.
		        Log.d(TAG, "containerOwnedByAdmin knox2.0 EXCEPTION: " + t);
			}
		}
		else
		{
			try
			{
			    if(Manager.classAvailable("com.sec.enterprise.knox.EnterpriseContainerObject"))
			    {
			    	// Knox 1.x path: lists the containers owned by this admin, with their ids and
			    	// names.
			    	EnterpriseContainerObject[] ownContainers = EnterpriseContainerManager.getOwnContainers();
			    	if(ownContainers != null && ownContainers.length > 0)
			    	{
			    		for(EnterpriseContainerObject container : ownContainers)
			    		{
			    			containers.put(container.getContainerId(), container.getContainerName());		    		
			    		}
			    	}
			    }
			}
			catch(Exception x)
			{
		        // On the Knox 1.x path only Exceptions are caught, so errors other than exceptions
		        // propagate to the caller.
		        Log.d(TAG, "containerOwnedByAdmin EXCEPTION: " + x);
			}
		}
		
    	return containers;
	}

	/**
	 * starts from -1, when list of containers found will reset to lowest number found
	 * which is usually first container created.
	 * 
	 * @return container id or less than 0 if no containers
	 */
	public int getFirstContainerId()
	{
		// -1 means no container was found. Any owned id replaces it on the first pass.
		int returnContainerId = -1;
		try
		{
			Map<Integer, String> containers = containersOwnedByAdmin();
			for(int thisContainerId : containers.keySet())
			{
				// Keeps the lowest id. For example, owned ids {102, 100, 101} return 100.
				if(returnContainerId < 0 || thisContainerId < returnContainerId)
				{
					returnContainerId = thisContainerId;
				}
			}				
		}
		catch(Exception x)
		{
			Log.w(TAG, "getFirstContainerId EXCEPTION: " + x);
		}
		return returnContainerId;
	}

	/**
	 * Checks to see if container ID exists
	 * 
	 * @param containerIdExists container id to look for
	 * @return true if a container with that id is owned by this admin
	 */
	public boolean containerExists(int containerIdExists)
	{
		// false unless an owned container has exactly this id. This includes the case where the
		// Knox calls fail and the map is empty.
		boolean exists = false;
		try
		{
			Map<Integer, String> containers = containersOwnedByAdmin();
			for(int thisContainerId : containers.keySet())
			{
				if(containerIdExists == thisContainerId)
				{
					exists = true;
					break;
				}
			}				
		}
		catch(Exception x)
		{
			Log.w(TAG, "containerExists EXCEPTION: " + x);
		}
		return exists;
	}
	
	 /**
     * Tries to return the correct ContainerId, will start by finding
	 * value from instructions.  If not found will try to get the first
	 * container id.
     * 
     */
	public int getContainerId(HashMap<String, String> instructions)
	{
		// -1 means no id was given, and it triggers the fallback below.
		int returnContainerId = -1;
    	String containerIdStr = null;
    	try 
    	{
            //if containerid parameter sent, will use
    		containerIdStr = instructions.get("msso-smc-knox-id");
            if(containerIdStr != null)
            {
            	// A non-numeric value throws here and is logged, which leaves -1. For example,
            	// "abc" falls back to the first container.
            	returnContainerId = Integer.parseInt(containerIdStr);
            }
            
    	} 
    	catch(Exception x) 
    	{ 
             Log.w(TAG, "start container remove, unable to determine container from " + containerIdStr);
    	}
    	
    	// A negative id, whether given explicitly (such as "-5") or left after a parse failure, is
    	// replaced by the lowest owned id. That id is still -1 if there are no containers.
    	if(returnContainerId < 0)
    	{
	    	//no usable id given, fall back to the first container
    		returnContainerId = getFirstContainerId();
    	}
    	
    	return returnContainerId;
	}
	
	
    /**
     * Sets the browser HTTP proxy of container 1
     * 
     * @param setProxy proxy to set
     * @return true if the proxy was set
     */
    public boolean setBrowserHttpProxy(String setProxy)
    {
    	// Stays false unless the browser policy reports that the proxy was set.
    	boolean resultSet = false;
    	
        try {
              EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();
              // The container id is fixed at 1 here, so the proxy is applied only to container 1.
              EnterpriseContainerManager containerMgr = ekm.getEnterpriseContainerManager(1);
              BrowserPolicy browserPolicy = containerMgr.getBrowserPolicy();
              boolean result = browserPolicy.setHttpProxy(setProxy);
              if(result) {
            	  resultSet = true;
                  Log.d(TAG, " setHttpProxy is success !!!");
              } else {
            	  Log.d(TAG, " setHttpProxy is failure !!!");
              }
        } catch(SecurityException e) { 
            // Only SecurityException is caught; any other exception propagates to the caller.
            Log.w(TAG, "SecurityException: " +e );
            }  
        return resultSet;
    }
        
    /**
     * Reads the browser HTTP proxy of container 1. It returns null when none is set or when a
     * SecurityException occurs.
     */
    public static String getBrowserHttpProxy()
    {
    	String resultProxy = null;
    	
        try {
            EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();
            EnterpriseContainerManager containerMgr = ekm.getEnterpriseContainerManager(1);
            BrowserPolicy browserPolicy = containerMgr.getBrowserPolicy();
            
            //get the proxy which is set earlier.
            String ip_port = browserPolicy.getHttpProxy();
            if(ip_port != null) 
            {
            	resultProxy = ip_port;
                Log.d(TAG, " Proxy settings = " +ip_port );
            } 
            else 
            {
                Log.d(TAG, "No proxy has been set yet.");          
            }
          } catch (SecurityException e) {  
              Log.w(TAG, "SecurityException: " + e);
          }  

        return resultProxy;
    }
    
    
    /**
     * Knox 1.x callback that reports progress after this handler is passed to createContainer or
     * removeContainer. Only the create and remove outcome codes post a response and complete the
     * command; the other codes are only logged.
     */
    public void updateStatus(int errorcode, Bundle data)
    {
    	String actionResult = null;
    	String result = "fail";
    	String error = "unknown";
    	// Overwrites the field with the id from the callback. Bundle.getInt returns 0 when the key
    	// is absent.
    	containerId = data.getInt("containerid");
    	int pmErrorCode = data.getInt("pmerrorcode");
    	String packageName = data.getString("packageName");
    	String packageStatus = data.getString("packageInstallStatus");
    	String mountStatusPrimary = data.getString("primaryMountStatus");
    	String mountStatusSecondary = data.getString("secondaryMountStatus");
    	data.getInt("apksCount");
    	
        // Codes 1001 and 1003 are create and remove successes. Codes 1002, 1005 and 1016 are
        // create or remove failures. The remaining known codes report package, mount or password
        // events for the log only.
        switch(errorcode)
        {
        case 1001:
        	actionResult = commandValues[0]; //create
        	result = "success";
        	error = null;
            Log.w(TAG, "Container " + containerId + " success, package " + packageName);
            break;
            
        case 1002:
        	actionResult = commandValues[0]; //create
        	result = "fail";
        	error = "Container setup failure";
            break;
            
        case 1003:
        	actionResult = commandValues[1]; //remove
        	result = "success";
        	error = null;
            Log.i(TAG, "Container " + containerId + " Successfully removed.");
            break;
            
        case 1005:
        	actionResult = commandValues[1]; //remove
        	result = "fail";
        	error = "Container remove unmount failed, Samsung recommends Rebooting device";
            break;
            
        case 1016:
        	actionResult = commandValues[0]; //create
        	result = "fail";
        	error = "Container " + containerId + " creation has been cancelled";
            break;
            
        case 1006:
            Log.i(TAG, "updateStatus " + containerId + " package successfully installed: " + packageName);
            break;
            
        case 1007:
            Log.w(TAG, "Container " + containerId + " package install failure for " + packageName +
                    " error: " + pmErrorCode);
            break;
            
        case 1008:
            Log.i(TAG, "updateStatus " + containerId + " package successfully uninstalled: " + packageName);
            break;
            
        case 1009:
            Log.w(TAG, "Container " + containerId + " package uninstall failure for " + packageName +
                    " error: " + pmErrorCode);
            break;
            
        case 1010:
            Log.i(TAG, "Container " + containerId + " Mounting is completed, status primary " +
                    mountStatusPrimary + " and secondary " + mountStatusSecondary);
            break;
            
        case 1011:
            Log.i(TAG, "Container " + containerId + " app install of " + packageName +", result: " +
                    packageStatus);
            break;
            
        case 1012:
            Log.i(TAG, "Container " + containerId + " Change password succeeded.");
            break;
            
        case 1013:
            Log.i(TAG, "Container " + containerId + " Change password failed.");
            break;
            
        case 1014:
            Log.w(TAG, "Container " + containerId + " Verify password is successful.");
            break;
            
        case 1015:
            Log.w(TAG, "Container " + containerId + " Verify password failed.");
            break;
            
        default:
        	Log.w(TAG, "Container " + containerId + " Unknown result, errocode " + errorcode);
        }
        
    	// A response is posted only when the code ended a create or remove, so package and
    	// password events never close the command.
    	if(actionResult != null)
    	{
        	Commands.getInstance().postResponse(
        			responseUrl, 
        			commands[0], 
        			actionResult, 
        			result,
        			error, 
        			null, 
        			null, 
        			"msso-smc-knox-id", Integer.toString(containerId),
        			"apiVersion", Manager.getApiVersionString());

        	// Marks commands[0] as complete with Commands once its final response has been posted.
        	Commands.getInstance().setComplete(commands[0]);
    	}
    }

    /**
     * Starts the Knox V1.1 container creation process. Possible failures if
     * there is exception calling API or SMC not yet in admin or license not validated.
     * 
     * @return null if success, otherwise reason failed in triggering container
     */
	protected String createContainerWithV16()
	{
		// Fails at once with a message when the Knox 1.x classes are absent, before any Knox call
		// is made.
		if(!Manager.classAvailable("com.sec.enterprise.knox.ContainerApplicationPolicy"))
		{
			return "Knox 1.1 APIs not available";
		}
		
		String error = null;
        try 
        {
            // Passing this handler as the callback routes creation progress to updateStatus. A
            // true result only means the request was accepted.
            if(EnterpriseContainerManager.createContainer(this))
            {
                Log.w(TAG, "createContainerWithV16 success");
            }
            else
            {
            	error = "Command to create container failed";
                Log.w(TAG, "createContainerWithV16 failed, returned FALSE");
            }
        } 
        catch(Exception x) 
        { 
        	// The error text also tells the user to verify admin mode and both licenses, since
        	// those are the preconditions start() reports on.
        	error = "Unable to create container: " + x.toString() + ", verify that application is in admin mode, and both enterprise and knox licenses have been activated and validated.";
            Log.w(TAG, "createContainerWithV16 " + error);
        }
        return error;
	}

	/**
     * Starts the Knox V2.0 container creation process. Possible failures if
     * there is exception calling API or SMC not yet in admin or license not validated.
     * 
	 * @return null if success, otherwise reason failed in triggering container
	 */
	protected String createContainerWithV19()
	{		
		// null means creation was initiated. Any other value is the reason it was not.
		String error = null;
        if(Manager.classAvailable("com.sec.enterprise.knox.container.KnoxContainerManager"))
        {
	        try
	        {
	        	// Configuration type requested for the new Knox 2.0 container.
	        	final String containerTypeName = "knox-b2b"; 
	        	// This is a local variable, not the field. A non-negative return is the new
	        	// container id and a negative one is an error code.
	        	int containerId = KnoxContainerManager.createContainer(containerTypeName);
	            Log.i(TAG, "createContainerWithV19 created container, containerId " + containerId );        		
	
	            // Negative codes are mapped to readable messages. For example, -1012 becomes "Max
	            // Limit Reached" and an unlisted code such as -7 becomes "unknown error code: -7".
	            if(containerId < 0)
	            {
	            	switch(containerId)
	            	{
		                case -1:
		                	error = "TZ Keystore Error";
		                	break;
		                	
		                case -2:
		                	error = "TZ Keystore Init Failed";
		                	break;
	            		
		            case -65546:
		                   error = "TZ Common Init Error";
		                   break;
		
		            case -65548:
		                    error = "TZ Common Init Error Tamper Fuse Fail";
		                    break;
		                    
		            case -65547:
		                    error = "TZ Common Init Uninitialized Secure Memory";
		                    break;
		
		            case -65550:
		                   error = "TZ Common Init MSR Modified";
		                   break;
		                   
		            case -65549:
		                   error = "TZ Common Init MSR Mismatch";
		                   break;
		                   
		            case -65537:
		                   error = "TZ Common Communication Error";
		                   break;
		
		            case -65538:
		                   error = "TZ Common Close Communication Error";
		                   break;
		                   
		            case -65539:
		                    error = "TZ Common Response Request Mismatch";
		                    break;
		                    
		            case -65542:
		                    error = "TZ Common Null Pointer Exception";
		                    break;
		
		            case -65541:
		                   error = "TZ Common Internal Error";
		                   break;
		                   
		            case -65543:
		                    error = "TZ Common Undefined Error";
		                    break;
		                      
		            case -1012:
		                    error = "Max Limit Reached";
		                    break;
		
		            case -1018:
		                    error = "Creation Failed, TIMA Disabled";
		                    break;
	            		
	            	case -1014:
	            			error = "Internal Error, may be Knox 1.1, Knox 2.0 not supported";
	            			break;
	            			
	
	            	case -1016:
	                    error = "Creation Already in Progress";
	                    break;
	                    
	            	case -1009:
	                    error = "Admin Activation Failed";
	                    break;
	            		
	            	case -1008:
	                    error = "Admin Installation Failed";
		                break;
		                
	            	case -1004:
	                    error = "No Admin APK";
		                break;
		                
	            	case -1005:
	                    error = "No Configuration Type";
	                    break;
	            		
	            	case -1011:
	                    error = "Filesystem Error";
	                    break;
	            		
	            	default:
	            		error = "unknown error code: " + containerId;
	            	}
	            	
                    Log.w(TAG, "Container creation FAILED: " + error);
	            }
	            else
	            {
                    Log.i(TAG, "Container creation INITIATED, id " + containerId);
                    error = null;
	            }
	        } 
	        catch(Exception x) 
	        { 
                // Any exception from the Knox call becomes the error, with a hint to verify admin
                // mode and both licenses.
                error = x.toString() + ", verify that application is in admin mode, and both enterprise and knox licenses have been activated and validated.";
	            Log.w(TAG, "Container creation FAILED, EXCEPTION: ",
	            		x);
	        }		
        }
        else
        {
        	// Without the Knox 2.0 classes no call is attempted and this error is returned.
        	error = "Error, Knox 2.0 APIs not available";
        }
		
		return error;
	}

	/**
	 * Remove the container specified by the container identifier
	 * @param containerId identifier of Knox container being removed.
	 * @return null if success, otherwise the reason removing the container failed
	 */
	protected String removeContainerWithV16(int containerId)
	{	
		// Fails at once when the Knox 1.x classes are absent.
		if(!Manager.classAvailable("com.sec.enterprise.knox.ContainerApplicationPolicy"))
		{
			return "Error, Knox 1.1 APIs not available";
		}
	
		String error = null;
    	// Passing this handler as the callback routes the removal outcome to updateStatus.
    	// Exceptions thrown here are not caught and reach start()'s handler.
    	if(EnterpriseContainerManager.removeContainer(containerId, this))
    	{
    		Log.w(TAG, "start, command " + commands[0] + " action " + action + 
    				" returned true");
    	}
    	else
    	{
    		error = "Unable to remove container " + containerId;
    		Log.w(TAG, "removeContainerWithV16 " + error);
    	}
    	
		return error;
	}
	
	/**
	 * Remove the container specified by the container identifier
	 * @param containerId identifier of Knox container being removed.
	 * @return null if success, otherwise the reason removing the container failed
	 */
	protected String removeContainerWithV19(int containerId)
	{
		if(!Manager.classAvailable("com.sec.enterprise.knox.container.KnoxContainerManager"))
		{
			return "Error, Knox 2.0 APIs not available";
		}
		
		String error = null;
        try
		{
            // A return of 0 means success; any other value is an error code mapped below.
            int errorCode = KnoxContainerManager.removeContainer(containerId);

            if(errorCode != 0)
            {
            	// -1014 and -1202 get specific messages, and any other code is quoted. For
            	// example, -5 gives "Error removing container 7, error code -5" for container 7.
            	switch(errorCode)
            	{
	            	case -1014:
	            		error = "Error removing container " + containerId + ", internal error";
	            		break;
	
	            	case -1202:
	            		error = "Error removing container " + containerId + ", id does not exist";
	            		break;
	            		
	            	default:
	            		error = "Error removing container " + containerId + ", error code " + errorCode;
            	}
            }
		}
        catch(SecurityException e)
        {
        	// Only SecurityException is caught; other exceptions propagate to start().
        	error = "Error removing container: " + e.toString();
        	Log.w(TAG, "removeContainerWithV19 EXCEPTION:", e);
        }

        if(error == null)
        {
        	Log.d(TAG, "removeContainerWithV19 success!");
        }
        else
        {
        	Log.w(TAG, "removeContainerWithV19 failed, " + error);        	
        }
		
		return error;
	}

	
	/**
	 * @param containerIds map of container id to container name
	 * @return one JSON object per container with its id, name and packages
	 */
	protected JSONArray getInstalledPackageInfo(Map<Integer, String> containerIds)
	{
		// Builds one object per container holding "id", "name" and "packages". If a container
		// fails, its object gets an "error" field instead and is still added.
		JSONArray outer = new JSONArray();
		
    	for(int containerId : containerIds.keySet())
    	{
    		JSONObject container = new JSONObject(); 	
    		try
    		{
    			String containerName = containerIds.get(containerId);
    			container.put("id", Integer.toString(containerId));
    			container.put("name", containerName);
    			JSONArray packages = new JSONArray();
		        // getInstalledPackageList never returns null. On failure its two entries, "error"
		        // and the message, go through getPackageJson like package names.
		        String[] pkgs = getInstalledPackageList(containerId);
		        if(pkgs != null)
		        {
		            for (String packageName : pkgs) {
		        		// Each package is described by getPackageJson with SHA-1 passed as the
		        		// digest algorithm.
		        		packages.put(PkgIntegrityCmdHandler.getPackageJson(packageName, null, null, "SHA-1", null));
		            }
		        }
		        container.put("packages", packages);	        	
	    	}
    		catch(Exception x)
    		{
    			Log.w(TAG, "getInstalledPackages failed: " + x);
    			try
        		{
    	    		container.put("error", x.toString());
        		}
        		catch(Exception y)
        		{
        			Log.w(TAG, "getInstalledPackages unable to add error to json: " + y);
        		}	    		
    		}
    		// The container object is added whether or not building it succeeded.
    		outer.put(container);
    	}
		return outer;
	}
	
	/**
	 * @param containerId to get list of packages for
	 * @return will at least have at least 2 entries, with 'error' being first
	 */
	protected String[] getInstalledPackageList(int containerId)
	{
		// Stays null until one of the policy calls returns a list. error holds the reason used if
		// it does not.
		String[] returnPkgs = null;
		String error = "Unknown";
		if(Manager.getApiVersionMajor() >=2)
		{
			if(Manager.classAvailable("com.sec.enterprise.knox.container.KnoxContainerManager"))
			{
				try
		        {
			        EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();
			        if(ekm != null)
			        {
			        	// The main activity is passed as the context for the container's manager.
			        	KnoxContainerManager kmcm = ekm.getKnoxContainerManager(Manager.getInstance().getMainActivity(), containerId);
			            if(kmcm != null)
			            {
			            	ApplicationPolicy appPolicy = kmcm.getApplicationPolicy();
			            	if(appPolicy != null)
			            	{
			                    // Knox 2.0 path: the ids of the installed applications in the
			                    // container.
			                    returnPkgs = appPolicy.getInstalledApplicationsIDList();
			            	}
			            	else
			            	{
			            		error = "Unable to retrieve ApplicationPolicy for Knox 2.0";
			            	}
			            }
			            else
			            {
		            		error = "Unable to retrieve KnoxContainerManager for Knox 2.0";
			            }
			        }
			        else
			        {
		        		error = "Unable to retrieve EnterpriseKnoxManager for Knox 2.0";
			        }
		        }
		        catch(Exception x) {
		        	error = "Exception getting package list: " + x;
		        }
			}
			else
			{ 
				error = "Unable to retrieve package list for Knox 2.0, classes not present";
			}
		}
		else
		{
			try
	        {
		        EnterpriseKnoxManager ekm = EnterpriseKnoxManager.getInstance();
		        if(ekm != null)
		        {
		        	EnterpriseContainerManager containerMgr = ekm.getEnterpriseContainerManager(containerId);
		            if(containerMgr != null)
		            {
		            	ContainerApplicationPolicy cap = containerMgr.getContainerApplicationPolicy();
		            	if(cap != null)
		            	{
		                    // Knox 1.x path: the packages reported by the container's application
		                    // policy.
		                    returnPkgs = cap.getPackages();
		            	}
		            	else
		            	{
		            		error = "Unable to retrieve ContainerApplicationPolicy for Knox 1.x";
		            	}
		            }
		            else
		            {
	            		error = "Unable to retrieve EnterpriseContainerManager for Knox 1.x";
		            }
		        }
		        else
		        {
	        		error = "Unable to retrieve EnterpriseKnoxManager for Knox 1.x";
		        }
	        }
	        catch(Exception x) {
	        	error = "Unable to retrieve package list for Knox 1.x: " + x;
	        }
		}

		//on failure return the error message in place of the package list
		if(returnPkgs == null || returnPkgs.length == 0)
		{
			
			// Both null and empty results are replaced. For example, a container with no packages
			// and no failure yields ["error", "Unknown"], because error keeps its initial value.
			returnPkgs = new String[2];
			returnPkgs[0] = "error";
			returnPkgs[1] = error;
		}
		
		return returnPkgs;
	}
	
     /**
     * use getInstance()
     */
    protected KnoxContainerCmdHandler()
    {    
    }
    
    /**
     * Shared instance, created on the first getInstance() call and reused afterwards.
     */
    protected static KnoxContainerCmdHandler instance = null;
    
    /**
     * @return KnoxContainerCmdHandler singleton
     */
    public static KnoxContainerCmdHandler getInstance()
    {
        // Creates the instance lazily on first use, so every caller afterwards shares the same
        // handler and its command state.
        if(instance == null)
        {
            instance = new KnoxContainerCmdHandler();
        }
        return instance;
    }

}
