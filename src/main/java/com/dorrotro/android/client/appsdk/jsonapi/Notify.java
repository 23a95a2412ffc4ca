package com.dorrotro.android.client.appsdk.jsonapi;

import com.google.gson.annotations.Expose;

/**
 * Push notification registration of this app, sent so the server can reach it out of band.
 */
public class Notify {

    public static class NotificationID {
        /** The push registration id, or null. */
        @Expose
        public String id;
    }

    @Expose
    public NotificationID gcm;
}
