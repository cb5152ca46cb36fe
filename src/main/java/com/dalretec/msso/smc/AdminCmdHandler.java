package com.dalretec.msso.smc;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Log;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handle MSSO_SMC_CMDS_ADMIN command.  This command
 * just sets, or unsets this app as Active Administrator.
 */
public class AdminCmdHandler implements ICmdHandler {

	protected static String TAG = "SMC Admin";
	/**
	 * Single shared instance. commandValue and responseUrl are fields on it, so only one admin
	 * command is tracked at a time. A second start() replaces the values that parseIntent and
	 * endTimeout will report against.
	 */
	protected static AdminCmdHandler instance = new AdminCmdHandler();
	
	public static AdminCmdHandler getInstance() {
		return instance;
	}
	
	// commands handled by this class
	protected String[] commands = CommandConfig.MSSO_SMC_CMDS_ADMIN;
	/**
	 * parseIntent takes index 0 as ENABLE and index 1 as DISABLE. Reordering
	 * MSSO_SMC_CMDS_ADMIN_VALUES swaps which intent counts as success.
	 */
	protected String[] commandValues = CommandConfig.MSSO_SMC_CMDS_ADMIN_VALUES;
	protected String[] parameters = CommandConfig.MSSO_SMC_CMDS_ADMIN_PARAMS;
	// commands handled by this class that depend on other commands
	protected String[] commandDependencies = new String[]{};
	// Interesting intents and classes that this handler should monitor
	protected String[] classes = new String[]{"android.app.admin.DeviceAdminReceiver","android.app.admin.DevicePolicyManager"};
	// android intents
	protected String[] intents = new String[]{
      DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED,
      DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLE_REQUESTED,
      DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED,
      DeviceAdminReceiver.ACTION_PASSWORD_CHANGED,
      DeviceAdminReceiver.ACTION_PASSWORD_EXPIRING,
      DeviceAdminReceiver.ACTION_PASSWORD_FAILED,
      DeviceAdminReceiver.ACTION_PASSWORD_SUCCEEDED,
      DeviceAdminReceiver.DEVICE_ADMIN_META_DATA,
      DeviceAdminReceiver.EXTRA_DISABLE_WARNING
	};
	
	// local request types to enable / disable admin
	protected static final int REQUEST_ENABLE = 1;
	protected static final int REQUEST_DISABLE = 0;
	
	/**
	 * Commands handled by this handler.
	 * 
	 * @return String [] array of commands that can be handled
	 */
	public String[] getCommands() {
		return commands;
	}
	
	public String[] getCommandDependencies() {
		return commandDependencies;
	}
	
	/**
	 * Resources needed to receive/initialize this handler
	 * 
	 * @return String [] array classes
	 */
	public String[] getClassDependencies() {
		return classes;
	}

	/**
	 * Android intents needed to receive this handler
	 * 
	 * @return String [] array of intents
	 */
	public String[] getIntents() {
		return intents;
	}
	/**
	 * 
	 * @return long default timeout for this handler
	 */
	public long getDefaulTimeout() {
		
		// in milliseconds, 60 seconds
		return 60000;
	}
	
