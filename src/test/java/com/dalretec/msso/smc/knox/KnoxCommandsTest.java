package com.dalretec.msso.smc.knox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.dalretec.msso.gateway.Gateway;
import com.dalretec.msso.smc.SmcDeviceAdminReceiver;
import com.dalretec.msso.smc.SmcTestBase;
import com.sec.enterprise.knox.AttestationService;
import com.sec.enterprise.knox.DeviceModel;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The Knox jobs. On a device the MDM permissions come with an activated licence, which the
 * stand-in licence server never grants; the tests that go past it grant them from test code.
 */
public class KnoxCommandsTest extends SmcTestBase {

    private void makeAdmin() {
        DevicePolicyManager dpm = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(new ComponentName(activity, SmcDeviceAdminReceiver.class));
    }

    private void grant(String... permissions) {
        shadowOf(activity.getApplication()).grantPermissions(permissions);
    }

    @Test
    public void licenceActivationsAreRefused() throws Exception {
        makeAdmin();
        List<Gateway.Post> posts = run(2, "msso-smc-ent-lic=KEY-1", "msso-smc-knox-lic=KEY-2");
        assertEquals("Enterprise License Activation Failure: Invalid license.", result(posts.get(0)).getString("error"));
        assertEquals("Knox license NOT ACTIVATED: Invalid license.", result(posts.get(1)).getString("error"));
        assertEquals(false, KnoxLicenseCmdHandler.getInstance().isActivated());
    }

    @Test
    public void withoutLicenceOrContainerKnoxCommandsFail() throws Exception {
        makeAdmin();
        List<Gateway.Post> posts = run(3, "msso-smc-knox=create", "msso-smc-auditlog=enable", "msso-smc-pkgknox=com.example.app");
        assertTrue(result(posts.get(0)).getString("error").contains("MDM_ENTERPRISE_CONTAINER"));
        assertTrue(result(posts.get(1)).getString("error").contains("MDM_AUDIT_LOG"));
        assertEquals("No container to send challenge, container -1 does not exist", result(posts.get(2)).getString("error"));
    }

    @Test
    public void containerCreateAppInstallRemoveStatusAndRemove() throws Exception {
        makeAdmin();
        grant("android.permission.sec.MDM_ENTERPRISE_CONTAINER");
        JSONObject created = result(run(1, "msso-smc-knox=create").get(0));
        assertEquals("success", created.getString("result"));
        String id = created.getString("msso-smc-knox-id");
        File apk = new File(activity.getCacheDir(), "com.example.app.apk");
        apk.createNewFile();
        List<Gateway.Post> posts = run(6, "msso-smc-knox-app-inst=file://" + apk + "&msso-smc-knox-id=" + id,
                "msso-smc-knox-status=request", "msso-smc-knox=status",
                "msso-smc-knox-app-rem=com.example.app&msso-smc-knox-id=" + id, "msso-smc-knox=remove&msso-smc-knox-id=" + id);
        assertEquals("success", result(posts.get(1)).getString("result"));
        JSONObject status = result(posts.get(2)).getJSONObject("containerInfo");
        assertEquals("1", status.getString("count"));
        // One package listed; an empty container would list the pair "error", "Unknown".
        assertEquals(1, status.getJSONArray("containers").getJSONObject(0).getJSONArray("packages").length());
        assertEquals(status.toString(), result(posts.get(3)).getJSONObject("containerInfo").toString());
        assertEquals("success", result(posts.get(4)).getString("result"));
        assertEquals("remove", result(posts.get(5)).getString("request"));
        assertEquals("success", result(posts.get(5)).getString("result"));
    }

    @Test
    public void auditLogEnableAndPostTheDumpedLog() throws Exception {
        makeAdmin();
        grant("android.permission.sec.MDM_AUDIT_LOG", "android.permission.sec.MDM_ENTERPRISE_CONTAINER");
        List<Gateway.Post> posts = run(4, "msso-smc-auditlog=enable", "msso-smc-knox=create",
                "msso-smc-auditlog=post&msso-smc-auditlog-begin=3600&msso-smc-auditlog-filter=container",
                "msso-smc-auditlog=disable");
        assertEquals("success", result(posts.get(0)).getString("result"));
        Gateway.Post log = posts.get(2);
        assertEquals("msso-smc-auditlog", log.headers.get("msso-smc-cmd"));
        assertTrue(log.body.matches("(?s).*container \\d+ created.*"));
        assertTrue(!log.body.contains("audit log enabled"));
        assertEquals("success", result(posts.get(3)).getString("result"));
        assertEquals(false, DeviceModel.auditEnabled);
    }

    @Test
    public void islBaselineThenScan() throws Exception {
        makeAdmin();
        // A start refused for want of the licence leaves later starts able to register.
        JSONObject refused = result(run(1, "msso-smc-isl-scan=baseline").get(0));
        assertEquals("fail", refused.getString("result"));
        assertTrue(refused.getString("error").contains("MDM_ENTERPRISE_ISL"));
        grant("android.permission.sec.MDM_ENTERPRISE_ISL");
        List<Gateway.Post> posts = run(3, "msso-smc-isl-scan=baseline", "msso-smc-isl-scan=scan");
        assertEquals("success", result(posts.get(1)).getString("result"));
        assertEquals("success", result(posts.get(2)).getString("result"));
        assertEquals("", result(posts.get(2)).getString("violations"));
    }

    @Test
    public void attestationAnswersWithABlobOnlyBehindTheLicence() throws Exception {
        makeAdmin();
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, AttestationService.class), Robolectric.setupService(AttestationService.class).onBind(null));
        JSONObject refused = result(run(1, "msso-smc-att-nonce=nonce-1").get(0));
        assertEquals("fail", refused.getString("result"));
        assertTrue(refused.getString("error").contains("permission"));
        grant("android.permission.sec.MDM_ATTESTATION");
        Gateway.Post blob = run(2, "msso-smc-att-nonce=nonce-2").get(1);
        assertEquals("msso-smc-att-nonce", blob.headers.get("msso-smc-cmd"));
        assertTrue(blob.body.length() > 0);
    }
}
