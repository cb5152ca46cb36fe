package com.dalretec.msso.context;

import android.content.Context;

import com.dalretec.msso.conf.ConfigurationProvider;
import com.dalretec.msso.smc.Manager;
import com.dalretec.msso.store.TokenManager;
import com.dalretec.msso.token.ClientCredentials;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

/**
 * What the policies and the token client share: settings, the HTTP client, the device's
 * registration and the client credentials in use.
 */
public class MssoContext {
    private final TokenManager tokenManager;
    private final ConfigurationProvider configurationProvider = new ConfigurationProvider();
    private final HttpClient httpClient = HttpClientBuilder.create()
            .setConnectionManager(new PoolingHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
                    .register("http", PlainConnectionSocketFactory.getSocketFactory())
                    .register("https", new TlsSocketFactory())
                    .build()))
            .build();
    private ClientCredentials clientCredentials;
    private String refreshToken;

    public MssoContext(Context context) {
        tokenManager = new TokenManager(context);
    }

    public TokenManager getTokenManager() {
        return tokenManager;
    }

    public ConfigurationProvider getConfigurationProvider() {
        return configurationProvider;
    }

    public HttpClient getHttpClient() {
        return httpClient;
    }

    public boolean isDeviceRegistered() {
        return tokenManager.getDeviceIdentifier() != null;
    }

    /**
     * The MSSO id of this device, as sent in the device-id header.
     */
    public String getDeviceId() {
        return Manager.getInstance().getMssoDeviceId(false);
    }

    public synchronized String getClientId() {
        return clientCredentials == null ? null : clientCredentials.getClientId();
    }

    public synchronized Long getClientExpiration() {
        return clientCredentials == null ? null : clientCredentials.getClientExpiration();
    }

    /**
     * Expired when unknown, or when the time (seconds since the epoch; 0 never expires) is past.
     */
    public boolean isClientCredentialExpired(Long clientExpiration) {
        return clientExpiration == null
                || (clientExpiration != 0 && clientExpiration * 1000 < System.currentTimeMillis());
    }

    public synchronized void setClientCredentials(ClientCredentials clientCredentials) {
        this.clientCredentials = clientCredentials;
    }

    public synchronized void clearClientCredentials() {
        clientCredentials = null;
    }

    /**
     * Returns the refresh token held, if any, and forgets it: a refresh token is used once.
     */
    public synchronized String takeRefreshToken() {
        String token = refreshToken;
        refreshToken = null;
        return token;
    }

    /**
     * TLS through the platform's SSLSocketFactory, with HTTPS host name checks. httpclient's own
     * SSL factory can't load on Android, whose older org.apache.http.conn.ssl classes win.
     */
    private static class TlsSocketFactory extends PlainConnectionSocketFactory {
        @Override
        public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
                                    InetSocketAddress localAddress, HttpContext context) throws IOException {
            Socket plain = super.connectSocket(connectTimeout, socket, host, remoteAddress, localAddress, context);
            SSLSocket tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                    .createSocket(plain, host.getHostName(), remoteAddress.getPort(), true);
            SSLParameters parameters = tls.getSSLParameters();
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            tls.setSSLParameters(parameters);
            tls.startHandshake();
            return tls;
        }
    }
}
