/*
 * Shows the system dialog for the fine and coarse location permissions. It hands the answer to
 * LocationTracker through its static isLocationPermissionAllowed field, then signals
 * LocationTracker.helper so that the waiting tracker resumes, and closes itself. The activity has
 * no layout of its own.
 */
package com.dorrotro.android.client.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import com.dorrotro.android.client.extension.LocationTracker;

/**
 * Asks the user for the location permission on behalf of LocationTracker, which waits on
 * LocationTracker.helper for the answer.
 */
public class helperActivity extends Activity {

    private static final String TAG = helperActivity.class.getSimpleName();
    /**
     * Passed to requestPermissions; onRequestPermissionsResult does not check it.
     */
    private static final int LOCATION_PERMISSION_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated instance waits for the answer to the request already shown.
        if (savedInstanceState == null) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    LOCATION_PERMISSION_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean allowed = false;
        // One grant is enough: coarse alone makes allowed true. An empty grantResults, which
        // happens when the request is interrupted, leaves it false.
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_GRANTED) {
                allowed = true;
            }
        }
        Logger.i(TAG, "Location permission " + (allowed ? "granted" : "denied"));
        // Set before the release: LocationTracker reads it right after acquiring.
        LocationTracker.isLocationPermissionAllowed = allowed;
        // Without this release the tracker waiting on helper is not woken by this activity. It
        // runs on every result, including a denial.
        LocationTracker.helper.release();
        // The activity finishes right after the answer, so the user returns to the screen that
        // started it.
        finish();
    }
}
