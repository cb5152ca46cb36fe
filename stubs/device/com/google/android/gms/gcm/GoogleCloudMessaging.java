/*
 * Stand-in for GCM's GoogleCloudMessaging: the registration id is derived from the app's
 * package name and the sender ids, as no GCM server is here.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.security.MessageDigest;

public class GoogleCloudMessaging {
    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0)
            throw new IOException("MISSING_SENDER");
        StringBuilder registration = new StringBuilder(context.getPackageName());
        for (String senderId : senderIds) {
            if (senderId == null || senderId.trim().isEmpty())
                throw new IOException("MISSING_SENDER");
            registration.append(':').append(senderId.trim());
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(registration.toString().getBytes("UTF-8"));
            return Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
