/*
 * Stand-in for Google Cloud Messaging, a push service that no registry serves: register answers
 * with a token derived from the app and the sender id, without network.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class GoogleCloudMessaging {
    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /**
     * Unlike GCM, whose register makes a blocking network call for a server-issued id, this
     * returns the same 64-character hex SHA-256 of the package name and each ":"-prefixed sender
     * id on every call.
     */
    public String register(String... senderIds) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(context.getPackageName().getBytes("UTF-8"));
            for (String senderId : senderIds) {
                digest.update((":" + senderId).getBytes("UTF-8"));
            }
            StringBuilder token = new StringBuilder();
            for (byte b : digest.digest()) {
                token.append(String.format("%02x", b));
            }
            return token.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
