/*
 * Stand-in for Google Cloud Messaging (a push service, not rebuilt): push intents carry their
 * type in "message_type", as GCM's do, and register hands out a registration id of this device.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }

    public String register(String... senderIds) {
        // A new random id on every call, made without GCM's network round trip.
        return "push-" + senderIds[0] + "-" + UUID.randomUUID();
    }
}
