package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for GCM's client (GCM is a Google server and can't be had here): register hands out a
 * new registration id for each call.
 */
public class GoogleCloudMessaging {
    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    /**
     * Random id, no GCM call, so never an IOException.
     */
    public String register(String... senderIds) throws IOException {
        return "stub-" + UUID.randomUUID();
    }
}
