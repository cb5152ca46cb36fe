package com.dalretec.msso.smc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dalretec.msso.gateway.Gateway;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** The SMC jobs that need no vendor SDK, and the command queue they run on. */
public class CommandsTest extends SmcTestBase {

    protected void makeAdmin() {
        DevicePolicyManager dpm = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(new ComponentName(activity, SmcDeviceAdminReceiver.class));
    }

    @Test
    public void adminEnableWaitsForTheDeviceAdminEnabledIntent() throws Exception {
        run(0, "msso-smc-admin=enable");
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, asked.getAction());
        makeAdmin();
        new SmcDeviceAdminReceiver().onReceive(activity, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED));
        JSONObject result = result(awaitPosts(1).get(0));
        assertEquals("success", result.getString("result"));
        assertEquals("true", result.getString("ActiveAdmin"));
    }

    @Test
    public void adminDisableWaitsForTheDeviceAdminDisabledIntent() throws Exception {
        makeAdmin();
        run(0, "msso-smc-admin=disable");
        new SmcDeviceAdminReceiver().onReceive(activity, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED));
        JSONObject result = result(awaitPosts(1).get(0));
        assertEquals("success", result.getString("result"));
        assertEquals("false", result.getString("ActiveAdmin"));
    }

    @Test
    public void wipeOnlyAsActiveAdminAndAfterPosting() throws Exception {
        DevicePolicyManager dpm = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
        assertEquals("Admin not activated", result(run(1, "msso-smc-wipe=deviceuserdata").get(0)).getString("error"));
        makeAdmin();
        List<Gateway.Post> posts = run(2, "msso-smc-wipe=deviceuserandexternaldata");
        assertEquals("success", result(posts.get(1)).getString("result"));
        assertEquals(1, shadowOf(dpm).getWipeCalledTimes());
    }

    @Test
    public void gcmRegistrationIdIsPostedAndAMissingSenderFails() throws Exception {
        List<Gateway.Post> posts = run(2, "msso-smc-gcm-register=1234", "msso-smc-gcm-register=");
        assertTrue(result(posts.get(0)).getString("RegistrationId").length() > 20);
        assertEquals("fail", result(posts.get(1)).getString("result"));
    }

    @Test
    public void packageListScanAndBaselineDatabaseScript() throws Exception {
        java.io.File library = new java.io.File(activity.getCacheDir(), "library.jar");
        java.nio.file.Files.write(library.toPath(), new byte[]{1, 2, 3});
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.sharedLibraryFiles = new String[]{library.toString()};
        List<Gateway.Post> posts = run(4, "msso-smc-pkgint=list", "msso-smc-pkgint=scanBaselineDbase", "msso-smc-pkgint=scan&msso-smc-pkgint-alg=SHA-256&msso-smc-pkgint-salt=c2FsdA==", "msso-smc-pkgint=scan");
        assertTrue(result(posts.get(0)).getJSONObject("results").getJSONArray("packages").toString().contains(activity.getPackageName()));
        assertEquals("success", result(posts.get(1)).getString("result"));
        java.io.File script = new java.io.File(PkgIntegrityCmdHandler.getInstance().getScanDirectory(), "baseline_mag_smc_packages.sql");
        String text = new String(java.nio.file.Files.readAllBytes(script.toPath()));
        assertTrue(text.contains("INSERT INTO mag_smc_packages values (\"" + activity.getPackageName()));
        // The shared library's row names only columns that the script's table has.
        java.util.regex.Matcher columns = java.util.regex.Pattern.compile("INSERT INTO mag_smc_packages \\(([^)]*)\\)").matcher(text);
        assertTrue(columns.find());
        for (String column : columns.group(1).split(", "))
            assertTrue(column, text.contains("`" + column + "`"));
        assertEquals("c2FsdA==", result(posts.get(2)).getJSONObject("results").getString("salt"));
        JSONObject scanned = result(posts.get(2)).getJSONObject("results").getJSONArray("packages").getJSONObject(0);
        byte[] apk = java.nio.file.Files.readAllBytes(new java.io.File(scanned.getString("file")).toPath());
        java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
        digest.update("salt".getBytes("UTF-8"));
        String sum = String.format("%064X", new java.math.BigInteger(1, digest.digest(apk)));
        assertEquals(sum, scanned.getString("sum"));
        // A later scan without a salt is unsalted.
        assertTrue(!result(posts.get(3)).getJSONObject("results").has("salt"));
    }

    @Test
    public void aRegistrationThatOutlivesItsTimeoutLeavesTheNextAlone() throws Exception {
        final List<Runnable> registrations = new ArrayList<>();
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(registrations::add);
        run(1, "msso-smc-gcm-register=1111&msso-smc-timeout=200", "msso-smc-gcm-register=2222");
        long end = System.currentTimeMillis() + 10000;
        while (registrations.size() < 2 && System.currentTimeMillis() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        registrations.get(0).run();
        registrations.get(1).run();
        List<Gateway.Post> posts = awaitPosts(2);
        assertEquals("timeout", result(posts.get(0)).getString("error"));
        assertEquals("2222", result(posts.get(1)).getString("request"));
        assertEquals("success", result(posts.get(1)).getString("result"));
    }

    @Test
    public void unknownValuesFailAndDependenciesRunFirst() throws Exception {
        List<Gateway.Post> posts = run(2, "msso-smc-status=everything", "msso-smc-knox-lic=key&msso-smc-admin=bogus");
        assertEquals("fail", result(posts.get(0)).getString("result"));
        assertEquals("msso-smc-admin", new JSONObject(posts.get(1).body).getString("msso-smc-cmd"));
        assertEquals("msso-smc-knox-lic", new JSONObject(awaitPosts(3).get(2).body).getString("msso-smc-cmd"));
    }

    @Test
    public void aCommandThatOutlivesItsTimeoutPostsTimeout() throws Exception {
        List<Gateway.Post> posts = run(1, "msso-smc-admin=enable&msso-smc-timeout=200");
        assertEquals("timeout", result(posts.get(0)).getString("error"));
    }

    @Test
    public void knoxAppReportsAMissingUrlAndACanceledRequest() throws Exception {
        final List<String> errors = new ArrayList<>();
        KnoxApp.getInstance().registerResponseHandler(new KnoxApp.ResponseHandler() {
            public void onResponse(long requestId, int resultCode, String errorMessage, org.apache.http.HttpResponse response) {
                errors.add(errorMessage);
            }
        });
        KnoxApp.getInstance().processKnoxApp(null, null, null);
        Bundle unknown = new Bundle();
        unknown.putLong("com.dalretec.msso.service.result.requestId", 12345);
        KnoxApp.getInstance().resultReceiverDefault.send(0, unknown);
        KnoxApp.getInstance().processKnoxApp("http://localhost:1/smc", null, new HashMap<String, String>());
        long end = System.currentTimeMillis() + 10000;
        while (errors.size() < 2 && System.currentTimeMillis() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("Request was canceled", errors.get(0));
        assertTrue(errors.get(1).startsWith("Request failed"));
        assertEquals(0, gateway.getPosts().size());
        KnoxApp.getInstance().registerResponseHandler(null);
    }

    @Test
    public void aHandlerWhoseClassesAreMissingIsNotRegistered() {
        Commands.instance = new Commands();
        Manager.getInstance().register(new GCMRegisterCmdHandler() {
            @Override
            public String[] getClassDependencies() {
                return new String[]{"com.google.android.gms.gcm.Missing"};
            }
        });
        assertTrue(Commands.getInstance().cmdHandlers.isEmpty());
        Manager.getInstance().register(GCMRegisterCmdHandler.getInstance());
        assertTrue(Commands.getInstance().cmdHandlers.containsKey("msso-smc-gcm-register"));
    }
}
