/*
 * Gathers one location reading for the extension named dorrotro.uaf.location, driven by the
 * IExtensionProcessor calls start() and then finish(). start() checks the configured send mode and
 * the lock screen, resets the shared params, then connects a GoogleApiClient and blocks on
 * connectionLock until a connection callback releases it. onConnected may request updates, and
 * onLocationChanged stores the first fix. finish() stops updates and fills the params from the
 * fix, starting helperActivity and waiting on helper if permission is missing. It then disconnects
 * and adds the params as JSON. Context, params, client and fix are static, so every instance
 * shares them.
 */
package com.dorrotro.android.client.extension;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.dorrotro.android.client.utils.AppSDKConfig;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.client.utils.helperActivity;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;

/**
 * Collects one location fix between start() and finish() and adds it to the extension list as JSON
 * under "dorrotro.uaf.location". Most state is static, so a new instance replaces the shared context
 * and params.
 */
public class LocationTracker implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener,
        IExtensionProcessor {

    /**
     * Only the int from getCode() is written into LocationParams.status, so the JSON carries the
     * number and never the description.
     */
    public enum StatusCode {
        // Define enum values for location parameters status.
        OK(0, "Location fetched successfully."),
        UNKNOWN(1, "Unknown error has occurred."),
        LOCATION_SENSOR_UNAVAILABLE(2,"Location sensor is not available."),
        LOCATION_SERVICES_NOT_INSTALLED(3, "Location services not installed."),
        LOCATION_SIGNAL_UNAVAILABLE(4,"Location signal is not available."),
        NO_APP_PERMISSION(5,"Permission denied for location signal.");

        private final String description;
        private final int code;

        StatusCode(int code, String description) {
            this.code = code;
            this.description = description;
        }
        public final String getDescription() {
            return description;
        }
        public final int getCode() {return code;}
    }

    public static class LocationParams{ // agreed format that will be parsed to json
        @Expose
        public Double longitude;
        @Expose
        public Double latitude;
        @Expose
        public Float accuracy;
        @Expose
        public String countryCode;
        @Expose
        public int status;
    }

    // Used during onConnect call.
    // Signaled when the connection to location services succeeds, fails or is suspended.
    private static Semaphore connectionLock = new Semaphore(0);

    /**
     * ensureLocationPermission blocks on this until something outside this class releases it, then
     * reads isLocationPermissionAllowed, so that flag has to be set before the release.
     */
    public static Semaphore helper = new Semaphore(0);

    /**
     * The application context is kept rather than the caller's, so this static field does not hold
     * an Activity; each constructor call replaces it.
     */
    private static Context appContext;

    private static LocationParams locationParams;

    private static final String logTag = "LocationTracker";

    public static Boolean isLocationPermissionAllowed = false;

    /**
     * Per-instance flag set by start() once the mode and lock-screen checks pass; finish() does
     * nothing unless it is true and clears it after adding the extension.
     */
    private boolean tracking;

    /**
     * Written by onLocationChanged and by ensureLocationPermission; start() does not reset it.
     */
    private static Location lastLocation;

    private static GoogleApiClient apiClient;

    /**
     * Milliseconds for the LocationRequest: preferred interval 2000, fastest accepted 1000.
     */
    private static int updateInterval = 2000;
    private static int fastestInterval = 1000;

    @Override
    public void onConnected(Bundle connectionHint) {
        // Updates are requested only when fine or coarse permission is held; without either, this
        // just logs, but it still releases the lock so start() can return.
        if ( ActivityCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED){
            Logger.e(logTag, "Location_lock. No Permissions for Location");
        } else {
            // When the provider has no cached fix, updates are requested so that onLocationChanged
            // can receive one; a cached fix is not stored here but is read again in
            // ensureLocationPermission.
            if (LocationServices.FusedLocationApi.getLastLocation(apiClient) == null){
                LocationServices.FusedLocationApi.requestLocationUpdates(
                        apiClient,
                        createLocationRequest(), this);
            }
        }
        Logger.i(logTag,"Connected to the Google Api Client. release connection lock");
        // Lets the thread waiting in start() continue past its acquire.
        connectionLock.release();
    }

    public void onLocationChanged(Location location){
        lastLocation = location;
        // Only one fix is needed, so updates are removed as soon as one arrives.
        stopLocationUpdates();
    }

    public void onConnectionSuspended(int i) {
        Logger.e(logTag, "Connection Suspended: Cause " + i);
        connectionLock.release();
    }

    public void onConnectionFailed(ConnectionResult result) {
        Logger.e(logTag, "failed. Error Code: " + result.getErrorCode());
        connectionLock.release();
    }

    public LocationTracker(Context applicationContext){
        appContext = applicationContext.getApplicationContext();
        // A new instance resets the shared params, so whatever another instance had filled is
        // replaced.
        locationParams = new LocationParams();
        tracking = false;
    }


    @Override
     public void start(IExtensionList extlist,  HashMap<ExtProcParamKey,String> extensionProcessorParam) {

        // Whether the caller asked for location is noted now, because the request entry is removed
        // at the end of start() and finish() adds the result under the same name.
        IExtension locationExtension = extlist.getExtension("dorrotro.uaf.location");
        boolean locationExtensionWasRequested = (locationExtension != null);

        AppSDKConfig config = AppSDKConfig.getInstance(appContext);
        // The configured sendLocation string must match an ExtensionMode constant name exactly;
        // otherwise valueOf throws IllegalArgumentException.
        AppSDKConfig.ExtensionMode locationMode = AppSDKConfig.ExtensionMode
                .valueOf(config.get(AppSDKConfig.Key.sendLocation).getAsString());

        // With always, location is collected regardless of the request; with requested, only when
        // the extension was present. Any other mode returns without tracking, so finish() adds
        // nothing.
        switch (locationMode){
            case always:
                break;
            case requested:
                if (! locationExtensionWasRequested){
                    return;
                }
                break;
            default:
                return;
        }
        KeyguardManager keyguardManager = (KeyguardManager) appContext.getSystemService(Context.KEYGUARD_SERVICE);

        // With the lock screen showing, only the status is set and tracking is not enabled, so
        // finish() adds nothing for this call and a requested entry stays in the list.
        if (keyguardManager.inKeyguardRestrictedInputMode()){
            locationParams.status = StatusCode.NO_APP_PERMISSION.getCode();
            return;
        }

        tracking = true; // enable location tracking
        locationParams = new LocationParams(); // no fix of an earlier use is sent again
        locationParams.status = StatusCode.OK.getCode(); // set ok status

        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance(); // get google api instance
        // Any result other than SUCCESS skips building the client and is reported as
        // LOCATION_SERVICES_NOT_INSTALLED.
        int resultCode = googleAPI.isGooglePlayServicesAvailable(appContext); // check if google play is installed on user's device
        boolean connectedToGPlay = true;
        if (resultCode != ConnectionResult.SUCCESS) {
            connectedToGPlay = false;
            Logger.e(logTag,"Connection to Google Play Serviced has failed. " + resultCode);
        }

        if(connectedToGPlay == false ){
            locationParams.status = StatusCode.LOCATION_SERVICES_NOT_INSTALLED.getCode();
            Logger.e(logTag, "Update google play service for getting Location parameters");
        } else {
            apiClient = new GoogleApiClient.Builder(appContext)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build(); // build google api client
            Logger.i(logTag,"build Google Api Client");
            if ( apiClient != null) {
                apiClient.connect();
                try {
                    // Blocks the calling thread until a connection callback releases the
                    // semaphore; if start() runs on the thread that delivers those callbacks, the
                    // wait cannot end. An interrupt is only logged and start() carries on.
                    connectionLock.acquire(); // wait for connection.
                } catch (InterruptedException e) {
                    Logger.e(logTag,"Failed during acquire the semaphore" + e.getMessage());
                }
                Logger.i(logTag,"Connect to the Google Api Client");
            } else {
                locationParams.status = StatusCode.LOCATION_SENSOR_UNAVAILABLE.getCode(); // location sensor not available
            }
       }
        // The incoming request is removed so that finish() can put the result in its place under
        // the same name.
        if (locationExtensionWasRequested){
            extlist.removeExtension("dorrotro.uaf.location");
        }
    }

    @Override
    public void finish(IExtensionList extlist,  HashMap<ExtProcParamKey,String> extensionProcessorParam){
        if (tracking){
            this.stopLocationUpdates();
            // Updates are stopped first so that no further callback replaces lastLocation while it
            // is read.
            updateLocationParams();
            Gson gson = new Gson();
            Logger.i(logTag,"Getting location params as a json format " + gson.toJson(locationParams));
            if ( apiClient != null && apiClient.isConnected() ){
                apiClient.disconnect();
            }
            Logger.i(logTag,    "longitude:" + locationParams.longitude +
                                "\n latitude: "  + locationParams.latitude +
                                "\n accuracy: " + locationParams.accuracy +
                                "\n countryCode: " + locationParams.countryCode +
                                "\n status: " + locationParams.status );

            // On failure only the status remains; for example, with neither GPS nor network
            // enabled the value is {"status":2}. A fix adds longitude, latitude, accuracy and,
            // when geocoding finds one, countryCode, with status 0.
            extlist.addExtension("dorrotro.uaf.location", gson.toJson(locationParams), false);
            tracking = false;
        }
    }

    protected void stopLocationUpdates(){
        // Removing updates needs a connected client, so before start() builds one, or after
        // finish() disconnects, this does nothing.
        if ( apiClient != null && apiClient.isConnected() ) {
            LocationServices.FusedLocationApi.removeLocationUpdates(
                    apiClient, this);
        }
    }

    private static void updateLocationParams()
    {
        // An error already set in start(), such as services missing, is kept and no fix is read.
        if (locationParams.status != StatusCode.OK.getCode()){
            // keep the earlier error status
            return;
        }

        // Besides checking permission, this call reloads lastLocation from the fused provider, so
        // it has to run before the null check below.
        if (!ensureLocationPermission()){
            locationParams.status = StatusCode.NO_APP_PERMISSION.getCode();
            return;
        }
        // With no fix, the status separates providers switched off (LOCATION_SENSOR_UNAVAILABLE)
        // from providers on but without a reading (LOCATION_SIGNAL_UNAVAILABLE).
        if (lastLocation == null)
        {
            if (!isLocationProviderEnabled()){
                locationParams.status = StatusCode.LOCATION_SENSOR_UNAVAILABLE.getCode();
            } else {
                locationParams.status = StatusCode.LOCATION_SIGNAL_UNAVAILABLE.getCode();
            }
            Logger.w(logTag, "Failed to get the location");
            return;
        }

        locationParams.longitude = lastLocation.getLongitude();
        locationParams.latitude = lastLocation.getLatitude();
        locationParams.accuracy = lastLocation.getAccuracy();

        // Only the first match's country code is kept; an empty result or an IOException leaves
        // countryCode null while status stays OK.
        Geocoder geocoder = new Geocoder(appContext, Locale.getDefault());

        try {
            List<Address> listAddresses = geocoder.getFromLocation(locationParams.latitude, locationParams.longitude, 1);
            if(null != listAddresses && listAddresses.size() > 0){
                Address address = listAddresses.get(0);
                locationParams.countryCode = address.getCountryCode();
            }
        } catch (IOException e) {
            Logger.w(logTag, "Failed to get country code from location");
        }
    }

    private static boolean ensureLocationPermission(){
        // Either fine or coarse permission is enough; the helper activity is launched only when
        // both are missing.
        if ( ActivityCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED){
            Logger.i(logTag, "check Self Permission");
            // ask for the location permission and wait for the answer
            Intent permissionHelper = new Intent(appContext, helperActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
            // application context rather than from an Activity.
            permissionHelper.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |  Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(permissionHelper);
            try {
                Logger.i(logTag,"Waiting for Location_lock");
                // If interrupted, the code falls through and the answer is taken from
                // isLocationPermissionAllowed as it stands.
                helper.acquire();
            } catch (InterruptedException e) {
                Logger.e(logTag,"Failed during check Permissions  " + e.getMessage());
            }
            if (!isLocationPermissionAllowed){
                Logger.e(logTag, "Location_lock. No Permissions for Location");
                return false;
            }

        }
        // The fused provider's cached fix replaces lastLocation here; it may be null, which
        // updateLocationParams then reports as an error status.
        lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
        return true;
    }

    private static boolean isLocationProviderEnabled(){
        boolean gps_enabled = false;
        boolean network_enabled = false;
        // Each provider is checked in its own try, so a failure on one still lets the other
        // decide; the result is true if either GPS or network is enabled.
        LocationManager locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        try {
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            Logger.e(logTag,"Failed checking gps provider" + e.getMessage());
        }
        try {
            network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            Logger.e(logTag,"Failed checking network provider" + e.getMessage());
        }
        return gps_enabled || network_enabled;
    }

    protected LocationRequest createLocationRequest() {
        // The intervals come from the static fields above, and high-accuracy priority asks for the
        // most precise fix available.
        LocationRequest updateRequest = new LocationRequest();
        updateRequest.setInterval(updateInterval);
        updateRequest.setFastestInterval(fastestInterval);
        // Sets the time of the locations updates.
        updateRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Sets priority
        return updateRequest;
    }


}
