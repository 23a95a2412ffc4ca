/*
 * startScan runs the scanner while the manager is enabled and Bluetooth is allowed in the app, and
 * each advertisement goes to onHeard. onHeard files the reader in mReaders, broadcasts it, and may
 * start connect. connect sets mConnecting and broadcasts INITIALISING, then either fails at once
 * or runs the exchange through the Bluetooth service; completed clears the flag and broadcasts
 * DISCONNECTED with the outcome. dropOutReaders, driven by the main-looper handler, removes
 * readers that have gone silent. The maps and flags have no locking, relying on every call
 * arriving on the main thread.
 */
package com.mellarel.security.mobileaccess;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Scans for the readers of the phone's sites while enabled, reports them with their distance as
 * they are heard and when they go, connects to them on request, and by itself to a reader within
 * its automatic connect range when automatic access is on. Works on the main thread.
 */
class DefaultBluetoothConnectionManager implements BluetoothConnectionManager {
    /** A reader not heard for this long has gone. */
    private static final long READER_TIMEOUT_MS = 5_000;

    @NonNull private final Context mContext;
    @NonNull private final DefaultActivityMonitoringService mActivityMonitoringService;
    @NonNull private final DefaultBluetoothService mBluetoothService;
    @NonNull private final FidoService mFidoService;
    @NonNull private final DefaultNotificationScheduler mNotificationScheduler;
    @NonNull private final BackgroundBroadcastService mBackgroundBroadcastService;
    @NonNull private final ApplicationState mApplicationState;
    @NonNull private final BluetoothScanner mScanner;
    @NonNull private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * The latest sighting of each reader, keyed by peripheral id; the entry is replaced on every
     * advertisement, which refreshes its heardAt.
     */
    @NonNull private final Map<String, HeardReader> mReaders = new HashMap<>();
    /** The readers connected to automatically since they came within range. */
    @NonNull private final Set<String> mAutoConnected = new HashSet<>();
    /**
     * A single Runnable instance, so removeCallbacks in disable can cancel the pending check.
     */
    @NonNull private final Runnable mDropOut = this::dropOutReaders;
    private boolean mEnabled;
    /**
     * True from connect until completed; it blocks a second connection, manual or automatic, while
     * one is running.
     */
    private boolean mConnecting;

    DefaultBluetoothConnectionManager(@NonNull Context context,
                                      @NonNull DefaultActivityMonitoringService activityMonitoringService,
                                      @NonNull DefaultBluetoothService bluetoothService,
                                      @NonNull FidoService fidoService,
                                      @NonNull DefaultNotificationScheduler notificationScheduler,
                                      @NonNull Environment environment,
                                      @NonNull BackgroundBroadcastService backgroundBroadcastService,
                                      @NonNull ApplicationState applicationState,
                                      @Nullable String applicationName) {
        mContext = context;
        mActivityMonitoringService = activityMonitoringService;
        mBluetoothService = bluetoothService;
        mFidoService = fidoService;
        mNotificationScheduler = notificationScheduler;
        mBackgroundBroadcastService = backgroundBroadcastService;
        mApplicationState = applicationState;
        mScanner = new BluetoothScanner(context, environment);
        // Bluetooth, location or a permission may have come back
        environment.mobileAccessStatesChanged().subscribe(states -> startScan());
    }

    @Override
    public void enable() {
        // Set first, so startScan below does not return early.
        mEnabled = true;
        mBackgroundBroadcastService.sendConnectionManagerState("ENABLED");
        startScan();
    }

    @Override
    public void disable() {
        mEnabled = false;
        // The scan and the drop-out check stop first. Each known reader is then reported
        // unavailable so listeners drop it, and the auto-connect marks are cleared so readers can
        // be connected automatically again after enable.
        mScanner.stop();
        mHandler.removeCallbacks(mDropOut);
        for (HeardReader reader : mReaders.values()) {
            mBackgroundBroadcastService.sendReaderUnavailable(reader.attributes);
        }
        mReaders.clear();
        mAutoConnected.clear();
        mBackgroundBroadcastService.sendConnectionManagerState("DISABLED");
    }

