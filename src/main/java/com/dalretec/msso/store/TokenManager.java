package com.dalretec.msso.store;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads what the device keeps of its MSSO registration.
 */
public class TokenManager {
    private final SharedPreferences store;

    public TokenManager(Context context) {
        store = context.getSharedPreferences("com.dalretec.msso.store", Context.MODE_PRIVATE);
    }

    /**
     * The device identifier that the token server gave at registration, or null.
     */
    public String getDeviceIdentifier() {
        return store.getString("device-identifier", null);
    }
}
