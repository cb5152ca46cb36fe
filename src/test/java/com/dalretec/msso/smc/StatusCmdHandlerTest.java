package com.dalretec.msso.smc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalretec.msso.gateway.Gateway;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class StatusCmdHandlerTest extends SmcTestBase {

    @Test
    public void statusRequestPostsIdsInventoryAndCommandStatus() throws Exception {
        List<Gateway.Post> posts = run(1, "msso-smc-status=request");
        JSONObject result = result(posts.get(0));
        assertEquals("success", result.getString("result"));
        assertEquals(Manager.getInstance().getMssoDeviceId(false), result.getString("msso-deviceid"));
        assertEquals("2.0", result.getString("msso-smc-api-version"));
        assertTrue(result.getJSONObject("status").getJSONObject("inventory").has("model"));
        assertTrue(result.getJSONObject("status").getJSONObject("commands").has("msso-smc-admin"));
        assertEquals(posts.get(0).headers.get("msso-deviceid"), result.getString("msso-deviceid"));
    }

    /** A host on an ordinary device, whose files lie under the primary user's /data/user/0. */
    public static class PrimaryUserHost extends Host {
        @Override
        public File getFilesDir() {
            return new File("/data/user/0/" + getPackageName() + "/files");
        }
    }

    @Test
    public void thePrimaryUserIsNoKnoxContainer() throws Exception {
        Manager.instance = new Manager();
        Commands.instance = new Commands();
        Manager.getInstance().onResume(Robolectric.buildActivity(PrimaryUserHost.class).setup().get());
        JSONObject response = new JSONObject(run(1, "msso-smc-status=request").get(0).body);
        assertEquals("false", response.getString("isInKnox"));
    }
}
