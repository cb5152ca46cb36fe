/*
 * Posts a body and headers to a server URL through the MobileSso request service, then sends the
 * outcome to one response handler that callers can replace. processKnoxApp builds a POST with
 * getPostRequest and hands it to mobileSso along with resultReceiverDefault. When the service
 * reports back, the receiver looks up the HTTP response by request id and calls onResponse. On a
 * 200 reply it first passes the headers to Manager.parseHeaders so that server commands get
 * queued. The class is an eagerly created singleton, so the handler registered last gets the
 * results of every request still in flight.
 */
package com.dalretec.msso.smc;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;
import android.widget.Toast;

import com.dalretec.msso.MobileSso;
import com.dalretec.msso.MobileSsoFactory;
import com.dalretec.msso.io.IoUtils;
import com.dalretec.msso.service.MssoClient;
import com.dalretec.msso.smc.knox.DeviceManager;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;

public class KnoxApp {

    protected static String TAG = "SMC KnoxApp";

    private MobileSso mobileSso;

    private static KnoxApp knoxApp = new KnoxApp();

    private ResponseHandler responseHandler = null;

    private KnoxApp() {
    	mobileSso = MobileSsoFactory.getInstance();
        // The default handler shows a toast on Manager's main activity for any non-null
        // errorMessage; a successful result arrives with the message "Success", so that is shown
        // too, and nothing is shown while no main activity is set.
        responseHandler = new ResponseHandler() {

			@Override
			public void onResponse(long requestId, int resultCode,
					String errorMessage, HttpResponse response) {
                if(errorMessage!=null){
                    Context c = Manager.getInstance().getMainActivity();
                    if( c != null ) {
                        Toast toast = Toast.makeText(c, errorMessage , Toast.LENGTH_LONG);
                        toast.show();
                    }                	
                }
				
			}
        	
        };
    }      
    
    /**
     * response is non-null only for an HTTP 200 reply; resultCode is the code reported by the
     * request service, not the HTTP status.
     */
    public interface ResponseHandler {
    	void onResponse(long requestId, int resultCode, String errorMessage, HttpResponse response);
    }
    
    /**
     * Replaces the current handler rather than adding one; passing null means results are only
     * logged.
     */
    public void registerResponseHandler(ResponseHandler responseHandler){
    	this.responseHandler=responseHandler;
    }
    
    public static KnoxApp getInstance() {
        return knoxApp;
    }

    /**
     * Takes loosely typed arguments; a value of the wrong type is logged and ignored in
     * getPostRequest, so the request is still sent without that part.
     */
    public void processKnoxApp(String serverUrl, Object byteArrayOutputStream /* ByteArrayOutputStream */, Object request_properties /* Map<String,String> */){

    	// A null URL is dropped silently, and the response handler is not called.
    	if(serverUrl==null) return;
    	
    	URI enterpriseAppLink = null;
    	HttpUriRequest request=null;
    	try {
    		enterpriseAppLink = new URI(serverUrl);
    		request = getPostRequest(enterpriseAppLink, byteArrayOutputStream, request_properties);
    	} catch (Exception e) {
    		// A malformed URL, such as one containing a space, throws a URISyntaxException here;
    		// it is logged, nothing is sent and no handler is called.
    		Log.e(TAG, "Invalid Request", e);
    		return;
    	}  			    
    	
    	// The result arrives later through resultReceiverDefault, not as a return value.
    	mobileSso.processRequest(request, resultReceiverDefault);
    }
    
    private HttpUriRequest getPostRequest(URI u, Object byteArrayOutputStream /* ByteArrayOutputStream */, Object request_properties /* Map<String,String> */) {
        byte[] byteArray = null;
        HashMap<String, String> requestProperties = null;
        ByteArrayEntity uploadEntity = null;
    	HttpEntityEnclosingRequestBase request = null;
    	
		try {
			request = new HttpPost(u);

			// Grab the data to send
			try {
				if (byteArrayOutputStream != null) {
					// Anything other than a ByteArrayOutputStream throws a ClassCastException,
					// which is caught, so the POST goes out with no body.
					ByteArrayOutputStream bos = (ByteArrayOutputStream) byteArrayOutputStream;
						byteArray = bos.toByteArray();
						uploadEntity = new ByteArrayEntity(byteArray);
				}
			}catch(Exception e){
				Log.w(TAG, "doInBack bad byte array: " + e);
			}
        
			// and set the headers.
			try {
				if (request_properties != null) {
					// The cast needs a HashMap specifically; another Map type throws, caller
					// headers are skipped, and the default and device-id headers are still added
					// below.
					requestProperties = (HashMap<String, String>) request_properties;
				}
			}catch(Exception e){
				Log.w(TAG, "doInBack bad request properties: " + e);
			}
   		
			// set all of the proper headers
			boolean sendingContentType = false;
	        if(requestProperties!=null){
	            for(String prop: requestProperties.keySet()){
	                String val = requestProperties.get(prop);
	                request.addHeader(prop, val);
	                // The match ignores case, so a caller header named "CONTENT-TYPE" also stops
	                // the JSON default from being added.
	                if(prop.toLowerCase().equals("content-type")) sendingContentType = true;
	            }
	        }
        
	        if(!sendingContentType){
	        	request.addHeader("Content-Type", "application/json");                       
	        }
    	
		    // getMssoDeviceId(false) returns "<unknown>" rather than null when no id is found, so
		    // these headers always carry a value; the same id is sent under two names.
		    request.addHeader("device-id",Manager.getInstance().getMssoDeviceId(false));
		    request.addHeader("msso-deviceid", Manager.getInstance().getMssoDeviceId(false));
	        request.addHeader("msso-smc-deviceid", DeviceManager.getInstance().getSmcDeviceId(false));
        
	        // uploadEntity stays null when no stream was given, which sends a POST with no body.
	        request.setEntity(uploadEntity);
	        request.setURI(u);
	        
		} catch(Exception e){
			Log.w(TAG," Exception: " ,e);
			return null;
		}
		
        return request;
    }    
    
