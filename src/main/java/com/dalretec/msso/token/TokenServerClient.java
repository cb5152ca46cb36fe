/*
 * Talks to an MSSO token server over HTTP, using the HttpClient and configuration provider taken
 * from one MssoContext at construction. Device registration posts a base64 CSR with identity
 * headers, then reads the device status, identifier and optional ID token from response headers
 * and a PEM certificate chain from the body. The token, SSO, refresh and logout calls each build a
 * form body and pass it through obtainJsonResponseToPostedForm, which sets the configured URI and
 * entity before obtainJsonResponse executes the request and parses the JSON reply. Each of these
 * calls, and registration, maps a 401 invalid_client error to clearing the context's client
 * credentials and throwing ClientCredentialCreateException; other server errors become
 * TokenServerException. A separate call fetches fresh client credentials, and another deletes the
 * device registration.
 */
package com.dalretec.msso.token;

import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import com.dalretec.msso.cert.CertUtils;
import com.dalretec.msso.conf.ConfigurationProvider;
import com.dalretec.msso.context.MssoContext;
import com.dalretec.msso.context.MssoException;
import com.dalretec.msso.io.Charsets;
import com.dalretec.msso.io.IoUtils;
import com.dalretec.msso.io.http.HttpUtils;
import com.dalretec.msso.policy.exceptions.ClientCredentialCreateException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class TokenServerClient {
    /**
     * Upper bound, 1024 * 100 = 102400 bytes, handed to IoUtils.slurpStream when registerDevice
     * reads the certificate chain body.
     */
    static final int MAX_CHAIN_BYTES = 1024 * 100;
    /**
     * Upper bound, also 102400 bytes, handed to IoUtils.slurpStream when obtainJsonResponse reads
     * a token server reply.
     */
    static final int MAX_JSON_BYTES = 1024 * 100;

    /**
     * registerDevice returns an anonymous implementation that captures values already parsed and
     * checked; getIdToken returns null when no session was requested and the server sent no ID
     * token headers.
     */
    public static interface DeviceRegistrationResult {
        DeviceStatus getDeviceStatus();
        String getDeviceIdentifier();
        IdToken getIdToken();
        X509Certificate[] getClientCertificateChain();
    }

    /**
     * Parsed from the single device-status header by findDeviceStatus, ignoring case; any other
     * text makes registration throw instead of mapping to a default.
     */
    public static enum DeviceStatus {
        ACTIVATED,
        REGISTERED
    }

    /**
     * Supplies the HttpClient for every request and receives clearClientCredentials and
     * takeRefreshToken calls when responses require them.
     */
    final MssoContext mssoContext;
    /**
     * Looked up once in the constructor and reused for every endpoint URI lookup by configuration
     * key.
     */
    final ConfigurationProvider conf;


    /**
     * Both checks run here so no later method needs to test the context or its provider for null.
     */
    public TokenServerClient(MssoContext mssoContext) {
        if (mssoContext == null)
            throw new NullPointerException("mssoContext");

        this.mssoContext = mssoContext;

        conf = mssoContext.getConfigurationProvider();
        if (conf == null)
            throw new IllegalArgumentException("mssoContext contains no configurationProvider");
    }
    private static final String TAG = "Msso.TokenServerClient";

    /**
     * Register the client device with the MSSO token server.
     *
     * @param certificateSigningRequest
     *          the CSR for the device key to register.  Required.
     * @param creds
     *          credentials to pass in the Authorization header with the POST to register_device.  Required.
     * @param clientId
     *          client ID to use for our client.  Rquired.
     * @param clientSecret
     *          client secret to use for our client.  Required.
     * @param deviceId
     *          the Android device ID to provide to the token server (base64 encoded).  Required.
     * @param deviceName
     *          the Android device name to provide to the token server (base64 encoded).  Required.
     * @param createSession
     *          true if the caller also wants a session to be established.
     * @return a DeviceRegistrationResult providing the new MSSO device id and (if a session was
     * requested and created) an ID token.  Will be non-null.
     */
    public DeviceRegistrationResult registerDevice(final byte[] certificateSigningRequest,
                                                   final Credentials creds,
                                                   final String clientId,
                                                   final String clientSecret,
                                                   final String deviceId,
                                                   final String deviceName,
                                                   final boolean createSession)
    {
        // All required arguments are checked before any URI lookup or network I/O, so a null
        // argument never causes a partial request.
        if (certificateSigningRequest == null) throw new NullPointerException("certificateSigningRequest");
        if (creds == null) throw new NullPointerException("credentials");
        if (clientId == null) throw new NullPointerException("clientId");
        if (clientSecret == null) throw new NullPointerException("clientSecret");
        if (deviceId == null) throw new NullPointerException("deviceId");
        if (deviceName == null) throw new NullPointerException("deviceName");

        // A missing entry for this key yields null, which is turned into an MssoException rather
        // than passed to HttpPost.
        final URI tokenUri = conf.getTokenUri("msso.url.register_device");
        if (tokenUri == null)
            throw new MssoException("No device registration URL is configured");

        // Build request
        final HttpPost httpPost = new HttpPost(tokenUri);
        // The credentials decide which authorization headers to send, based on the configuration.
        for (Header header : creds.getHeaders(conf))
            httpPost.addHeader(header);

        // Joined as clientId:clientSecret and base64 encoded in ASCII, the HTTP Basic layout, but
        // sent in a custom client-authorization header so it does not clash with the user
        // credential headers added above.
        final String clientAuthValue = clientId + ":" + clientSecret;
        httpPost.addHeader("client-authorization", "Basic " + IoUtils.base64(clientAuthValue, Charsets.ASCII));
        // Device id and name are sent base64 encoded in ASCII, not raw, so the server must decode
        // them.
        httpPost.addHeader("device-id", IoUtils.base64(deviceId, Charsets.ASCII));
        httpPost.addHeader("device-name", IoUtils.base64(deviceName, Charsets.ASCII));
        // Boolean.toString gives the literal text true or false.
        httpPost.addHeader("create-session", Boolean.toString(createSession));
        httpPost.addHeader("cert-format", "pem");
        // Android Base64 flag 0 is DEFAULT, which wraps output lines, so the CSR body is
        // multi-line base64 text sent as text/plain.
        final ByteArrayEntity requestEntity = new ByteArrayEntity(Base64.encode(certificateSigningRequest, 0));
        requestEntity.setContentType("text/plain");
        httpPost.setEntity(requestEntity);

        // Execute request
        final HttpClient httpClient = mssoContext.getHttpClient();
        final HttpResponse httpResponse;
        try {
            // Only IOException is wrapped in MssoException; runtime exceptions from the client
            // propagate unchanged.
            httpResponse = httpClient.execute(httpPost);
        } catch (IOException e) {
            throw new MssoException("Unable to post to register_device: " + e.getMessage(), e);
        }

        Log.d(TAG, "register_device response status: " + httpResponse.getStatusLine().toString());
        // For any non-200 status, at most 8192 bytes of the body are read as a string and parsed
        // as a JSON error object.
        int code = httpResponse.getStatusLine().getStatusCode();
        if (code != 200) {
            String error = HttpUtils.responseBodyToString(httpResponse, 1024*8, null);
            Log.d(TAG, "register_device error response: " + error);
            try {
                // A body that is not a JSON object makes the JsonResponse constructor throw
                // JSONException, which the catch below reports with the status code.
                JsonResponse err = new JsonResponse(code, error);
                if (err.isError()) {
                    // Both conditions must hold: a 401 whose error text contains invalid_client
                    // clears the stored client credentials before throwing, while a 400 with the
                    // same text goes to TokenServerException.
                    if (err.getError().contains("invalid_client") && err.getStatus()==401) {
                        mssoContext.clearClientCredentials();
                        throw new ClientCredentialCreateException(err.getStatus(), err.getError(), err.getErrorDescription());
                    } else {
                        throw new TokenServerException(code, err.getError(), err.getErrorDescription());
                    }
                }
            } catch (JSONException e) {
                throw new MssoException("register_device response status failed; status=" + code + "; error response was not valid JSON object: " + e.getMessage(), e);
            } // else fall through and attempt to consume response body
        }

        // Extract response information
        final DeviceStatus deviceStatus = findDeviceStatus(httpResponse);
        final String deviceIdentifier = findDeviceIdentifier(httpResponse);
        // createSession becomes requireSuccess, so the ID token headers are mandatory only when a
        // session was requested.
        final IdToken idToken = findIdToken(httpResponse, createSession);

        final HttpEntity responseEntity = httpResponse.getEntity();
        if (responseEntity == null)
            throw new MssoException("register_device response did not contain an entity");

        try {
            // An empty body is rejected here before decoding; CertUtils then parses the PEM bytes
            // into certificates.
            final byte[] clientCertificateChain = IoUtils.slurpStream(responseEntity.getContent(), MAX_CHAIN_BYTES);
            if (clientCertificateChain.length < 1)
                throw new MssoException("register_device response was empty");

            final X509Certificate[] certChain = CertUtils.decodeCertificateChain(clientCertificateChain);
            // A body that decodes to zero certificates is still a failure, because callers expect
            // a usable client certificate chain.
            if (certChain.length < 1)
                throw new MssoException("register_device response did not include a certificate chain");

            // The final locals are captured by the anonymous class, so every getter returns the
            // same values on each call.
            return new DeviceRegistrationResult() {
                @Override
                public DeviceStatus getDeviceStatus() {
                    return deviceStatus;
                }

                @Override
                public String getDeviceIdentifier() {
                    return deviceIdentifier;
                }

                @Override
                public IdToken getIdToken() {
                    return idToken;
                }

                @Override
                public X509Certificate[] getClientCertificateChain() {
                    return certChain;
                }
            };
        } catch (IOException e) {
            // Covers failures from both getContent and slurpStream while reading the chain.
            throw new MssoException("Unable to read response from CSR signer: " + e.getMessage(), e);
        }
    }

    /**
     * Exactly one device-status header is required; zero or two headers both throw. For example, a
     * value of Activated matches ignoring case and gives ACTIVATED.
     */
    private static DeviceStatus findDeviceStatus(final HttpResponse httpResponse) {
        final Header[] statusHeaders = httpResponse.getHeaders("device-status");

        if (statusHeaders == null || statusHeaders.length != 1)
            throw new MssoException("register_device response did not include exactly one device status header.");

        final String text = statusHeaders[0].getValue();
        final DeviceStatus ret;
        if ("activated".equalsIgnoreCase(text)) {
            ret = DeviceStatus.ACTIVATED;
        } else if ("registered".equalsIgnoreCase(text)) {
            ret = DeviceStatus.REGISTERED;
        } else {
            throw new MssoException("register_device response did not include a recognized device status.  Status was: " + text);
        }

        return ret;
    }

    /**
     * The value is decoded only to prove it is non-empty base64; the original base64 string is
     * returned unchanged, and other methods later send it back as the device-identifier header.
     * Malformed base64 makes Base64.decode throw IllegalArgumentException rather than
     * MssoException.
     */
    private String findDeviceIdentifier(final HttpResponse httpResponse) {
        final Header[] statusHeaders = httpResponse.getHeaders("device-identifier");

        if (statusHeaders == null || statusHeaders.length != 1)
            throw new MssoException("register_device response did not include exactly one device identifier header.");

        final String value = statusHeaders[0].getValue();
        byte[] ident = Base64.decode(value, Base64.DEFAULT);
        if (ident == null || ident.length < 1)
            throw new MssoException("register_device response did not include a valid device identifier.");

        return value;
    }

    /**
     * Both id-token and id-token-type must appear exactly once; otherwise the result is null, or
     * an exception when requireSuccess is true. If both are present, blank values throw even when
     * not required, so a value of two spaces trims to length 0 and fails.
     */
    private IdToken findIdToken(final HttpResponse httpResponse, boolean requireSuccess) {
        final Header[] tokenHeaders = httpResponse.getHeaders("id-token");
        final Header[] tokenTypeHeaders = httpResponse.getHeaders("id-token-type");

        if (tokenHeaders == null || tokenHeaders.length != 1 || tokenTypeHeaders == null || tokenTypeHeaders.length != 1) {
            if (requireSuccess)
                throw new MssoException("register_device response did not include exactly one ID token and ID Token type header.");
            return null;
        }

        final String tok = tokenHeaders[0].getValue();
        if (tok.trim().length() < 1)
            throw new MssoException("register_device response did not include a valid ID token.");

        final String tokType = tokenTypeHeaders[0].getValue();
        if (tokType.trim().length() < 1)
            throw new MssoException("register_device response did not include a valid ID token type.");

        return new IdToken(tok, tokType);
    }


    /**
     * Use user credentials to request tokens for the specified client.
     *
     * @param deviceIdentifier  the base64 encoded login ID for the device, as provided by the MSSO token server.  Required.
     * @param creds             user credentials for the end user.  Required.
     * @param clientId          client ID to provide as client_id parameter.  Required.
     * @param clientSecret      client secret to provide as client_secret parameter.  Required.
     * @param requestIdToken    if true, the "msso" scope is added (if not already present) so an ID token is also requested.
     * @param scope             the scope to request; defaults to "openid" if null.  Optional.
     * @return a new JsonResponse structure containing the token server's response.  Will be non-null.
     */

    public JsonResponse obtainTokensUsingCredentials(String deviceIdentifier, Credentials creds, final String clientId, final String clientSecret, boolean requestIdToken, String scope) {
        // Required arguments are checked before scope defaulting and body building.
        if (deviceIdentifier == null)
            throw new NullPointerException("deviceIdentifier");

        if (creds == null)
            throw new NullPointerException("credentials");
        if (clientId == null)
            throw new NullPointerException("clientId");
        if (clientSecret == null)
            throw new NullPointerException("clientSecret");

        if (scope == null) scope = "openid";

        // A substring test on the whole scope string; for example, scope null and requestIdToken
        // true becomes openid, then openid msso.
        if (requestIdToken && !scope.contains("msso")) scope = scope + " msso";

        StringBuilder postParams = new StringBuilder();
        // Credential parameters are appended exactly as returned, each followed by an ampersand,
        // ahead of the client fields.
        List<Pair<String,String>> params = creds.getParams(conf);
        if (params != null)
            for (Pair<String, String> param : params) {
                postParams.append(param.first + "=" + param.second + "&");
            }

        // Order is client_id, client_secret, scope, then grant_type last with no trailing
        // ampersand, so the body never ends in a separator.
        postParams.append("client_id=" + urlEncode(clientId) + "&");
        postParams.append("client_secret=" + urlEncode(clientSecret) + "&");
        postParams.append("scope=" + urlEncode(scope) + "&");
        postParams.append("grant_type=" + creds.getGrantType());

        // Created without a URI; obtainJsonResponseToPostedForm sets the request_token URI and
        // entity while keeping this header.
        HttpPost httpPost = new HttpPost();
        httpPost.addHeader("device-identifier", deviceIdentifier);

        // Returns a JsonResponse for any status as long as the body is JSON, so error statuses are
        // handled below rather than thrown there.
        JsonResponse resp = obtainJsonResponseToPostedForm("msso.url.request_token", postParams.toString(), httpPost);

        // Same error mapping as registration: a 401 invalid_client clears client credentials; any
        // other error object becomes TokenServerException with the server's status and
        // description.
        if (resp.isError()) {
            if (resp.getError().contains("invalid_client") && resp.getStatus()==401) {
                mssoContext.clearClientCredentials();
                throw new ClientCredentialCreateException(resp.getStatus(), resp.getError(), resp.getErrorDescription());
            } else {
                throw new TokenServerException(resp.getStatus(), resp.getError(), resp.getErrorDescription());
            }
        }
        // Even without an error object, success requires status 200, token type bearer and a
        // non-empty access_token, checked in that order.
        int status = resp.getStatus();
        if (200 != status) throw new MssoException("request_token response failed with status " + status + " with no error description");
        if (!resp.isBearer()) throw new MssoException("request_token response was token_type other than bearer");

        String accessToken = resp.getAccessToken();
        if (accessToken == null || accessToken.length() < 1)
            throw new MssoException("request_token response did not include an access_token");
        return resp;
    }

    /**
     * Use an id_token to request an access_token for a client app and scope
     *
     * @param deviceIdentifier  the base64 encoded login ID for the device, as provided by the MSSO token server.  Required.
     * @param idToken           the ID token to exchange; its type is sent as the grant type.  Required.
     * @param clientId          client ID to provide as client_id parameter.  Required.
     * @param clientSecret      client secret to provide as client_secret parameter.  Required.
     * @param scope             the scope to request; defaults to "openid phone email" if null.  Optional.
     * @return a new JsonResponse structure containing the token server's response.  Will be non-null.
     */

    public JsonResponse obtainAccessTokenUsingIdToken(final String deviceIdentifier, final IdToken idToken, final String clientId, final String clientSecret, String scope) {
        // Required arguments are checked first, before scope defaulting and any network I/O.
        if (deviceIdentifier == null) throw new NullPointerException("deviceIdentifier");
        if (idToken == null) throw new NullPointerException("idToken");
        if (clientId == null) throw new NullPointerException("clientId");
        if (clientSecret == null) throw new NullPointerException("clientSecret");
        // When no scope is given, openid phone email is requested.
        if (scope == null) {
            scope = "openid phone email";
        }
        StringBuilder post = new StringBuilder();
        // The ID token value is the assertion and its type is the grant_type, both URL-encoded, so
        // the server can tell which token format it receives.
        post.append("assertion=").append(urlEncode(idToken.getValue())).append("&");
        post.append("client_id=").append(urlEncode(clientId)).append("&");
        post.append("client_secret=").append(urlEncode(clientSecret)).append("&");
        post.append("scope=").append(urlEncode(scope)).append("&");
        post.append("grant_type=").append(urlEncode(idToken.getType()));
        HttpPost httpPost = new HttpPost();
        httpPost.addHeader("device-identifier", deviceIdentifier);
        // Uses the separate request_token_sso endpoint key, not request_token.
        JsonResponse resp = obtainJsonResponseToPostedForm("msso.url.request_token_sso", post.toString(), httpPost);
        // Same error mapping and success checks as obtainTokensUsingCredentials, with
        // request_token_sso in the messages.
        if (resp.isError()) {
            if (resp.getError().contains("invalid_client") && resp.getStatus()==401) {
                mssoContext.clearClientCredentials();
                throw new ClientCredentialCreateException(resp.getStatus(), resp.getError(), resp.getErrorDescription());
            } else {
                throw new TokenServerException(resp.getStatus(), resp.getError(), resp.getErrorDescription());
            }
        }
        int status = resp.getStatus();
        if (200 != status) throw new MssoException("request_token_sso response failed with status " + status + " with no error description");
        if (!resp.isBearer()) throw new MssoException("request_token_sso response was token type other than bearer");
        String accessToken = resp.getAccessToken();
        if (accessToken == null || accessToken.length() < 1)
            throw new MssoException("request_token_sso response did not include an access_token");
        return resp;
    }


    /**
     * Use a refresh token obtain a new access token for the specified client.
     *
     * @param deviceIdentifier
     *          the base64 encoded login ID for the device, as provided by the MSSO token server.  Required.
     * @param refreshToken
     *          the refresh token to exchange for tokens.  Required.
     * @param clientId
     *          client ID to provide as "client_id" parameter.  Required.
     * @param clientSecret
     *          client secret to provide as "client_secret" parameter.  Required.
     * @return a new JsonResponse structure containing the token server's response.  Will be non-null.
     */
    public JsonResponse obtainTokenUsingRefreshToken(final String deviceIdentifier,
                                                     final String refreshToken,
                                                     final String clientId,
                                                     final String clientSecret)
    {
        if (deviceIdentifier == null)
            throw new NullPointerException("deviceIdentifier");

        if (refreshToken == null)
            throw new NullPointerException("refreshToken");
        if (clientId == null)
            throw new NullPointerException("clientId");
        if (clientSecret == null)
            throw new NullPointerException("clientSecret");

        // All four values are URL-encoded, and grant_type is the fixed text refresh_token.
        final StringBuilder strBuf = new StringBuilder();
        strBuf.append("refresh_token=").append(urlEncode(refreshToken)).append("&");
        strBuf.append("client_id=").append(urlEncode(clientId)).append("&");
        strBuf.append("client_secret=").append(urlEncode(clientSecret)).append("&");
        strBuf.append("grant_type=").append(urlEncode("refresh_token"));
        HttpPost httpPost = new HttpPost();
        httpPost.addHeader("device-identifier", deviceIdentifier);

        // If this call throws, the refresh token is not taken from the context, because the take
        // step below runs only after a JSON response is obtained.
        JsonResponse resp = obtainJsonResponseToPostedForm("msso.url.request_token", strBuf.toString(), httpPost);

        // Clear refresh token
        mssoContext.takeRefreshToken();

        // Once a JSON reply arrives, the context's refresh token has already been taken, whether
        // the exchange succeeded or failed.
        if (resp.isError()) {
            if (resp.getError().contains("invalid_client") && resp.getStatus()==401) {
                mssoContext.clearClientCredentials();
                throw new ClientCredentialCreateException(resp.getStatus(), resp.getError(), resp.getErrorDescription());
            } else {
                throw new TokenServerException(resp.getStatus(), resp.getError(), resp.getErrorDescription());
            }
        }
        // Success needs status 200, a bearer token type and a non-empty access token, as in the
        // other token methods.
        int status = resp.getStatus();
        if (200 != status) throw new MssoException("request_token(refresh) response failed with status " + status + " with no error description");
        if (!resp.isBearer()) throw new MssoException("request_token(refresh) response was token type other than bearer");
        String accessToken = resp.getAccessToken();
        if (accessToken == null || accessToken.length() < 1)
            throw new MssoException("request_token(refresh) response did not include an access_token");

        return resp;
    }

    //token server will logout from this app, using the authorization basic header with clientId and clientSecret params
    public void logout(final String deviceIdentifier, final IdToken idToken, final String clientId, final String clientSecret, final boolean logoutApps) {
        // All four values are required; deviceIdentifier is checked last but still before any
        // request is built.
        if (idToken == null)
            throw new NullPointerException("idToken");
        if (clientId == null)
            throw new NullPointerException("clientId");
        if (clientSecret == null)
            throw new NullPointerException("clientSecret");
        if (deviceIdentifier == null)
            throw new NullPointerException("deviceIdentifier");

        final StringBuilder strBuf = new StringBuilder();
        // The ID token value and type are sent as form fields; logout_apps is the literal true or
        // false.
        strBuf.append("id_token=").append(urlEncode(idToken.getValue())).append("&");
        strBuf.append("id_token_type=").append(urlEncode(idToken.getType())).append("&");
        strBuf.append("logout_apps=").append(urlEncode(Boolean.toString(logoutApps)));
        HttpPost httpPost = new HttpPost();

        // Unlike registration, client authentication goes in the standard authorization header as
        // HTTP Basic.
        final String clientAuthValue = clientId + ":" + clientSecret;
        httpPost.addHeader("authorization", "Basic " + IoUtils.base64(clientAuthValue, Charsets.ASCII));
        httpPost.addHeader("device-identifier", deviceIdentifier);

        JsonResponse resp = obtainJsonResponseToPostedForm("msso.url.resource_owner_logout", strBuf.toString(), httpPost);

        // The reply must still be valid JSON even though its content is unused; a non-error reply
        // with a status other than 200 throws MssoException.
        if (resp.isError()) {
            if (resp.getError().contains("invalid_client") && resp.getStatus()==401) {
                mssoContext.clearClientCredentials();
                throw new ClientCredentialCreateException(resp.getStatus(), resp.getError(), resp.getErrorDescription());
            } else {
                throw new TokenServerException(resp.getStatus(), resp.getError(), resp.getErrorDescription());
            }
        } else {
            int status = resp.getStatus();
            if (200 != status) throw new MssoException("resource_owner_logout response failed with status " + status + " with no error description");
        }
    }

    /**
     * Remove a registered x509 device from the token server.
     *
     * @param deviceIdentifier the base-64 encoded identifier for the device being removed.  Optional.
     * @throws MssoException if an error prevents the device from being removed from the endpoint
     * @throws TokenServerException if the endpoint advises that the device could not be deleted
     */

    public void removeDeviceRegistration(String deviceIdentifier) {
        // The device-identifier header is optional here; without it, the request carries no device
        // identification from this method.
        HttpDelete httpRequest = new HttpDelete(conf.getTokenUri("msso.url.remove_device_x509"));
        if (deviceIdentifier != null)
            httpRequest.addHeader("device-identifier", deviceIdentifier);
        // Sends the DELETE through the shared executor, so a missing or non-JSON body throws
        // MssoException before the status is checked.
        JsonResponse resp = obtainJsonResponse(httpRequest);

        // Only the status code is tested; any value other than 200 becomes TokenServerException
        // carrying whatever error fields the JSON held.
        int status = resp.getStatus();
        if (200 != status) throw new TokenServerException(resp.getStatus(), resp.getError(), resp.getErrorDescription());
    }

    /**
     * Callers pass a pre-built HttpPost so their headers survive; this method only sets the URI
     * from the configuration key and replaces the entity. A null post gets a fresh one.
     */
    private JsonResponse obtainJsonResponseToPostedForm(String which,
                                                               String postBody,
                                                               HttpPost httpPost)
    {
        if (httpPost == null)
            httpPost = new HttpPost();

        final URI uri = conf.getTokenUri(which);

        // The body is sent as UTF-8 bytes labelled application/x-www-form-urlencoded; callers must
        // already have encoded each value.
        ByteArrayEntity post = new ByteArrayEntity(postBody.getBytes(Charsets.UTF8));
        post.setContentType("application/x-www-form-urlencoded");
        httpPost.setURI(uri);
        httpPost.setEntity(post);
        return obtainJsonResponse(httpPost);
    }

    /**
     * Executes any request and returns a JsonResponse for every status code, leaving status
     * interpretation to the caller; only transport failure, a missing entity, a null content
     * stream or non-JSON text throw here.
     */
    private JsonResponse obtainJsonResponse(HttpUriRequest httpRequest) throws MssoException {
        final URI uri = httpRequest.getURI();
        final HttpClient httpClient = mssoContext.getHttpClient();

        final HttpResponse httpResponse;
        try {
            httpResponse = httpClient.execute(httpRequest);
        } catch (IOException e) {
            throw new MssoException("Unable to post to " + uri + ": " + e.getMessage(), e);
        }

        Log.d(TAG, "JWT response status: " + httpResponse.getStatusLine().toString());
        final HttpEntity responseEntity = httpResponse.getEntity();
        if (responseEntity == null)
            throw new MssoException("Response from " + uri + " did not contain an entity");

        try {
            final InputStream content = responseEntity.getContent();
            // A null content stream leads to a null string, which is reported as an empty response
            // with the status code.
            final byte[] jsonBytes = content == null ? null : IoUtils.slurpStream(content, MAX_JSON_BYTES);
            // Decoded with the platform default charset, unlike the UTF-8 used for request bodies.
            final String json = jsonBytes == null ? null : new String(jsonBytes);
            int status = httpResponse.getStatusLine().getStatusCode();
            if (json == null)
                throw new MssoException("response from " + uri + " was empty, with status=" + status);
            return new JsonResponse(status, json);
        } catch (IOException e) {
            throw new MssoException("I/O error obtaining token from " + uri + ": " + e.getMessage(), e);
        } catch (JSONException e) {
            throw new MssoException("response from " + uri + " was not valid JSON: " + e.getMessage(), e);
        }
    }

    /**
     * Null input returns null. URLEncoder applies form encoding in UTF-8, so openid msso becomes
     * openid+msso.
     */
    private static String urlEncode(String s) {
        try {
            return s == null ? null : URLEncoder.encode(s, "utf-8");
        } catch (UnsupportedEncodingException e) {
            throw new MssoException(e);  // can't happen
        }
    }

    /**
     * Posts client_id and nonce to the client_credentials endpoint and parses client_id,
     * client_secret and client_expiration from the JSON reply into ClientCredentials.
     */
    public ClientCredentials getClientCredentials(String clientId, String nonce, String deviceId, String deviceIdentifier) {
        if (clientId == null)
            throw new NullPointerException("clientId");
        if (clientId == null)
            throw new NullPointerException("clientId");
        if (deviceId == null)
            throw new NullPointerException("deviceId");

        // Unlike registerDevice, the URI here is not checked for null before the HttpPost is
        // built.
        final URI tokenUri = conf.getTokenUri("msso.url.client_credentials");

        // Build request
        final HttpPost httpPost = new HttpPost(tokenUri);
        // device-id is base64 encoded as in registration, while device-identifier is sent exactly
        // as given.
        httpPost.addHeader("device-id", IoUtils.base64(deviceId, Charsets.ASCII));
        httpPost.addHeader("device-identifier", deviceIdentifier);
        // UrlEncodedFormEntity also carries a form content type; this header sets the same type
        // explicitly on the request.
        httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");

        List<NameValuePair> nvps = new ArrayList<>();
        nvps.add(new BasicNameValuePair("client_id", clientId));
        nvps.add(new BasicNameValuePair("nonce", nonce));

        try {
            httpPost.setEntity(new UrlEncodedFormEntity(nvps));
        } catch (UnsupportedEncodingException e) {
            throw new MssoException("Unable to set post for client credentials: " + e.getMessage(), e);
        }

        // Execute request
        final HttpClient httpClient = mssoContext.getHttpClient();
        final HttpResponse httpResponse;
        try {
            httpResponse = httpClient.execute(httpPost);
        } catch (IOException e) {
            throw new MssoException("Unable to post to register_device: " + e.getMessage(), e);
        }

        // Non-200 replies are read up to 8192 bytes and, when they hold a JSON error, always
        // become ClientCredentialCreateException; unlike the token calls, stored credentials are
        // not cleared here.
        int code = httpResponse.getStatusLine().getStatusCode();
        if ( code != 200) {
            String error = HttpUtils.responseBodyToString(httpResponse, 1024*8, null);
            Log.d(TAG, "create client credentials error response: " + error);
            try {
                JsonResponse err = new JsonResponse(code, error);
                if (err.isError()) {
                    throw new ClientCredentialCreateException(code, err.getError(), err.getErrorDescription());
                }
            } catch (JSONException e) {
                // A body that is not a JSON object is reported with its status code instead of the
                // parse failure escaping.
                throw new MssoException("create client credentials response status failed; status=" + code + "; error response was not valid JSON object: " + e.getMessage(), e);
            }

        }

        ClientCredentials response = null;
        try {
            // getString and getLong throw JSONException for missing keys, and that lands in the
            // broad catch too, so a reply lacking any of the three fields also returns null.
            String resp = EntityUtils.toString(httpResponse.getEntity());
            JSONObject jsonResp = new JSONObject(resp);
            String returnClientId = jsonResp.getString("client_id");
            String clientSecret = jsonResp.getString("client_secret");
            Long clientExpiration = jsonResp.getLong("client_expiration");
            response = new ClientCredentials(returnClientId, clientSecret, clientExpiration);
        } catch (Exception e) {
            // an unreadable response yields null
        }

        return response;
    }
}