    private void startScan() {
        // Always stops first, so a call after a scan mode change restarts with the new mode, and a
        // disabled or Bluetooth-off state leaves no scan running.
        mScanner.stop();
        if (!mEnabled || !mApplicationState.isBluetoothEnabledInApp()) {
            return;
        }
        mScanner.scan(mApplicationState.getBluetoothScanMode(), new BluetoothAdvertisementListener() {
            @Override
            public void onBluetoothAdvertisement(@NonNull BluetoothAdvertisement advertisement) {
                onHeard((BluetoothPeripheral) advertisement.getPeripheral());
            }

            @Override
            public void onBluetoothAdvertisementError(@NonNull Throwable error) {
                // the SDK states tell the application why
            }
        });
    }

    private void onHeard(@NonNull BluetoothPeripheral peripheral) {
        // A reader is ignored when the scan mode forbids use right now, or when no credential of
        // the phone matches the reader's facility.
        if (!isScanModeActive() || mBluetoothService.getCredential(peripheral.getFacilityId()) == null) {
            return;
        }
        HeardReader reader = new HeardReader(peripheral);
        // while readers are heard, the drop-out check runs every second (dropOutReaders)
        if (mReaders.isEmpty()) {
            mHandler.postDelayed(mDropOut, READER_TIMEOUT_MS);
        }
        mReaders.put(peripheral.getId(), reader);
        mBackgroundBroadcastService.sendReaderUpdate(reader.attributes);

        // Leaving NEAR clears the reader's mark, so coming close again triggers another automatic
        // connect. A reader that offers NFC is left alone when NFC is preferred.
        if (reader.attributes.getReaderDistance() != ReaderDistance.NEAR) {
            mAutoConnected.remove(peripheral.getId());
        } else if (mApplicationState.isAutomaticAccessEnabled() && reader.attributes.isBleAutoConnectEnabled()
                && !(mApplicationState.getPreferredConnectionType() == ConnectionType.NFC && reader.attributes.isNfcEnabled())
                && !mConnecting && mAutoConnected.add(peripheral.getId())) {
            // mAutoConnected.add runs last, so a reader is marked only when every other test
            // passes and a connect really starts. Example: heard NEAR, it connects; heard NEAR
            // again, add returns false and nothing happens; heard FAR, it is unmarked; NEAR again,
            // it connects again.
            connect(reader, new AuthenticationRequest(ConnectReason.AUTOMATIC, AuthenticationAction.access()));
        }
    }

    /**
     * Whether the scan mode lets readers be used now: in the foreground always, in the background
     * as the mode says.
     */
    private boolean isScanModeActive() {
        BluetoothScanMode scanMode = mApplicationState.getBluetoothScanMode();
        // Example: in the background with BACKGROUND_SCREEN_ON, readers count only while the
        // screen is interactive; with another background mode they always count; with a
        // non-background mode they never do.
        if (mActivityMonitoringService.isInForeground() || (scanMode.isBackgroundMode() && scanMode != BluetoothScanMode.BACKGROUND_SCREEN_ON)) {
            return true;
        }
        PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        // A null PowerManager counts as inactive.
        return scanMode == BluetoothScanMode.BACKGROUND_SCREEN_ON && powerManager != null && powerManager.isInteractive();
    }

    private void dropOutReaders() {
        // elapsedRealtime is monotonic, so wall-clock changes do not affect when readers drop out.
        long now = SystemClock.elapsedRealtime();
        for (Iterator<HeardReader> readers = mReaders.values().iterator(); readers.hasNext(); ) {
            HeardReader reader = readers.next();
            // Example: a reader heard at 0 is removed by a check at 5_000, since 5_000 - 0 >=
            // 5_000; a reader re-heard at 4_500 survives until the first check at or after 9_500.
            if (now - reader.heardAt >= READER_TIMEOUT_MS) {
                readers.remove();
                // Unmarked too, so if the reader returns it may be connected automatically again.
                mAutoConnected.remove(reader.attributes.getId());
                mBackgroundBroadcastService.sendReaderUnavailable(reader.attributes);
            }
        }
        if (!mReaders.isEmpty()) {
            mHandler.postDelayed(mDropOut, 1_000);
        }
    }

