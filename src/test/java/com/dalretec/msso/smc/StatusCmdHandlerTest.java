package com.dalretec.msso.smc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalretec.msso.gateway.Gateway;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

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
}
