package com.dalretec.msso;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Log;

import com.dalretec.msso.context.MssoContext;
import com.dalretec.msso.context.MssoException;
import com.dalretec.msso.policy.ClientCredentialPolicy;
import com.dalretec.msso.policy.MssoPolicy;
import com.dalretec.msso.policy.RequestInfo;
import com.dalretec.msso.policy.exceptions.MAGException;
import com.dalretec.msso.policy.exceptions.MssoStateException;
import com.dalretec.msso.service.MssoClient;
import com.dalretec.msso.smc.Manager;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;

/**
 * Sends requests to the gateway, one at a time off the calling thread, through the policies.
 * The result goes to the receiver on the main thread: code 0 with the request id under which
 * MssoClient keeps the response, or a non-zero code with an error message.
 */
public class MobileSso {
    private static final String TAG = "Msso.MobileSso";
    public static final String RESULT_REQUEST_ID = "com.dalretec.msso.service.result.requestId";
    public static final String RESULT_ERROR_MESSAGE = "com.dalretec.msso.service.result.errorMessage";

    private final MssoPolicy[] policies = { new ClientCredentialPolicy() };
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private MssoContext mssoContext;

    MobileSso() {
    }

    public void processRequest(HttpUriRequest request, final ResultReceiver resultReceiver) {
        final RequestInfo requestInfo = new RequestInfo(request);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bundle resultData = new Bundle();
                int resultCode = 0;
                try {
                    resultData.putLong(RESULT_REQUEST_ID, MssoClient.keepResponse(send(requestInfo)));
                } catch (IOException | MssoException | MAGException | MssoStateException | IllegalArgumentException e) {
                    Log.w(TAG, "request to " + requestInfo.getRequest().getURI() + " failed: " + e);
                    resultCode = 1;
                    resultData.putString(RESULT_ERROR_MESSAGE, "Request failed: " + e.getMessage());
                }
                final int code = resultCode;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        resultReceiver.send(code, resultData);
                    }
                });
            }
        });
    }

    private HttpResponse send(RequestInfo requestInfo) throws IOException, MAGException, MssoStateException {
        MssoContext context = getMssoContext();
        for (MssoPolicy policy : policies)
            policy.processRequest(context, requestInfo);
        requestInfo.incrementNumAttempts();
        HttpResponse response = context.getHttpClient().execute(requestInfo.getRequest());
        if (response.getEntity() != null)
            response.setEntity(new BufferedHttpEntity(response.getEntity()));
        for (MssoPolicy policy : policies)
            policy.processResponse(context, requestInfo, response);
        return response;
    }

    private synchronized MssoContext getMssoContext() {
        if (mssoContext == null) {
            Context context = Manager.getInstance().getMainActivity();
            if (context == null)
                throw new MssoException("No Android context: Manager.getInstance().onResume(activity) has not been called");
            MssoContext created = new MssoContext(context);
            for (MssoPolicy policy : policies)
                policy.init(created, context);
            mssoContext = created;
        }
        return mssoContext;
    }
}