    @Override
    public void connectTo(@NonNull String readerId, @NonNull AuthenticationRequest authenticationRequest) throws ReaderConnectionError {
        // Checked on every call: no manager, no adapter, or Bluetooth switched off all give
        // BluetoothDisabled before any other check.
        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null || bluetoothManager.getAdapter() == null || !bluetoothManager.getAdapter().isEnabled()) {
            throw new ReaderConnectionError.BluetoothDisabled();
        }
        if (mConnecting) {
            throw new ReaderConnectionError.TransactionInProgress();
        }
        // Only readers heard within the timeout are known; the id of a reader that has dropped out
        // gives ReaderUnavailable.
        HeardReader reader = mReaders.get(readerId);
        if (reader == null) {
            throw new ReaderConnectionError.ReaderUnavailable();
        }
        connect(reader, authenticationRequest);
    }

    /**
     * The user verifies the signature over the reader's challenge on a screen of the application:
     * without one in the foreground, an automatic connection posts the unlock notification instead.
     */
    private void connect(@NonNull HeardReader reader, @NonNull AuthenticationRequest request) {
        // Looked up again at connect time rather than carried over from the sighting.
        DefaultMobileCredential credential = mBluetoothService.getCredential(reader.peripheral.getFacilityId());
        if (credential == null) {
            throw new ReaderConnectionError.InvalidatedCredential();
        }
        mConnecting = true;
        // INITIALISING is broadcast before any outcome, so listeners see the pair of events even
        // when the connect fails at once below.
        mBackgroundBroadcastService.sendConnectionState(reader.attributes, request.connectReason, ConnectionState.INITIALISING, null);
        // Without an activity in the foreground the exchange is not tried: an automatic connect
        // also posts the unlock notification, and both kinds of connect end with
        // ActivityNotPresent.
        if (!mActivityMonitoringService.isInForeground()) {
            if (request.connectReason == ConnectReason.AUTOMATIC) {
                mNotificationScheduler.showUnlockNotification(reader.attributes);
            }
            completed(reader, request, new ReaderConnectionError.ActivityNotPresent());
            return;
        }
        // The reader's challenge is signed through ReaderProtocol.sign with the facility, the
        // reader name and the action; the callback forwards the result, or the error when one is
        // set.
        mBluetoothService.exchange(reader.peripheral.getDevice(), credential, request.action,
                challenge -> ReaderProtocol.sign(mFidoService, credential.getFacilityId(), reader.attributes.getName(), challenge, request.action),
                (result, error) -> completed(reader, request, error == null ? result : error));
    }

    private void completed(@NonNull HeardReader reader, @NonNull AuthenticationRequest request, @NonNull Object value) {
        // Cleared before broadcasting, so a listener reacting to DISCONNECTED can start the next
        // connection.
        mConnecting = false;
        mBackgroundBroadcastService.sendConnectionState(reader.attributes, request.connectReason, ConnectionState.DISCONNECTED, value);
    }

    @Override
    public void setBluetoothBackgroundScanMode(@NonNull BluetoothScanMode scanMode) {
        // Saved first, so startScan reads the new mode when it restarts.
        mApplicationState.setBluetoothScanMode(scanMode);
        startScan();
    }

    @Override
    public void setBluetoothConnectionSensitivity(@NonNull BluetoothConnectionSensitivity sensitivity) {
        mApplicationState.setBluetoothConnectionSensitivity(sensitivity);
        // Stored in the application state and also pushed to the scanner directly, without
        // restarting the scan.
        mScanner.setSensitivity(sensitivity);
    }

    /**
     * A reader as last heard.
     */
    private static class HeardReader {
        @NonNull final BluetoothPeripheral peripheral;
        @NonNull final ReaderAttributesImpl attributes;
        /**
         * Stamped when the sighting is made; dropOutReaders compares it with the current
         * elapsedRealtime.
         */
        final long heardAt = SystemClock.elapsedRealtime();

        HeardReader(@NonNull BluetoothPeripheral peripheral) {
            this.peripheral = peripheral;
            // The attributes are derived once per sighting, so each broadcast carries the values
            // of that advertisement.
            this.attributes = new ReaderAttributesImpl(peripheral);
        }
    }
}
