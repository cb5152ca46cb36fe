package com.dalretec.msso.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Pair;

import com.dalretec.msso.conf.ConfigurationProvider;
import com.dalretec.msso.context.MssoContext;
import com.dalretec.msso.gateway.Gateway;
import com.dalretec.msso.smc.Manager;
import com.dalretec.msso.token.ClientCredentials;
import com.dalretec.msso.token.Credentials;
import com.dalretec.msso.token.JsonResponse;
import com.dalretec.msso.token.TokenServerClient;
import com.dalretec.msso.token.TokenServerClientTest;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.Header;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The example: a host app's activity that starts the library in onResume, run under Robolectric
 * as the Android host beside the gateway stand-in. Run it with
 *   mvn -B test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /** The host app's activity: its part is this one call. */
    public static class HostActivity extends Activity {
        @Override
        protected void onResume() {
            super.onResume();
            Manager.getInstance().onResume(this);
        }
    }

    /** The user's name and password, for the password grant. */
    static class Password implements Credentials {
        public List<Header> getHeaders(ConfigurationProvider conf) {
            return new ArrayList<>();
        }

        public List<Pair<String, String>> getParams(ConfigurationProvider conf) {
            List<Pair<String, String>> params = new ArrayList<>();
            params.add(new Pair<>("username", "alice"));
            params.add(new Pair<>("password", "alice's password"));
            return params;
        }

        public String getGrantType() {
            return "password";
        }
    }

    @Test
    public void run() throws Exception {
        Gateway gateway = new Gateway(0, "msso-client", "msso-secret");
        gateway.start();
        System.setProperty("msso.server", gateway.getUrl());
        try {
            Activity host = Robolectric.buildActivity(HostActivity.class).setup().get();

            // The gateway's answer carries the first command; each posted result fetches the next.
            String[] commands = {"msso-smc-status=request", "msso-smc-pkgint=list", "msso-smc-knox-status=request", "msso-smc-auditlog=enable"};
            for (String command : commands)
                gateway.queue(command);
            Manager.getInstance().parseHeaders(gateway.nextCommandHeaders());
            long end = System.currentTimeMillis() + 30000;
            while (gateway.getPosts().size() < commands.length && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            for (Gateway.Post post : gateway.getPosts()) {
                JSONObject body = new JSONObject(post.body);
                JSONObject result = body.getJSONObject(body.getString("msso-smc-cmd"));
                System.out.println("EXAMPLE " + body.getString("msso-smc-cmd") + ": " + result.getString("result")
                        + (result.has("error") ? " (" + result.getString("error") + ")" : ""));
            }

            // Register this device and sign alice in.
            MssoContext mssoContext = new MssoContext(host);
            TokenServerClient tokens = new TokenServerClient(mssoContext);
            ClientCredentials client = tokens.getClientCredentials(mssoContext.getConfigurationProvider().getClientId(),
                    UUID.randomUUID().toString(), mssoContext.getDeviceId(), "");
            TokenServerClient.DeviceRegistrationResult device = tokens.registerDevice(TokenServerClientTest.csr(), new Password(),
                    client.getClientId(), client.getClientSecret(), mssoContext.getDeviceId(), "example device", true);
            System.out.println("EXAMPLE device " + device.getDeviceStatus() + ", identifier " + device.getDeviceIdentifier()
                    + ", certificate " + device.getClientCertificateChain()[0].getSubjectX500Principal().getName()
                    + " issued by " + device.getClientCertificateChain()[0].getIssuerX500Principal().getName());
            JsonResponse token = tokens.obtainTokensUsingCredentials(device.getDeviceIdentifier(), new Password(),
                    client.getClientId(), client.getClientSecret(), true, null);
            System.out.println("EXAMPLE " + (token.isBearer() ? "bearer" : "other") + " access token " + token.getAccessToken()
                    + ", refresh token " + token.getRefreshToken());
        } finally {
            gateway.stop();
        }
    }
}
