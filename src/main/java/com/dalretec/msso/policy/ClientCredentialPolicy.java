package com.dalretec.msso.policy;

import android.content.Context;

import com.dalretec.msso.conf.ConfigurationProvider;
import com.dalretec.msso.context.MssoContext;
import com.dalretec.msso.context.MssoException;
import com.dalretec.msso.policy.exceptions.MAGException;
import com.dalretec.msso.policy.exceptions.MssoStateException;
import com.dalretec.msso.store.TokenManager;
import com.dalretec.msso.token.ClientCredentials;
import com.dalretec.msso.token.TokenServerClient;

import java.util.UUID;

import org.apache.http.HttpResponse;

/**
 * Fetches client credentials only when no client secret is configured and the stored ones are
 * missing or expired.
 */
public class ClientCredentialPolicy implements MssoPolicy {
    private TokenManager tokenManager;
    private ConfigurationProvider conf;

    @Override
    public void init(MssoContext mssoContext, Context sysContext) throws MssoException {
        tokenManager = mssoContext.getTokenManager();
        conf = mssoContext.getConfigurationProvider();
        // Fails here so processRequest can read conf without a null check.
        if (conf == null) throw new NullPointerException("mssoContext.configurationProvider");
    }

    @Override
    public void processRequest(MssoContext mssoContext, RequestInfo request) throws MssoException, MAGException {
        String secretKey = conf.getClientSecret();

        // A configured client secret means no credentials are fetched.
        if(secretKey != null){
            return;
        }

        // Stays empty when the device is not registered.
        String lastUsername = "";

        // Generates client credential if needed.
        if(mssoContext.isDeviceRegistered()){
            lastUsername = tokenManager.getDeviceIdentifier();
        }

        // Refetches when the stored credentials have expired or no client id is stored.
        if (mssoContext.isClientCredentialExpired(mssoContext.getClientExpiration()) || mssoContext.getClientId() == null) {
            try {
                // Each fetch sends a new random request key.
                String clientCredentialsRequestKey = UUID.randomUUID().toString();

                TokenServerClient tokenServerClient = new TokenServerClient(mssoContext);
                ClientCredentials clientCredentials = tokenServerClient.getClientCredentials(conf.getClientId(),
                        clientCredentialsRequestKey, mssoContext.getDeviceId(), lastUsername);
                mssoContext.setClientCredentials(clientCredentials);
            } catch (NullPointerException e) {
                throw new IllegalArgumentException("Please check your configurations. One or more configuration is wrong or incomplete");
            }
        }
    }

    @Override
    public void processResponse(MssoContext mssoContext, RequestInfo request, HttpResponse response) throws MssoStateException {
    }

    @Override
    public void close() {
        // Does nothing for now.
    }
}
