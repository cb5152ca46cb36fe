package com.dalretec.msso.smc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;

import com.dalretec.msso.gateway.Gateway;
import com.sec.enterprise.knox.DeviceModel;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the host as the program does (Manager.onResume) beside a gateway stand-in, and hands
 * commands to Manager.parseHeaders as the gateway's answers do.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SmcTestBase {
    /**
     * The host app's activity. A device resolves the implicit action that the attestation
     * handler binds to the device's service; Robolectric binds explicit intents only.
     */
    public static class Host extends Activity {
        @Override
        public boolean bindService(Intent service, ServiceConnection connection, int flags) {
            return super.bindService(new Intent(service).setPackage(getPackageName()), connection, flags);
        }
    }

    protected Gateway gateway;
    protected Activity activity;

    @Before
    public void startHost() throws Exception {
        gateway = new Gateway(0, "msso-client", "msso-secret");
        gateway.start();
        System.setProperty("msso.server", gateway.getUrl());
        // The singletons outlive a test in Robolectric's sandbox: start each test afresh.
        Manager.instance = new Manager();
        Commands.instance = new Commands();
        DeviceModel.containers.clear();
        DeviceModel.auditEnabled = false;
        DeviceModel.auditEntries.clear();
        activity = Robolectric.buildActivity(Host.class).setup().get();
        Manager.getInstance().onResume(activity);
    }

    @After
    public void stopGateway() {
        Commands commands = Commands.getInstance();
        if (commands.commandTimer != null)
            commands.commandTimer.cancel();
        gateway.stop();
    }

    /** Queues the commands at the gateway, hands the first to parseHeaders, waits for posts. */
    protected List<Gateway.Post> run(int posts, String... commands) throws Exception {
        for (String command : commands)
            gateway.queue(command);
        Manager.getInstance().parseHeaders(gateway.nextCommandHeaders());
        return awaitPosts(posts);
    }

    protected List<Gateway.Post> awaitPosts(int count) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (gateway.getPosts().size() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return gateway.getPosts();
    }

    /** The results that the post carries under its command's name. */
    protected static JSONObject result(Gateway.Post post) throws Exception {
        JSONObject body = new JSONObject(post.body);
        return body.getJSONObject(body.getString("msso-smc-cmd"));
    }
}
