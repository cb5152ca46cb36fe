package com.dalretec.msso.smc;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dalretec.msso.smc.knox.AttestationCmdHandler;
import com.dalretec.msso.smc.knox.AuditLogCmdHandler;
import com.dalretec.msso.smc.knox.DeviceManager;
import com.dalretec.msso.smc.knox.EnterpriseLicenseCmdHandler;
import com.dalretec.msso.smc.knox.IntegrityScanCmdHandler;
import com.dalretec.msso.smc.knox.KnoxAppCmdHandler;
import com.dalretec.msso.smc.knox.KnoxContainerCmdHandler;
import com.dalretec.msso.smc.knox.KnoxLicenseCmdHandler;
import com.dalretec.msso.smc.knox.KnoxPkgIntegrityCmdHandler;
import com.dalretec.msso.smc.knox.KnoxStatusCmdHandler;
import com.sec.enterprise.knox.EnterpriseKnoxManager;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class manages variables that need to be used by the different SMC plugins of all sorts.
 *
 * Singleton. The main activity context MUST be set prior to using, otherwise it will not work correctly.
 *
 */


public class Manager {

    protected static String TAG = "SMC Mgr";

    protected Manager() {
    }

    protected static Manager instance = new Manager();

    /**
     * Return the singleton instance of this class.
     *
     * @return Manager  the one and only instance.
     */
    public static Manager getInstance() {
	    if(instance.mainActivity==null){
	    	if(classAvailable("com.sec.enterprise.knox.EnterpriseKnoxManager"))
	    		Log.w(TAG,"Valid application context must be supplied in setMainActivity() before using Manager");
	    }
        return instance;
    }

    protected Activity mainActivity = null;
    public void onResume(Activity act) {
    	Log.i(TAG, "onResume setting activity to " + act);
    	if(mainActivity==null){
    		setMainActivity( act );
    	}
    	// we run this search every time onResume is called
    	if( getInstance().isInKnoxContainer()) {
    		String contact = KnoxPkgIntegrityCmdHandler.getInstance().searchForContact();
    		if( contact == null ) {
    			// add the command
    			HashMap<String, String> inst = new HashMap<String, String>();
    			inst.put("msso-smc-cmd", CommandConfig.MSSO_SMC_CMDS_PKGKNOX[0]);
    			inst.put(CommandConfig.MSSO_SMC_CMDS_PKGKNOX[0], "init");
    			Commands.getInstance().add( inst );
    		}
    	}
    }
    
    protected void setMainActivity( Activity act ) {
    	Log.v(TAG, "Manager.setMainActivity to " + act);
    	
        this.mainActivity = act;
        
        // register ourselves for intent handling of Admin and other stuff.
        register( AdminCmdHandler.getInstance() );
        register( AttestationCmdHandler.getInstance() );
        register( AuditLogCmdHandler.getInstance() );
        register( EnterpriseLicenseCmdHandler.getInstance() );
        register( IntegrityScanCmdHandler.getInstance() );
        register( KnoxAppCmdHandler.getInstance() );
        register( KnoxContainerCmdHandler.getInstance() );
        register( KnoxLicenseCmdHandler.getInstance() );
        register( KnoxPkgIntegrityCmdHandler.getInstance() );
        register( KnoxStatusCmdHandler.getInstance() );
        register( PkgIntegrityCmdHandler.getInstance() );
        register( StatusCmdHandler.getInstance() );
        register( WipeCmdHandler.getInstance() );
        register( GCMRegisterCmdHandler.getInstance() );
    }
    
    public Activity getMainActivity() {
	    if( mainActivity == null ){
	    	if(classAvailable("com.sec.enterprise.knox.EnterpriseKnoxManager"))
	    		Log.w(TAG, "Valid application context must be supplied before using Manager");
	    }
        return mainActivity;
    }

    public void addIntentFilter( String[] actions ) {
        if ( actions != null && actions.length > 0 ) {
            StringBuffer buf = new StringBuffer();
            buf.append("addIntentFilter registering intent receiver for ");
            for ( String action : actions ) {
                buf.append(action+"; ");
            }
            Log.w(TAG, buf.toString());
            
        	IntentFilter filter = new IntentFilter();
            for (String action: actions) {
                filter.addAction(action);
            }
            mainActivity.registerReceiver(IntentReceiver.getReceiver(), filter);
        }
    }
    
