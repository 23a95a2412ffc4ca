/*
 * Collects device details for Gson serialization: the manufacturer and model URL-encoded as UTF-8,
 * an id from DeviceIDUtil, and an os string built from the type and the release version.
 */
package com.dorrotro.android.client.appsdk.jsonapi;

import android.content.Context;
import android.os.Build;

import com.google.gson.annotations.Expose;
import com.dorrotro.android.client.appsdk.common.DeviceIDUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Information around user agent of Device where operation is running.
 *
 */
public class Device {

    @Expose
    public String type;
    @Expose
    public String info;
    @Expose
    public String model;
    @Expose
    public String id;
    @Expose
    public String os;

    public Device(Context context) {
        type = "android";

        try {
            info = URLEncoder.encode(Build.MANUFACTURER, "UTF-8");
            model = URLEncoder.encode(Build.MODEL, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // If UTF-8 is reported as unsupported, both fields fall back to the same fixed
            // placeholder.
            info = "Android_Device";
            model = "Android_Device";
        }

        id = new DeviceIDUtil(context).getDeviceId();
        // For example, release "13" gives os "android 13".
        os = type + " " + Build.VERSION.RELEASE;
    }
}
