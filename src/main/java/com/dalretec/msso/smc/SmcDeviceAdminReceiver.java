package com.dalretec.msso.smc;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * The device admin component of SMC. Every intent it receives, such as
 * ACTION_DEVICE_ADMIN_ENABLED, goes to the command handlers.
 */
public class SmcDeviceAdminReceiver extends DeviceAdminReceiver {

    protected static String TAG = "SMC AdminRx";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Received device admin intent " + intent.getAction());
        super.onReceive(context, intent);
        Commands.getInstance().parseIntent(intent);
    }
}
