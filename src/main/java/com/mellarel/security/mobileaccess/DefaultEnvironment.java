/*
 * Works out which Bluetooth, location, NFC, OS-version and credential conditions stop or hinder
 * mobile access. It reads them fresh from the system on every call, with no caching. The change
 * stream recomputes the whole set whenever an adapter or location provider broadcast arrives or an
 * activity of the app resumes. It only passes sets on that differ from the last one.
 */
package com.mellarel.security.mobileaccess;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import java.util.Collection;
import java.util.EnumSet;

import rx.Observable;
import rx.subscriptions.Subscriptions;

/**
 * Works the states out from the phone each time they are asked for.
 */
class DefaultEnvironment implements Environment {
    @NonNull private final Context mContext;
    @NonNull private final QueryingNfcStatus mNfcStatus;
    @NonNull private final FidoService mFidoService;
    @NonNull private final DefaultActivityMonitoringService mActivityMonitoringService;

    DefaultEnvironment(@NonNull Context context,
                       @NonNull QueryingNfcStatus nfcStatus,
                       @NonNull FidoService fidoService,
                       @NonNull DefaultActivityMonitoringService activityMonitoringService) {
        mContext = context;
        mNfcStatus = nfcStatus;
        mFidoService = fidoService;
        mActivityMonitoringService = activityMonitoringService;
    }

    @NonNull
    @Override
    public Collection<MobileAccessState> getMobileAccessStates() {
        // An empty set means nothing stands in the way.
        EnumSet<MobileAccessState> states = EnumSet.noneOf(MobileAccessState.class);

        // The credential keys live in the Android key store, which needs Android 6.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            states.add(MobileAccessState.ERROR_UNSUPPORTED_OS_VERSION);
        }
        // Opens the database on every call to count the stored credentials.
        if (!mFidoService.hasRegisteredCredentials()) {
            states.add(MobileAccessState.ERROR_NO_CREDENTIALS);
        }

        // Without BLE hardware, the Bluetooth, location and permission checks below are skipped,
        // so the set holds only ERROR_NO_BLE_FEATURE for that whole group.
        if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            states.add(MobileAccessState.ERROR_NO_BLE_FEATURE);
        } else {
            BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            // A missing manager or adapter is reported the same as Bluetooth being switched off.
            BluetoothAdapter bluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                states.add(MobileAccessState.BLE_ERROR_DISABLED);
            }

            // Up to Android 11 a Bluetooth scan finds nothing without the location service and
            // permission. From Android 12 scanning has permissions of its own, and location only
            // matters for some phones, so it is a warning.
            boolean locationServiceEnabled = isLocationServiceEnabled();
            // From Android 10 only fine location counts; before that, coarse location is enough on
            // its own.
            boolean locationPermissionGranted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? isGranted(Manifest.permission.ACCESS_FINE_LOCATION)
                    : isGranted(Manifest.permission.ACCESS_FINE_LOCATION) || isGranted(Manifest.permission.ACCESS_COARSE_LOCATION);
            // For example, an Android 12 phone with location switched off gets
            // BLE_WARNING_LOCATION_SERVICE_DISABLED, while an Android 11 phone gets
            // BLE_ERROR_LOCATION_SERVICE_DISABLED.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (!isGranted(Manifest.permission.BLUETOOTH_SCAN)) {
                    states.add(MobileAccessState.BLE_ERROR_NO_BLUETOOTH_SCAN_PERMISSION);
                }
                if (!isGranted(Manifest.permission.BLUETOOTH_CONNECT)) {
                    states.add(MobileAccessState.BLE_ERROR_NO_BLUETOOTH_CONNECT_PERMISSION);
                }
                if (!locationServiceEnabled) {
                    states.add(MobileAccessState.BLE_WARNING_LOCATION_SERVICE_DISABLED);
                }
                if (!locationPermissionGranted) {
                    states.add(MobileAccessState.BLE_WARNING_NO_LOCATION_PERMISSION);
                }
            } else {
                if (!locationServiceEnabled) {
                    states.add(MobileAccessState.BLE_ERROR_LOCATION_SERVICE_DISABLED);
                }
                if (!locationPermissionGranted) {
                    states.add(MobileAccessState.BLE_ERROR_NO_LOCATION_PERMISSION);
                }
            }
            // Scanning while the application is in the background needs this from Android 10.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !isGranted(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                states.add(MobileAccessState.BLE_ERROR_NO_BACKGROUND_LOCATION_PERMISSION);
            }
        }

        // When NFC hardware is missing, whether it is enabled is never asked, so at most one NFC
        // state is added.
        if (!mNfcStatus.isNfcAvailable()) {
            states.add(MobileAccessState.NO_NFC_FEATURE);
        } else if (!mNfcStatus.isNfcEnabled()) {
            states.add(MobileAccessState.NFC_ERROR_DISABLED);
        }
        return states;
    }

    /**
     * Looks again whenever Bluetooth, location or NFC is switched, and whenever an activity of the
     * application resumes, since permissions are granted and services switched on in other
     * screens.
     */
    @NonNull
    @Override
    public Observable<Collection<MobileAccessState>> mobileAccessStatesChanged() {
        // Each subscriber registers its own receiver, and unsubscribing unregisters it, so no
        // receiver outlives its subscription.
        Observable<Intent> adapterChanges = Observable.create(subscriber -> {
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // What the intent says is ignored: any of these broadcasts only triggers a
                    // full recompute below.
                    subscriber.onNext(intent);
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
            filter.addAction(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED);
            mContext.registerReceiver(receiver, filter);
            subscriber.add(Subscriptions.create(() -> mContext.unregisterReceiver(receiver)));
        });

        // Nothing is emitted on subscription; the first set follows the first broadcast or resume.
        // distinctUntilChanged compares the sets by content, so a resume that changes nothing
        // emits nothing.
        return Observable.merge(adapterChanges, mActivityMonitoringService.activityResumed())
                .map(_ignore -> getMobileAccessStates())
                .distinctUntilChanged();
    }

    private boolean isGranted(@NonNull String permission) {
        return ContextCompat.checkSelfPermission(mContext, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean isLocationServiceEnabled() {
        // A missing location manager counts as location being off.
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return false;
        }
        // From Android 9 there is one overall switch to ask; before that, location counts as on
        // when either GPS or the network provider is on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return locationManager.isLocationEnabled();
        }
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
