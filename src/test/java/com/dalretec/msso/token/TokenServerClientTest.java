package com.dalretec.msso.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Pair;

import com.dalretec.msso.conf.ConfigurationProvider;
import com.dalretec.msso.context.MssoContext;
import com.dalretec.msso.context.MssoException;
import com.dalretec.msso.policy.ClientCredentialPolicy;
import com.dalretec.msso.policy.RequestInfo;
import com.dalretec.msso.policy.exceptions.ClientCredentialCreateException;
import com.dalretec.msso.smc.SmcTestBase;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpGet;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.junit.Before;
import org.junit.Test;

public class TokenServerClientTest extends SmcTestBase {
    private MssoContext mssoContext;
    private TokenServerClient client;

    static class PasswordCredentials implements Credentials {
        final String username;

        PasswordCredentials(String username) {
            this.username = username;
        }

        public List<Header> getHeaders(ConfigurationProvider conf) {
            return new ArrayList<>();
        }

        public List<Pair<String, String>> getParams(ConfigurationProvider conf) {
            List<Pair<String, String>> params = new ArrayList<>();
            params.add(new Pair<>("username", username));
            params.add(new Pair<>("password", "secret"));
            return params;
        }

        public String getGrantType() {
            return "password";
        }
    }

    @Before
    public void createClient() {
        mssoContext = new MssoContext(activity);
        client = new TokenServerClient(mssoContext);
    }

    public static byte[] csr() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        return new JcaPKCS10CertificationRequestBuilder(new X500Principal("CN=device"), keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())).getEncoded();
    }

    private TokenServerClient.DeviceRegistrationResult register() throws Exception {
        return client.registerDevice(csr(), new PasswordCredentials("alice"), "msso-client", "msso-secret", "device-1", "phone", true);
    }

    @Test
    public void registerDeviceDecodesChainStatusIdentifierAndIdToken() throws Exception {
        TokenServerClient.DeviceRegistrationResult result = register();
        assertEquals(2, result.getClientCertificateChain().length);
        assertEquals("CN=device", result.getClientCertificateChain()[0].getSubjectX500Principal().getName());
        assertEquals(TokenServerClient.DeviceStatus.ACTIVATED, result.getDeviceStatus());
        assertNotNull(result.getDeviceIdentifier());
        assertNotNull(result.getIdToken().getValue());
    }

    @Test
    public void registerDeviceErrors() throws Exception {
        try {
            client.registerDevice(csr(), new PasswordCredentials("alice"), "msso-client", "wrong", "device-1", "phone", false);
            fail();
        } catch (ClientCredentialCreateException e) {
            assertEquals(401, e.getStatus());
        }
        try {
            client.registerDevice(new byte[0], new PasswordCredentials("alice"), "msso-client", "msso-secret", "device-1", "phone", false);
            fail();
        } catch (ClientCredentialCreateException e) {
            fail();
        } catch (TokenServerException e) {
            assertEquals("invalid_request", e.getError());
        }
    }

    @Test
    public void tokensFromPasswordIdTokenAndRefreshToken() throws Exception {
        TokenServerClient.DeviceRegistrationResult device = register();
        String identifier = device.getDeviceIdentifier();
        JsonResponse password = client.obtainTokensUsingCredentials(identifier, new PasswordCredentials("alice"), "msso-client", "msso-secret", true, null);
        assertTrue(password.isBearer());
        JsonResponse sso = client.obtainAccessTokenUsingIdToken(identifier, device.getIdToken(), "msso-client", "msso-secret", null);
        assertNotNull(sso.getAccessToken());
        JsonResponse refreshed = client.obtainTokenUsingRefreshToken(identifier, password.getRefreshToken(), "msso-client", "msso-secret");
        assertNotNull(refreshed.getAccessToken());
        try {
            client.obtainTokenUsingRefreshToken(identifier, password.getRefreshToken(), "msso-client", "msso-secret");
            fail("a refresh token is used once");
        } catch (TokenServerException e) {
            assertEquals("invalid_grant", e.getError());
        }
    }

    @Test
    public void invalidClientClearsClientCredentials() throws Exception {
        String identifier = register().getDeviceIdentifier();
        mssoContext.setClientCredentials(new ClientCredentials("msso-client", "s", 0L));
        try {
            client.obtainTokensUsingCredentials(identifier, new PasswordCredentials("alice"), "msso-client", "wrong", false, null);
            fail();
        } catch (ClientCredentialCreateException e) {
            assertNull(mssoContext.getClientId());
        }
    }

    @Test
    public void logoutAndRemoveDevice() throws Exception {
        TokenServerClient.DeviceRegistrationResult device = register();
        client.logout(device.getDeviceIdentifier(), device.getIdToken(), "msso-client", "msso-secret", true);
        try {
            client.logout(device.getDeviceIdentifier(), device.getIdToken(), "msso-client", "msso-secret", true);
            fail("the session is gone");
        } catch (TokenServerException e) {
            assertEquals(400, e.getStatus());
        }
        client.removeDeviceRegistration(device.getDeviceIdentifier());
        try {
            client.removeDeviceRegistration(device.getDeviceIdentifier());
            fail("the device is gone");
        } catch (TokenServerException e) {
            assertEquals(404, e.getStatus());
        }
    }

    @Test
    public void clientCredentialsForKnownClientOnly() throws Exception {
        ClientCredentials credentials = client.getClientCredentials("msso-client", "nonce", "device-1", null);
        assertEquals("msso-client", credentials.getClientId());
        assertTrue(credentials.getClientExpiration() * 1000 > System.currentTimeMillis());
        try {
            client.getClientCredentials("other", "nonce", "device-1", null);
            fail();
        } catch (ClientCredentialCreateException e) {
            assertEquals("invalid_client", e.getError());
        }
    }

    private String requestTokenAt(String path) {
        System.setProperty("msso.url.request_token", path);
        try {
            client.obtainTokensUsingCredentials("id", new PasswordCredentials("alice"), "msso-client", "msso-secret", false, null);
            return null;
        } catch (TokenServerException e) {
            return "TokenServerException";
        } catch (MssoException e) {
            return e.getMessage();
        } finally {
            System.clearProperty("msso.url.request_token");
        }
    }

    @Test
    public void nonJsonBodyAndAnswerWithoutBearerAreMssoExceptions() {
        assertTrue(requestTokenAt("/nothing-here").contains("not valid JSON"));
        // the SMC path answers 200 with an empty JSON object
        assertTrue(requestTokenAt("/smc").contains("token_type other than bearer"));
    }

    @Test
    public void clientCredentialPolicyFetchesOnlyMissingOrExpiredCredentials() throws Exception {
        ClientCredentialPolicy policy = new ClientCredentialPolicy();
        policy.init(mssoContext, activity);
        RequestInfo request = new RequestInfo(new HttpGet(gateway.getSmcUrl()));
        policy.processRequest(mssoContext, request);
        assertEquals("msso-client", mssoContext.getClientId());
        mssoContext.setClientCredentials(new ClientCredentials("msso-client", "old", 1L));
        policy.processRequest(mssoContext, request);
        assertTrue(mssoContext.getClientExpiration() * 1000 > System.currentTimeMillis());
        mssoContext.clearClientCredentials();
        System.setProperty("msso.client_secret", "msso-secret");
        try {
            policy.processRequest(mssoContext, request);
            assertNull(mssoContext.getClientId());
        } finally {
            System.clearProperty("msso.client_secret");
        }
    }
}