    public void register(ICmdHandler cmdHandler) {
    	// make sure that our executing class will actually be able to perform commands.
    	boolean classesAvailable = true;
    	if( cmdHandler.getClassDependencies() != null ) {
    		for( String clazz : cmdHandler.getClassDependencies() ) {
    			if( !classAvailable( clazz ) ) classesAvailable = false;
    		}
    	}
    	if( classesAvailable ) {
    		addIntentFilter(cmdHandler.getIntents());
    		Commands commands = Commands.getInstance();
    		commands.register( cmdHandler );    		
    	} else {
    		Log.w(TAG, "register failed for "+cmdHandler.getCommands()[0]+": classes not available on this platform");
    	}     	
    }

    protected String mssoDeviceId = null;

    protected String containerDescription = null;

    /**
     * This gets a unique id for the device for MSSO to generate the correct
     * tokens for this particular device.
     *
     * The base id is the first one available of:
     *
     * 1. the IMEI
     * 2. the Android id
     * 3. the smc deviceid retrieved from the SMC registration
     *
     * The container description and a hashcode of the shared user id (or package name)
     * are appended to it.
     *
     * If no base id is available, null or "<unknown>" is returned, depending on canReturnNull.
     */
    public String getMssoDeviceId(boolean canReturnNull) {
    	if( mssoDeviceId == null ) {
    		mssoDeviceId = getIMEI(true);
    	}
    	if( mssoDeviceId == null ) {
    		mssoDeviceId = getAndroidId(true);
    	}
    	if( mssoDeviceId == null ) {
    		mssoDeviceId = DeviceManager.getInstance().getSmcDeviceId( true );
    	}
    	if( mssoDeviceId != null ) {
    		String unique = getUniqueDevice();
    		if( mssoDeviceId.contains( unique ) ) {
    			return mssoDeviceId + getContainerDescription();
    		} else {
    			return mssoDeviceId + getContainerDescription() + getUniqueDevice();
    		}
    	}
    	if( canReturnNull ) return null;
    	return "<unknown>";
    }
    
    public boolean isInKnoxContainer() {
    	String desc = getContainerDescription();
    	if(( desc == null )||desc.length()==0) return false; // not in a container
    	if( desc.startsWith("-knox-") ) return true;
    	return false;
    }
    
    /**
     * the Getfiles directory provides the necessary container information
     * ie the device ID and user account. With this information we can
     * derive different containers.
     * 
     * @return the container description, or an empty string when not in a Knox container
     */
    public String getContainerDescription() { 

    	if( containerDescription == null ) {
    		if(!classAvailable("com.sec.enterprise.knox.EnterpriseKnoxManager")) {
	    		containerDescription = "";	    			
    		} else {
    	    	File files = null;
    	    	try {
    	    		if( mainActivity == null ) {
    	    	    	Log.w(TAG, "Context not set, can't get container description");
    	    		} else {
	    				files = mainActivity.getFilesDir();
	    				String[] dirs = files.toString().split("\\/");
	    				if( dirs[1].equals("data") ) {
	    					// /data/user/0 is the primary user's own storage, not a container.
	    					if( dirs[2].equals("data") || ( dirs[2].equals("user") && dirs[3].equals("0") ) ) {
	    						Log.d(TAG,"APP Not in knox container: "+dirs[3]);
	    						containerDescription = "";
	    					} else if( dirs[2].equals("data1") ) {
	    						Log.d(TAG,"App In knox container #1: "+dirs[3]);
	    						containerDescription = "-knox-1";
	    					} else if( dirs[2].equals("user") ) {
	    						Log.d(TAG,"APP In knox container #" + dirs[3] + ": "+dirs[4]);
	    						containerDescription = "-knox-"+dirs[3];
	    					} else {
	    			    		Log.d(TAG,"APP Knox container status /data/" + dirs[2] + " unknown: " + files);
	    					}
	    				} else {
			    			System.out.println("APP Knox container status /" + dirs[1] + " unknown: " + files);
	    				}    				    				
	    			}

    	    	} catch( Exception x ) {
	    			Log.w(TAG, "Unable to get container description from "+files+": "+x);
	    		}  	    				
    		}
    	}
    	if( containerDescription == null ) return "";  // because we are going to send description with SSO request
    	return containerDescription;
     }

