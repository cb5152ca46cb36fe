package com.dalretec.msso.policy;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Wraps a request and counts how many times it has been tried.
 */
public class RequestInfo {
    private final HttpUriRequest request;
	/**
	 * Starts at 0 and only changes through incrementNumAttempts.
	 */
	private int numAttempts = 0; // increases with tries of request.

    public RequestInfo(HttpUriRequest request) {
        if (request == null) throw new NullPointerException("request");
        this.request = request;
    }

    public HttpUriRequest getRequest() {
		return request;
	}

    public int getNumAttempts() {
        return numAttempts;
    }

    public void incrementNumAttempts() {
        numAttempts++;
    }

    /**
     * False only when the request has a body whose entity cannot produce its content again.
     * Requests without a body count as repeatable.
     */
    public boolean isRepeatable() {
        if( request instanceof HttpEntityEnclosingRequest){

            HttpEntityEnclosingRequest entityRequest = (HttpEntityEnclosingRequest)request;
            HttpEntity entity = entityRequest.getEntity();

            if(entity != null){
                if(entity.isRepeatable()){
                    return true;
                }
                else{
                    return false;
                }
            }
            else{
                return true;
            }
        }
        else{
            return true;
        }
    }
}