	/**
	 * These carry state from start() to parseIntent() and endTimeout(), so the later response goes
	 * to the same URL with the same command value.
	 */
	protected String commandValue = null;
	protected String responseUrl = null;
	/**
	 * Start this command 
	 * 
	 * @param cmd String 
	 * @param instructions HashMap command values and parameters
	 * 
	 * @return boolean true if the command is still running and waits
	 *				   for an intent, false if it has finished.
	 */
	public boolean start( String cmd, HashMap<String, String> instructions ) {
		boolean stillRunning = false;
		
		responseUrl = instructions.get( parameters[0] );
    String result = "fail";
    String error = "Unknown action";
		// embedded command and responseUrl
    commandValue = instructions.get( commands[0] );
    responseUrl = instructions.get( parameters[0] );
    
    // instructions must contain commands[0], because equals is called on the value directly.
    // Values are matched case-sensitively, so "Enable" falls through to the unknown-action branch.
    if ( commandValue.equals( CommandConfig.ENABLE ) ) {
        // Already being in the requested state counts as success. There is nothing to wait for, so
        // the response is posted at the end of start().
        if ( isAdminEnabled() ) {
        	Log.i(TAG, "Request to enable admin but already activated admin" );
        	stillRunning = false;
        	error = "Admin already activated";
        	result = "success";
        } else {
            // we want to enable SMC as admin
        	try {
                Log.w(TAG, "At " + System.currentTimeMillis() + " Enabling admin");
                int request = REQUEST_ENABLE;
                ComponentName smcDeviceAdmin = new ComponentName(Manager.getInstance().getMainActivity(), SmcDeviceAdminReceiver.class);
                Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, smcDeviceAdmin);
                intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                        "Additional text explaining why this needs to be added.");
                // The admin prompt is asynchronous. The outcome arrives as
                // ACTION_DEVICE_ADMIN_ENABLED through parseIntent, or endTimeout posts "timeout"
                // after the 60000 ms default.
                Manager.getInstance().getMainActivity().startActivityForResult(intent, request);
                stillRunning = true; // until we hear back via SmcDeviceAdminReceiver
            } catch ( Exception x ) {
                Log.w(TAG, "activateDeviceAdmin: Error, Unable to enable admin, EX: ", x);
                stillRunning = false;
                result = "fail";
                error = "Unable to enable admin: " + x;
            }
    	}
    } else if ( commandValue.equals( CommandConfig.DISABLE ) ) {
        if ( !isAdminEnabled() ) {
        	Log.i(TAG, "Request to disable admin, but admin not activated" );
        	stillRunning = false;
        	error = "Admin not activated";
        	result = "success";
        } else {
            // we want to disable SMC as admin
        	try {
                Log.w(TAG, "At " + System.currentTimeMillis() + " Disabling admin");
                DevicePolicyManager dpm = Manager.getInstance().getDevicePolicyManager();
                ComponentName smcDeviceAdmin = new ComponentName(Manager.getInstance().getMainActivity(), SmcDeviceAdminReceiver.class);
                // The removal is reported later as ACTION_DEVICE_ADMIN_DISABLED. stillRunning
                // stays true, so the response waits for parseIntent instead of being posted here.
                dpm.removeActiveAdmin( smcDeviceAdmin );
                stillRunning = true;
            } catch ( Exception x ) {
                Log.w(TAG, "activateDeviceAdmin: Error, Unable to disable admin, EX: ", x);
                stillRunning = false;
                result = "fail";
                error = "Unable to disable admin: " + x;
            }
        }
    } else {
        stillRunning = false;
        result = "fail";
        error = "Unknown action: " + commandValue;
    }
    

		// Only commands that ended synchronously post here: already in the wanted state, an
		// exception, or an unknown value. Waiting commands post from parseIntent or endTimeout, so
		// each command gets one response.
		if ( ! stillRunning ) {
	
			String activeAdmin = "false";
			if ( Manager.getInstance().isActiveAdmin() ) { 
				activeAdmin = "true";
			}
		
			// okay, finished
			Commands.getInstance().postResponse(responseUrl,  commands[0] /* cmd */, commandValue, 
			                                    result, error, null, null,
			                                    "isActiveAdmin", activeAdmin);
		}

		return stillRunning;
	}
	
	/**
	 * Allows the handler to intercept Android intents
	 * to conclude a command operation.
	 * 
	 * @param intent Intent caught intent
	 * 
	 * @return String the completed command or null if the
	 *          command isn't handled by this intent
	 */
	public String parseIntent( Intent intent ) {
		// Only the enabled and disabled actions return commands[0] and post a response. Every
		// other action is only logged, returns null and leaves the command pending.
		String commandCompleted = null;
		String result = "fail";
		String error = "Unknown";
		if ( intent != null ) {
		    String intentAction = intent.getAction();
		    if ( DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED.equals( intentAction ) ) {
                // conclude this command with a response

    			commandCompleted = commands[0];
	    		Log.i(TAG, "intent Device Admin Disabled");
	    		
	    		// need to check what value was expected
	    		if ( commandValues[1].equals( commandValue ) ) {
	    			result = "success";
	    			error = null;
	    		} else {
	    			// unexpected disabling
	    			error = "Admin disabled by user";
	    		}
			} else if ( DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLE_REQUESTED.equals( intentAction ) ) {
                Log.v(TAG, "intent Device Admin Disable Requested");
			} else if ( DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED.equals( intentAction ) ) {
                commandCompleted = commands[0];
                Log.i(TAG, "intent Device Admin Enabled, this app is admin: " + isAdminEnabled() );
                // need to check what value was expected
                if ( commandValues[0].equals( commandValue ) ) {
                    result = "success";
                    error = null;
                } else {
                    // unexpected enabling
                    error = "Admin enabled when it should have been disabled";
                }
            } else if ( DeviceAdminReceiver.ACTION_PASSWORD_CHANGED.equals( intentAction ) ) {
                Log.v(TAG, "intent Device Admin Password Changed");
            } else if ( DeviceAdminReceiver.ACTION_PASSWORD_EXPIRING.equals( intentAction ) ) {
                Log.v(TAG, "intent Device Admin Password Expiring");
            } else if ( DeviceAdminReceiver.ACTION_PASSWORD_FAILED.equals( intentAction ) ) {
                Log.v(TAG, "intent Device Admin Password Failed");
            } else if ( DeviceAdminReceiver.ACTION_PASSWORD_SUCCEEDED.equals( intentAction ) ) {
                Log.v(TAG, "intent Device Admin Password Succeeded");
            } else if ( DeviceAdminReceiver.DEVICE_ADMIN_META_DATA.equals( intentAction ) ) {
                Log.v(TAG, "intent Device Admin Meta Data");
			} else if ( DeviceAdminReceiver.EXTRA_DISABLE_WARNING.equals( intentAction ) ) {
                Log.v(TAG, "intent Device Admin Disable Warning");
			}
		} 
		
		if ( commandCompleted != null ) {
	
			String activeAdmin = "false";
			if ( isAdminEnabled() ) { 
				activeAdmin = "true";
			}
		
			// okay, finished
			Commands.getInstance().postResponse(responseUrl,  commands[0] /* cmd */, commandValue, 
			                                    result, error, null, null, 
			                                    "ActiveAdmin", activeAdmin);
		}

		return commandCompleted;

	}

	/**
	 * When timeout ends post failure
	 */
	public void endTimeout() {
		// A timeout always reports "fail", yet the posted admin state is read fresh and may
		// already match what was requested.
		String result = "fail";
		String error = "timeout";
		
		String activeAdmin = "false";
		if ( isAdminEnabled() ) { 
			activeAdmin = "true";
		}
	
		// timeout occurred
		// okay, finished
		Commands.getInstance().postResponse(responseUrl,  commands[0] /* cmd */, commandValue, 
		                                    result, error, null, null, 
		                                    "isActiveAdmin", activeAdmin);
		
	}
	
	/**
	 * Command handler needs to supply status
	 * status keys, and messages without URL command 
	 * parameters.
	 * 
	 * @return JSONObject json object with whether this app
	 * is active admin and the list of active admins
	 */
	public JSONObject getStatusDescription( ) {
	    // Exceptions are logged and the partly filled object is returned, never thrown. "Active
	    // Admins" is an empty array when no admin is active.
	    JSONObject json = new JSONObject();
	    try {
	    	if ( isAdminEnabled() ) {
	    		json.put( "isActiveAdmin", "true" );
	    	} else {
	    		json.put( "isActiveAdmin", "false" );
	    	}
	    	//See if there are active admins
	  		JSONArray jAdmins = new JSONArray();
			DevicePolicyManager dpm = Manager.getInstance().getDevicePolicyManager();
			List<ComponentName> activeAdmins = dpm.getActiveAdmins();
			// getActiveAdmins returns null when no admin is active, so null and empty are both
			// checked before iterating.
			if ( activeAdmins != null && activeAdmins.size() > 0 ) {
				for ( ComponentName admin : activeAdmins ) {
					JSONObject jAdmin = new JSONObject();
					jAdmin.put( "admin class", admin.getClassName() );
					jAdmin.put( "main package", admin.getPackageName() );
					jAdmins.put( jAdmin );
				}
			}
			json.put( "Active Admins", jAdmins );
	    } catch ( Exception x ) {
	    		Log.w(TAG, "getStatusDescription error " + x);
	    }
    	
		return json;		
	}
	
	/*
	 * Specific to this command handler
	 */
	
	/*
	 * Determine if this SMC is currently an active admin
	 *  
	 *  @return boolean true if this SMC is among the active admins
	 */
	public boolean isAdminEnabled() {
		DevicePolicyManager dpm = Manager.getInstance().getDevicePolicyManager();
		List<ComponentName> activeAdmins = dpm.getActiveAdmins();
		if ( activeAdmins != null && activeAdmins.size() > 0 ) {
			// This app is identified by its package plus SmcDeviceAdminReceiver. compareTo returns
			// 0 only when both package and class name match.
			ComponentName smcDeviceAdmin = new ComponentName(Manager.getInstance().getMainActivity(), SmcDeviceAdminReceiver.class);
			for (ComponentName comp : activeAdmins ) {
				if ( comp.compareTo( smcDeviceAdmin ) == 0 ) {
					return true;
				}
			}
		} 
		return false;		
	}
	
	
}
