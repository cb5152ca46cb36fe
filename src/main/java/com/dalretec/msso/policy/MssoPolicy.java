package com.dalretec.msso.policy;

import android.content.Context;

import com.dalretec.msso.context.MssoContext;
import com.dalretec.msso.policy.exceptions.MAGException;
import com.dalretec.msso.policy.exceptions.MssoStateException;

import org.apache.http.HttpResponse;

/**
 * Hooks run around each request. ClientCredentialPolicy sets its fields only in init, so init must
 * run before processRequest or processResponse. processRequest sees the request before it is sent,
 * and processResponse sees the reply.
 */
public interface MssoPolicy {

    /**
     * Initialize the MssoPolicy.
     *
     * @param mssoContext The MssoContext to use.
     * @param sysContext The Android Context to use.
     */
    void init(MssoContext mssoContext, Context sysContext);


    /**
     * Process the specified request.
     *
     * @param mssoContext the {@link MssoContext}
     * @param request the {@link RequestInfo} info
     * @throws MssoStateException
     * @throws MAGException
     */
    void processRequest(MssoContext mssoContext, RequestInfo request) throws MssoStateException, MAGException;

    /**
     * Process the specified response.
     *
     * @param mssoContext the {@link MssoContext}
     * @param request the {@link RequestInfo} info
     * @param response the response
     * @throws MssoStateException
     * @throws MAGException
     */
    void processResponse(MssoContext mssoContext, RequestInfo request, HttpResponse response) throws MssoStateException, MAGException;

    /**
     * Closes any existing connections and/or sockets and/or files.
     *
     */
    void close();
}