    // Returns "-" + the hashcode of the app's android:sharedUserId, or of the
    // package name when there is no shared user id.
    private String getUniqueDevice() {
    	String sharedId = "";
    	try {
    		sharedId = mainActivity.getPackageManager().getPackageInfo( mainActivity.getPackageName(), 4 ).sharedUserId;
    	} catch(Exception x) {
    		Log.w(TAG, "Unable to retrieve android:sharedUserId");
    	}
    	if( sharedId == null || sharedId.equals("") ) {
        	return "-"+String.valueOf(mainActivity.getPackageName().hashCode());
    	} else {
        	return "-"+String.valueOf(sharedId.hashCode());
    	}
    }

    protected String imei = null;
    /**
     * Return a string that contains this device id.
     *
     * @return String  contains the IMEI if there is one, otherwise null or "<unknown>" depending on canReturnNull.
     */
    public String getIMEI(boolean canReturnNull) {
    	if(imei==null) {
            try{
                TelephonyManager tm = (TelephonyManager) mainActivity.getSystemService(Context.TELEPHONY_SERVICE);
                if(tm!=null){
                    imei = tm.getDeviceId();
                }
        	} catch( Exception x ) {
    			Log.w(TAG, "Unable to retrieve device id:", x);
    		}  	    				    			
    	}
    	if( imei != null ) return imei;
    	if( canReturnNull ) return null;
    	return "<unknown>";
    }

