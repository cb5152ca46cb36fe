package com.dalretec.msso.smc.knox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.dalretec.msso.gateway.Gateway;
import com.dalretec.msso.smc.SmcDeviceAdminReceiver;
import com.dalretec.msso.smc.SmcTestBase;
import com.sec.enterprise.knox.AttestationService;
import com.sec.enterprise.knox.DeviceModel;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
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
        // The scan checks the launcher's packages: one that changed since the baseline is named.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ResolveInfo entry = new ResolveInfo();
        entry.activityInfo = new ActivityInfo();
        entry.activityInfo.packageName = activity.getPackageName();
        entry.activityInfo.name = Host.class.getName();
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(launcher, entry);
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionName = "2";
        posts = run(4, "msso-smc-isl-scan=scan");
        assertTrue(result(posts.get(3)).getString("violations").contains(activity.getPackageName()));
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
        // Each run releases the service it bound.
        assertTrue(shadowOf(activity.getApplication()).getBoundServiceConnections().isEmpty());
    }

    /** The device's contacts, as far as the challenge contact uses them. */
    public static class Contacts extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();

        public boolean onCreate() { return true; }

        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHONETIC_NAME});
            for (ContentValues row : rows)
                if (row.containsKey(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME))
                    cursor.addRow(new Object[]{row.get(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME), row.get(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME)});
            return cursor;
        }

        public int delete(Uri uri, String selection, String[] selectionArgs) {
            int deleted = rows.size();
            rows.clear();
            return deleted;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }

        public String getType(Uri uri) { return null; }
    }

    @Test
    public void theChallengeContactCarriesUnderscoresAndSumsKeepLeadingZeros() throws Exception {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        KnoxPkgIntegrityCmdHandler.pkgName = "com.example.my_app";
        KnoxPkgIntegrityCmdHandler.responseUrl = "http://localhost/smc_results";
        KnoxPkgIntegrityCmdHandler.algorithm = "SHA-1";
        KnoxPkgIntegrityCmdHandler.saltStr = "c2FsdA==";
        KnoxPkgIntegrityCmdHandler.secret = "a_secret";
        assertEquals(null, KnoxPkgIntegrityCmdHandler.getInstance().createContact());
        assertEquals(null, KnoxPkgIntegrityCmdHandler.getInstance().searchForContact());
        assertEquals("com.example.my_app", KnoxPkgIntegrityCmdHandler.pkgName);
        assertEquals("http://localhost/smc_results", KnoxPkgIntegrityCmdHandler.responseUrl);
        assertEquals("a_secret", KnoxPkgIntegrityCmdHandler.secret);
        assertEquals("salt", new String(KnoxPkgIntegrityCmdHandler.salt, "UTF-8"));

        byte[] content = new byte[0];
        for (int i = 0; MessageDigest.getInstance("SHA-1").digest(content)[0] != 0; i++)
            content = Integer.toString(i).getBytes("UTF-8");
        File file = new File(activity.getCacheDir(), "leading-zero");
        Files.write(file.toPath(), content);
        String sum = String.format("%040X", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(content)));
        assertEquals(sum, KnoxPkgIntegrityCmdHandler.getSum(file.toString(), "SHA-1", null)[0]);
    }
}