    /**
     * Built with a null Handler, so onReceiveResult runs on whichever thread the service sends
     * from. The checks run in order: service failure, invalid request id, missing response, then
     * HTTP status. Each check reports through onResponse and returns.
     */
    public final ResultReceiver resultReceiverDefault = new ResultReceiver(null){
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
        	long requestId = resultData.getLong( "com.dalretec.msso.service.result.requestId" );
        	// A non-zero code means the service itself failed; the bundle's message is used, or
        	// "Response failed" if it has none.
        	if (resultCode != 0) {
        		String errorMessage = resultData.getString( "com.dalretec.msso.service.result.errorMessage" );
        		if (errorMessage == null) {
        			errorMessage = "Response failed";
        		}
        		
        		Log.e( TAG, errorMessage );
        		onResponse(requestId, resultCode, errorMessage, null);
        		return;
			}
	
			// Ids 0 and -1 are treated as invalid, so takeResponse is never called with them.
			if (requestId == -1 || requestId == 0) {
				String errorMessage = "Received result included an invalid request ID";
				Log.e( TAG, errorMessage );
				onResponse(requestId, resultCode, errorMessage, null);
				return;
			}
	
			HttpResponse response = MssoClient.takeResponse( requestId );
			// No stored response for a valid id is reported as a cancellation.
			if (response == null) {
				String errorMessage = "Request was canceled";
				Log.e( TAG, errorMessage );
				onResponse(requestId, resultCode, errorMessage, null);
				return;
			}

			int respCode = response.getStatusLine().getStatusCode();
			if (respCode == 200) {
			  	// Save any headers that we get. this will allow us to get commands from the server
				Map<String, List<String>> headers = new HashMap<String, List<String>>();
				List<String> headerItem = null;
				Header[] rawHeaders = response.getAllHeaders();
				for(Header h: rawHeaders){
					String name = h.getName().toLowerCase(); // header names are case-insensitive
					// headerItem is null only for the first header, which always starts a new
					// list. Example: "Msso-Cmd: a" and then "msso-cmd: b" give {"msso-cmd": [a,
					// b]}.
					if((headerItem!=null)&&headers.containsKey(name)){
						headerItem = headers.get(name);
						headerItem.add(h.getValue()); // msso/smc headers CAN have multiple values
					} else {
						headerItem = new ArrayList<String>();
						headerItem.add(h.getValue());
						headers.put(name, headerItem);
					}
				}
			  	// parseHeaders keeps only names starting with "msso-" or containing "smc-". It
			  	// stores one value per name, so for a repeated header the last value wins.
			  	Manager.getInstance().parseHeaders(headers);					
				onResponse(requestId, resultCode, "Success",response);
			} else {
				try {
					Log.e( TAG, "Receive failed response from Server: " + response.getStatusLine().getStatusCode() );
					String msg = "Error posting SMC results to server: " + response.getStatusLine().getStatusCode();
                    // The error body, read with a limit of 10000000 passed to slurpStream and
                    // decoded with the platform charset, becomes the errorMessage. If there is no
                    // entity or the read fails, the catch below reports the status code instead.
                    String errorContent = new String(IoUtils.slurpStream(response.getEntity().getContent(), 10000000));
                    onResponse(requestId, resultCode, errorContent,null);
				} catch (Exception e) {
					onResponse(requestId, resultCode, "Error posting SMC results to server: " + respCode, null);
				}
			}      	
        }
    };
	/**
	 * Passes the result on to the registered response handler. The response is only set on a
	 * successful (HTTP 200) result; otherwise errorMessage describes the failure.
	 */
	protected void onResponse(long requestId, int resultCode, String errorMessage,
			HttpResponse response) {
		if(responseHandler!=null) responseHandler.onResponse(requestId, resultCode, errorMessage, response);
		
	}

}