    protected String androidId = null;
    /**
     * Return the android id of this device.
     *
     * @return  String  of android id, otherwise null or "<unknown>" depending on canReturnNull.
     */
    public String getAndroidId( boolean canReturnNull ) {
        if  ( androidId == null ) {
    		if( mainActivity == null ){
    			Log.w(TAG, "getAndroidId failed, no mainActivity or context set");
    		} else {
    			androidId = Settings.Secure.getString(mainActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
    		}
    	}
    	if( androidId != null ) return androidId;
        if( canReturnNull ) return null;
    	return "<unknown>";
    }

    protected String telephoneNumber = null;
    /**
     * Return a string that contains this telephoneNumber.
     *
     * @return String  contains the telephoneNumber if there is one, otherwise null or "<unknown>" depending on canReturnNull.
     */
    public String getTelephoneNumber( boolean canReturnNull ) {
    	if(telephoneNumber==null) {
            try{
                TelephonyManager tm = (TelephonyManager) mainActivity.getSystemService(Context.TELEPHONY_SERVICE);
                if(tm!=null){
                        telephoneNumber = tm.getLine1Number();
                }
        	} catch( Exception x ) {
    			Log.w(TAG, "Unable to retrieve telephone number:", x);
    		}
    	}
    	if( telephoneNumber != null ) return telephoneNumber;
    	if( canReturnNull ) return null;
    	return "<unknown>";
    }


    protected DevicePolicyManager devicePolicyManager = null;
    /**
     * Return the device policy manager, which is used for administering this device.
     *
     * @return DevicePolicyManager   to be used to administer the device.
     */
    public DevicePolicyManager getDevicePolicyManager() {
        if (devicePolicyManager == null) {
        	if( mainActivity != null) {
        		devicePolicyManager = (DevicePolicyManager) mainActivity.getSystemService(Context.DEVICE_POLICY_SERVICE);
        	} else {
        	    Log.w(TAG, "Valid application context must be supplied before using Manager");
        	}
        }
        return devicePolicyManager;
    }

    protected static ComponentName intentReceiver = null;
    /**
     * Return the component representing this intent receiver.
     *
     * @return ComponentName representing the intent receiver class for this app.
     */
    public ComponentName getIntentReceiver() {
        if ( intentReceiver == null ) {
        	if( mainActivity != null ) {
				intentReceiver = new ComponentName(mainActivity, IntentReceiver.Inner.class);
			} else {
				Log.w(TAG,"Manager.getDeviceAdmin: NO CONTEXT!!!");
        	}
        }
        return intentReceiver;
    }

    public boolean isActiveAdmin() {
        return AdminCmdHandler.getInstance().isAdminEnabled();
    }

    protected ArrayList<HashMap<String,String>> commandsToExecute = new ArrayList<HashMap<String,String>>();

    /**
     * We need to find the SMC commands in the response so that we can execute them.
     * This method parses the headers and gets the SMC headers.
     *
     * @param headers  the response headers, by name
     */
    public void parseHeaders(Map<String,List<String>> headers) {
        Log.i(TAG, "parseHeaders checking for commands");
        try {
        	HashMap<String,String>instructions = new HashMap<String,String>();
        	for (Map.Entry<String, List<String>>entry : headers.entrySet()) {
	        	String headerName = entry.getKey();
	        	if ( headerName != null && (headerName.startsWith("msso-") || headerName.indexOf("smc-")>=0)) {
	        		List<String> headerValues = entry.getValue();
	        		for(String headerValue:headerValues){
	        			// this next check is to show that a header may look like:
	        			// "msso-smc-cat-lic-sub", "Sub-1326 <License> cat</License>"
	        			// which should not be displayed in its entirety.
	        			if(headerName.indexOf("-lic")<0){
	        				Log.i(TAG,"parseHeaders     header command "+headerName+" = "+headerValue);
	        			} else {
	        				Log.i(TAG,"parseHeaders     header command "+headerName+" = <license>");
	        			}
	        			instructions.put(headerName,headerValue);					
	        		}
	        	}
	        }
        	if(instructions.size()>0){
        		Log.i(TAG,"parseHeaders, found a command");
                Commands commands = Commands.getInstance();
                commands.add( instructions );
        	} 
        } catch(Exception x) {
        	Log.w(TAG, "parseHeaders EXCEPTION: ", x );
        }
    }
    
    public static boolean classAvailable( String name ) {
    	boolean result = false;
    	try {
    		Class.forName(name);
    		result = true;
    	} catch( ClassNotFoundException ex ) {
    		result = false;
    	}
    	return result;
    }
    
    public static String getDate(long msec) {
    	if(msec<=0) return "<never>";
    	SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	return dt.format(new java.sql.Date(msec));
    }
    
    protected static String apiVersion = null;
    public static String getApiVersionString() {
    	if( apiVersion == null ) {
        	apiVersion = "<unknown>";
    		if(classAvailable("com.sec.enterprise.knox.EnterpriseKnoxManager")) {
    			switch( EnterpriseKnoxManager.getInstance().getVersion() ) {
    				case KNOX_ENTERPRISE_SDK_VERSION_1_0 :
    					apiVersion = "1.0";
    					break;
    				case KNOX_ENTERPRISE_SDK_VERSION_1_0_1 :
    					apiVersion = "1.0.1";
    					break;
    				case KNOX_ENTERPRISE_SDK_VERSION_1_0_2 :
    					apiVersion = "1.0.2";
    					break;
    				case KNOX_ENTERPRISE_SDK_VERSION_1_1_0 :
    					apiVersion = "1.1";
    					break;
    				case KNOX_ENTERPRISE_SDK_VERSION_1_2_0 :
    					apiVersion = "1.2";
    					break;
    				case KNOX_ENTERPRISE_SDK_VERSION_2_0 :
    					apiVersion = "2.0";
    					break;
    				case KNOX_ENTERPRISE_SDK_VERSION_NONE :
    					apiVersion = "None";
    					break;  
    				default:
    					apiVersion = EnterpriseKnoxManager.getInstance().getVersion().toString();
    				}
    			} 
    	}
		return apiVersion;
    }
    
    public static int getApiVersionMajor() {
        int apiVersion = 0;
		if(classAvailable("com.sec.enterprise.knox.EnterpriseKnoxManager")) {
			switch( EnterpriseKnoxManager.getInstance().getVersion() ) {
				case KNOX_ENTERPRISE_SDK_VERSION_1_0 :
					apiVersion = 1;
					break;
				case KNOX_ENTERPRISE_SDK_VERSION_1_0_1 :
					apiVersion = 1;
					break;
				case KNOX_ENTERPRISE_SDK_VERSION_1_0_2 :
					apiVersion = 1;
					break;
				case KNOX_ENTERPRISE_SDK_VERSION_1_1_0 :
					apiVersion = 1;
					break;
				case KNOX_ENTERPRISE_SDK_VERSION_1_2_0 :
					apiVersion = 1;
					break;
				case KNOX_ENTERPRISE_SDK_VERSION_2_0 :
					apiVersion = 2;
					break;
				case KNOX_ENTERPRISE_SDK_VERSION_NONE :
					apiVersion = 0;
					break;      			
				default :
					apiVersion = 0;
					break;
			    }
		    }
		return apiVersion;

    }
}
