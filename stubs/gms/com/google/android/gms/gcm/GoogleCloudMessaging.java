// Stand-in for Google Play services' push registration (com.google.android.gms.gcm.GoogleCloudMessaging), which
// this build cannot get: registering gives a registration id derived from the app's package and the sender ids
// (the same app and senders always get the same id).
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class GoogleCloudMessaging {

    private static GoogleCloudMessaging instance;

    private final String packageName;

    private GoogleCloudMessaging(Context context) {
        packageName = context.getPackageName();
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging(context.getApplicationContext() != null
                    ? context.getApplicationContext() : context);
        }
        return instance;
    }

    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("INVALID_PARAMETERS");
        }
        StringBuilder key = new StringBuilder(packageName);
        for (String sender : senderIds) {
            if (sender == null || sender.isEmpty()) {
                throw new IOException("INVALID_PARAMETERS");
            }
            key.append('|').append(sender);
        }
        // This id is computed locally, whereas the Play services register blocks on a network
        // call.
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(key.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder id = new StringBuilder("reg-");
            for (byte b : digest) {
                id.append(String.format("%02x", b & 0xff));
            }
            return id.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("SERVICE_NOT_AVAILABLE", e);
        }
    }
}
