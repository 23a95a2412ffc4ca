/*
 * Implements the mobile access API by building the network, FIDO, credential, Bluetooth,
 * notification and broadcast services in its constructor and passing most calls on to them. Reader
 * requests register a connection state listener on the broadcast service, then ask the connection
 * manager to connect, and report when a MANUAL connection reaches DISCONNECTED. Cloud work first
 * signs the credential in by answering a FIDO challenge to get a JWT, which deletion then uses.
 * Syncing, token sending and notification queries go through CredentialItems and the local
 * database, which this class opens as a DatabaseOpener. Listener registrations are kept in maps of
 * disposables or in copy-on-write sets, and the callbacks from sync, token sending and deletion
 * are posted to the main thread.
 */
package com.mellarel.security.mobileaccess;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Base64;

import androidx.core.app.NotificationManagerCompat;

import com.mellarel.security.utils.Clock;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Completable;
import rx.Observable;
import rx.Scheduler;
import rx.Subscription;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;
import rx.subscriptions.CompositeSubscription;
import rx.subscriptions.Subscriptions;

/**
 * The constructor passes this object to the FIDO and credential services, and other code passes it
 * to CredentialItems and the door-opening service, so they reach the database file through
 * openDatabase.
 */
class MobileAccessImpl implements MobileAccess, DatabaseOpener {
    @NonNull private final Context mContext;
    @NonNull private final NetworkServiceFactory mNetworkServiceFactory;
    @NonNull private final ApplicationState mApplicationState;
    /**
     * Automatic access listeners mapped to the disposable that ends their broadcast subscriptions;
     * a listener already present is not added again.
     */
    @NonNull private final Map<AccessListener, Disposable> mAccessListenerDisposables = new HashMap<>();
    @NonNull private final BluetoothConnectionManager mBluetoothConnectionManager;
    @NonNull private final BackgroundBroadcastService mBackgroundBroadcastService;
    /**
     * Reader update listeners mapped to the disposable that ends both of their broadcast
     * subscriptions.
     */
    @NonNull private final Map<ReaderUpdateListener, Disposable> mReaderUpdateListenerDisposables = new HashMap<>();
    /**
     * Starts false, so an SDK state listener added before startScanning reports not scanning.
     * Only startScanning and stopScanning change it.
     */
    @NonNull private BehaviorSubject<Boolean> mShouldBeScanningSubject = BehaviorSubject.create(false);
    @NonNull private final Environment mEnvironment;
    @NonNull private final DefaultNotificationScheduler mNotificationScheduler;
    @NonNull private final FidoService mFidoService;
    @NonNull private final MobileCredentialService mMobileCredentialService;
    /**
     * SDK state listeners mapped to the disposable that ends their combined Rx subscription.
     */
    @NonNull private final Map<SdkStateListener, Disposable> mSdkStateListenerDisposables = new HashMap<>();
    /**
     * The path given to the constructor; each openDatabase call opens a new DefaultDatabase on it.
     */
    @NonNull private File mDatabaseFile;
    /**
     * The copy-on-write sets let a listener be added or removed while a loop over them runs. Their
     * add returns false for a listener already present, and the add methods use that to skip the
     * first report.
     */
    @NonNull private final Set<SdkFeatureStateListener> mSdkFeatureStateListeners = new CopyOnWriteArraySet<>();
    @NonNull private final Set<NotificationsListener> mNotificationsListeners = new CopyOnWriteArraySet<>();
    @NonNull private final Set<SaltoUpdateListener> mSaltoUpdateListeners = new CopyOnWriteArraySet<>();
    @NonNull private final Set<DigitalIdListener> mDigitalIdListeners = new CopyOnWriteArraySet<>();
    @NonNull private final Set<TotpUpdateListener> mTotpUpdateListeners = new CopyOnWriteArraySet<>();
    @NonNull private final Set<E2eEncryptionListener> mE2eListeners = new CopyOnWriteArraySet<>();
    /**
     * Built with this as its opener; its mExecutor runs the sync and token work.
     */
    @NonNull private final CredentialItems mCredentialItems = new CredentialItems(this);
    /**
     * Posts listener callbacks from the executor and Rx work back onto the main thread.
     */
    @NonNull private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by a sync that could not reach the cloud, cleared by one that could.
     */
    private boolean mCloudConnectionFailed;
    /**
     * When the items were last fetched from the cloud, or null if never.
     */
    @Nullable private Date mLastSyncTime;
    /**
     * The next roll-over of the TOTP codes, while there are listeners for them.
     */
    @Nullable private Subscription mTotpRollover;
    /**
     * The "smsRetrieverHash" option, sent with the SMS request of a registration.
     */
    @Nullable private String mSmsRetrieverHash;

    /**
     * Builds the services in order of need: nfcStatus feeds both the application state and the
     * environment. The FIDO service needs the application state before MobileCredentialService can
     * wrap it, and the connection manager takes all of them. The setter calls at the end set the
     * defaults.
     */
    @SuppressLint("StringFormatInvalid")
    MobileAccessImpl(@NonNull Application context,
                     @NonNull String databaseFile,
                     @Nullable String channelId,
                     @Nullable String applicationName,
                     @NonNull CloudTlsValidationMode cloudTlsValidationMode) {
        mContext = context;

        mNetworkServiceFactory = new NetworkServiceFactory(context, cloudTlsValidationMode);

        QueryingNfcStatus nfcStatus = new QueryingNfcStatus(context);

        mApplicationState = new DefaultApplicationState(nfcStatus);

        mBackgroundBroadcastService = new DefaultBackgroundBroadcastService(context);

        // Each lambda turns a name into prompt text by formatting a resource string with it, one
        // pair for registering and one for authenticating.
        mFidoService = new DefaultFidoService(context, mApplicationState, this,
                name -> new TitleAndDescription(
                        String.format(mContext.getString(R.string.ggl_mobilecredential_register_title), name),
                        String.format(mContext.getString(R.string.ggl_mobilecredential_register_message), name)
                ),
                name -> new TitleAndDescription(
                        String.format(mContext.getString(R.string.ggl_mobilecredential_authenticate_title), name),
                        String.format(mContext.getString(R.string.ggl_mobilecredential_authenticate_message), name)
                ));

        mMobileCredentialService = new MobileCredentialService(mFidoService, this);

        // Created after the FIDO service and handed to it by a setter; the cast depends on
        // mFidoService being the DefaultFidoService built just above.
        DefaultActivityMonitoringService activityMonitoringService = new DefaultActivityMonitoringService(context);
        ((DefaultFidoService) mFidoService).setActivityMonitoringService(activityMonitoringService);

        mEnvironment = new DefaultEnvironment(context,
                nfcStatus,
                mFidoService,
                activityMonitoringService);

        // A null channelId becomes an empty string; both the title and the message are formatted
        // with the reader's name.
        mNotificationScheduler = new DefaultNotificationScheduler(mContext, mEnvironment, reader -> new NotificationDetails(channelId == null ? "" : channelId,
                R.drawable.ic_ggl_mobile_access_scanning_icon,
                String.format(mContext.getString(R.string.ggl_unlock_notification_title), reader.getName()),
                String.format(mContext.getString(R.string.ggl_unlock_notification_message), reader.getName())
        ));

        mDatabaseFile = new File(databaseFile);

        DefaultBluetoothService bluetoothService = new DefaultBluetoothService(mContext,
                mMobileCredentialService,
                mEnvironment);

        mBluetoothConnectionManager = new DefaultBluetoothConnectionManager(mContext,
                activityMonitoringService,
                bluetoothService,
                mFidoService,
                mNotificationScheduler,
                mEnvironment,
                mBackgroundBroadcastService,
                mApplicationState,
                applicationName);

        // These run only after mApplicationState and mBluetoothConnectionManager are assigned,
        // because they write to them: NFC is preferred, scanning is foreground only, sensitivity
        // is normal.
        setIsNfcPreferred(true);
        setBluetoothBackgroundScanMode(BluetoothScanMode.FOREGROUND_ONLY);
        setBluetoothConnectionSensitivity(BluetoothConnectionSensitivity.NORMAL);
        // Automatic access starts off until setAutomaticAccessEnabled(true) is called.
        disableAutomaticAccess();
    }

    @Override
    public void setScanning(boolean scanning) {
        if (scanning) {
            startScanning();
        } else {
            stopScanning();
        }
    }

    private void stopScanning() {
        // The subject feeds the isScanning flag seen by SDK state listeners. The application
        // state and connection manager then stop the actual scanning.
        mShouldBeScanningSubject.onNext(false);
        mApplicationState.setIsScanningEnabled( false);
        mBluetoothConnectionManager.disable();
    }

    /**
     * Same order as stopScanning: the subject changes before the application state and the
     * manager.
     */
    private void startScanning() {
        mShouldBeScanningSubject.onNext(true);
        mApplicationState.setIsScanningEnabled( true);
        mBluetoothConnectionManager.enable();
    }

    /**
     * Reports INITIALISING through onAccessStarted with the requested reader, but completes with
     * r, the reader carried by the broadcast. The filter checks only the connect reason.
     */
    @Override
    public void requestAccess(@NonNull Reader reader, @NonNull AccessListener listener) {
        final Ref<Subscription> subscription = new Ref<>(null);
        // note that there's a race condition between receiving the connection state update and setting
        // the subscription reference

        subscription.set(
                mBackgroundBroadcastService.addConnectionStateListener((context, r, connectReason, connectionState, value) -> {
                    // AUTOMATIC connections are left to the automatic access listeners.
                    if (connectReason != ConnectReason.MANUAL) {
                        return;
                    }
                    switch (connectionState) {
                        case INITIALISING:
                            listener.onAccessStarted(reader);
                            return;
                        case DISCONNECTED:
                            // Once this runs, later broadcasts no longer reach this request's
                            // listener.
                            subscription.let(s -> {
                                if (!s.isUnsubscribed()) {
                                    s.unsubscribe();
                                }
                            });
                            // The value is checked from most to least specific: AccessResult,
                            // ReaderConnectionError, any other Throwable wrapped as unexpected,
                            // and anything else, null included, as an unexpected result with its
                            // text, for example "Unexpected result: null".
                            if (value instanceof AccessResult) {
                                listener.onAccessCompleted(r, (AccessResult) value, null);
                            } else if (value instanceof ReaderConnectionError) {
                                listener.onAccessCompleted(r, null, (ReaderConnectionError) value);
                            } else if (value instanceof Throwable) {
                                listener.onAccessCompleted(r, null, ReaderConnectionError.unexpected((Throwable) value));
                            } else {
                                listener.onAccessCompleted(r, null, ReaderConnectionError.unexpected("Unexpected result: " + Objects.toString(value)));
                            }
                    }
                }));

        try {
            // If connectTo throws ReaderConnectionError, the listener registered above is removed
            // and the error is reported to the caller's listener straight away.
            mBluetoothConnectionManager.connectTo(reader.getId(), new AuthenticationRequest(ConnectReason.MANUAL, AuthenticationAction.access()));
        } catch (ReaderConnectionError e) {
            subscription.let(Subscription::unsubscribe);
            listener.onAccessCompleted(reader, null, e);
        }
    }

    /**
     * Follows the same steps as requestAccess with the given action, but reports nothing at
     * INITIALISING.
     */
    @Override
    public void requestReaderAction(@NonNull Reader reader, @NonNull ReaderAction readerAction, @NonNull ReaderActionListener listener) {
        final AuthenticationAction authenticationAction;
        // Only an AuthenticationAction is accepted; any other ReaderAction throws before a
        // listener is registered or a connection is tried.
        if (readerAction instanceof AuthenticationAction) {
            authenticationAction = (AuthenticationAction) readerAction;
        } else {
            throw new IllegalArgumentException("invalid ReaderAction");
        }

        final Ref<Subscription> subscription = new Ref<>(null);
        // note that there's a race condition between receiving the connection state update and setting
        // the subscription reference

        subscription.set(
                mBackgroundBroadcastService.addConnectionStateListener((context, r, connectReason, connectionState, value) -> {
                    if (connectReason != ConnectReason.MANUAL) {
                        return;
                    }
                    switch (connectionState) {
                        case DISCONNECTED:
                            subscription.let(s -> {
                                if (!s.isUnsubscribed()) {
                                    s.unsubscribe();
                                }
                            });
                            // Only an OverrideResult that reports success counts as success. An
                            // unsuccessful OverrideResult matches no later branch either, so it is
                            // reported through the last branch as an unexpected result.
                            if (value instanceof OverrideResult && ((OverrideResult) value).isSuccessful()) {
                                listener.onReaderActionCompleted(r, readerAction, null);
                            } else if (value instanceof ReaderConnectionError) {
                                listener.onReaderActionCompleted(r, readerAction, (ReaderConnectionError) value);
                            } else if (value instanceof Throwable) {
                                listener.onReaderActionCompleted(r, readerAction, ReaderConnectionError.unexpected((Throwable) value));
                            } else {
                                listener.onReaderActionCompleted(r, readerAction, ReaderConnectionError.unexpected("Unexpected result: " + Objects.toString(value)));
                            }
                    }
                }));

        try {
            mBluetoothConnectionManager.connectTo(reader.getId(), new AuthenticationRequest(ConnectReason.MANUAL, authenticationAction));
        } catch (ReaderConnectionError e) {
            subscription.let(Subscription::unsubscribe);
            listener.onReaderActionCompleted(reader, readerAction, e);
        }
    }

    /**
     * Connects with AuthenticationAction.enumerate() and hands the listener the overrides the
     * reader lists.
     */
    @Override
    public void enumerateReaderActions(@NonNull Reader reader, @NonNull ReaderActionEnumerationListener readerActionEnumerationListener) {
        final Ref<Subscription> subscription = new Ref<>(null);
        // note that there's a race condition between receiving the connection state update and setting
        // the subscription reference

        subscription.set(
                mBackgroundBroadcastService.addConnectionStateListener((context, r, connectReason, connectionState, value) -> {
                    if (connectReason != ConnectReason.MANUAL) {
                        return;
                    }
                    switch (connectionState) {
                        case DISCONNECTED:
                            subscription.let(s -> {
                                if (!s.isUnsubscribed()) {
                                    s.unsubscribe();
                                }
                            });
                            if (value instanceof ReaderActionEnumeratedResult) {
                                ReaderActionEnumeratedResult result = (ReaderActionEnumeratedResult) value;
                                // A failed enumeration is reported as forbidden; a successful one
                                // passes the listener a new ArrayList copy of the overrides.
                                if (result.isSuccessful()) {
                                    List<AuthenticationAction> actions = result.getAvailableOverrides();
                                    readerActionEnumerationListener.onReaderActionEnumerationCompleted(r, new ArrayList<>(actions), null);
                                } else {
                                    readerActionEnumerationListener.onReaderActionEnumerationCompleted(r, null, ReaderConnectionError.forbidden());
                                }
                            } else if (value instanceof ReaderConnectionError) {
                                readerActionEnumerationListener.onReaderActionEnumerationCompleted(r, null, (ReaderConnectionError) value);
                            } else if (value instanceof Throwable) {
                                readerActionEnumerationListener.onReaderActionEnumerationCompleted(r, null, ReaderConnectionError.unexpected((Throwable) value));
                            } else {
                                readerActionEnumerationListener.onReaderActionEnumerationCompleted(r, null, ReaderConnectionError.unexpected("Unexpected result: " + Objects.toString(value)));
                            }
                    }
                }));

        try {
            mBluetoothConnectionManager.connectTo(reader.getId(), new AuthenticationRequest(ConnectReason.MANUAL, AuthenticationAction.enumerate()));
        } catch (ReaderConnectionError e) {
            subscription.let(Subscription::unsubscribe);
            readerActionEnumerationListener.onReaderActionEnumerationCompleted(reader, null, e);
        }
    }

    @NonNull
    public MobileCredentialService getMobileCredentialService() {
        return mMobileCredentialService;
    }

    /**
     * Combines the scanning subject with the access states. The states are read again when the
     * environment reports a change, and when the connection manager's state becomes ENABLED or
     * DISABLED.
     */
    @Override
    public void addSdkStateListener(@NonNull SdkStateListener sdkStateListener) {
        // A listener already present is ignored, so it is never subscribed twice.
        if (mSdkStateListenerDisposables.containsKey(sdkStateListener)) {
            return;
        }

        // Wraps the broadcast listener in an Observable; unsubscribing removes the broadcast
        // listener. Other manager states are filtered out.
        Observable<String> bluetoothStateObservable = Observable
                .create((Observable.OnSubscribe<String>) s ->
                        s.add(Subscriptions.create(mBackgroundBroadcastService.addConnectionManagerStateListener((context, value) -> s.onNext(value))::unsubscribe)))
                .filter(state -> state.equals("ENABLED") || state.equals("DISABLED"));


        Observable<Collection<MobileAccessState>> stateObservable = mEnvironment.mobileAccessStatesChanged()
                .mergeWith(bluetoothStateObservable.map(_ignore -> mEnvironment.getMobileAccessStates()));

        // combineLatest waits until the state observable has emitted, so startWith gives the
        // listener the current flag and states as soon as it subscribes.
        Subscription subscription = Observable.<Boolean, Collection<MobileAccessState>, SdkState>combineLatest(mShouldBeScanningSubject, stateObservable, SdkState::new)
                .startWith(new SdkState(mShouldBeScanningSubject.getValue(), mEnvironment.getMobileAccessStates()))
                .subscribe(state -> sdkStateListener.onStateChanged(state.isScanning, state.states));

        // Disposing ends the combined stream, which also removes the broadcast listener made
        // inside it.
        mSdkStateListenerDisposables.put(sdkStateListener, subscription::unsubscribe);
    }

    @Override
    public void removeSdkStateListener(@NonNull SdkStateListener sdkStateListener) {
        Disposable disposable = mSdkStateListenerDisposables.get(sdkStateListener);
        if (disposable == null) {
            return;
        }
        disposable.dispose();
        mSdkStateListenerDisposables.remove(sdkStateListener);
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Each registration gets a new network service and RegistrationService, with whatever hash
     * setSmsRetrieverHash last stored, possibly null.
     */
    @Override
    public void registerCredential(@NonNull URI invitation, @NonNull RegistrationListener registrationListener) {
        NetworkService networkService = mNetworkServiceFactory.create();
        RegistrationService registrationService = new RegistrationService(networkService, mMobileCredentialService, mFidoService, mSmsRetrieverHash);

        registrationService.start(invitation, registrationListener);
    }

    /**
     * Affects only registrations started after this call.
     */
    void setSmsRetrieverHash(@Nullable String smsRetrieverHash) {
        mSmsRetrieverHash = smsRetrieverHash;
    }

    @NonNull
    @Override
    public Collection<MobileCredential> getMobileCredentials() {
        return mMobileCredentialService.getMobileCredentials();
    }

    @Nullable
    @Override
    public MobileCredential getMobileCredential(@NonNull String serialisedCredential) {
        byte[] bytes = Base64.decode(serialisedCredential, Base64.NO_WRAP);
        return mMobileCredentialService.getMobileCredential(bytes);
    }

    /**
     * Signs in, has the cloud delete the credential (the session's delete link) and deregisters
     * its FIDO key with the request the cloud returns, then deletes it here. A credential the
     * cloud no longer knows (404 on its session) is only deleted here. The listener is called on
     * the main thread.
     */
    @Override
    public void deleteMobileCredential(@NonNull MobileCredential mobileCredential, @NonNull DeleteOption deleteOption, CredentialDeleteListener credentialDeleteListener) {
        authenticateCredential(mobileCredential, NetworkServiceFactory.DEFAULT_TIMEOUT_SECS, (jwt, error) -> {
            // Without a JWT, CREDENTIAL_NOT_FOUND means nothing is left to delete in the cloud, so
            // the chain goes straight to the local deletion. Any other sign-in error fails the
            // chain before anything is deleted.
            Completable cloud = jwt != null ? deleteFromCloud(mobileCredential, mNetworkServiceFactory.create(jwt, NetworkServiceFactory.DEFAULT_TIMEOUT_SECS))
                    : error.getCode() == AuthenticationTokenError.Code.CREDENTIAL_NOT_FOUND ? Completable.complete()
                    : Completable.error(error);
            // Success reports the deleted credential; failure reports null together with the error,
            // a NetworkFailure when the cloud could not be reached.
            cloud.andThen(mMobileCredentialService.deleteMobileCredential(mobileCredential))
                    .subscribe(
                            () -> mMainHandler.post(() -> credentialDeleteListener.onCredentialDeleteCompleted(mobileCredential, null)),
                            e -> mMainHandler.post(() -> credentialDeleteListener.onCredentialDeleteCompleted(null,
                                    e instanceof IOException || e instanceof AuthenticationTokenError
                                            && ((AuthenticationTokenError) e).getCode() == AuthenticationTokenError.Code.NETWORK_ERROR
                                            ? new CloudNetworkConnectionError.NetworkFailure(e)
                                            : new Exception("The credential could not be deleted", e))));
        });
    }

    /**
     * GETs the session, which must answer 200, then DELETEs its delete.href, which must also
     * answer 200, and passes that answer's deregistrationRequests to the FIDO service. A session
     * answering 404 is filtered out, so the stream is empty and the Completable completes without
     * further requests. A missing link or array makes requireNonNull throw inside flatMap, which
     * fails the Completable.
     */
    @NonNull
    private Completable deleteFromCloud(@NonNull MobileCredential mobileCredential, @NonNull NetworkService networkService) {
        return networkService.get(mobileCredential.getSessionUri())
                .filter(session -> session.getStatusCode() != 404)
                .lift(new ExpectHttpStatusCode<>(200))
                .flatMap(session -> networkService.delete(URI.create(Objects.requireNonNull(new JSONWrapper(session.getJson()).get("delete").get("href").asString()))))
                .lift(new ExpectHttpStatusCode<>(200))
                .flatMap(response -> mFidoService.deregister(Objects.requireNonNull(new JSONWrapper(response.getJson()).get("deregistrationRequests").asJsonArray())).toObservable())
                .toCompletable();
    }

    /**
     * Each call opens a new DefaultDatabase on the same file; the callers in this class close it
     * with try-with-resources.
     */
    @NonNull
    @Override
    public Database openDatabase() {
        return new DefaultDatabase(mDatabaseFile);
    }

    @NonNull
    ApplicationState getApplicationState() {
        return mApplicationState;
    }

    @NonNull
    BackgroundBroadcastService getBroadcastService() {
        return mBackgroundBroadcastService;
    }

    @NonNull
    public Environment getEnvironment() {
        return mEnvironment;
    }

    NotificationScheduler getNotificationScheduler() {
        return mNotificationScheduler;
    }

    /**
     * implements resolveInvitationUri from MobileAccess
     *
     * @param invitationBaseUri either a host or a full URI e.g. "example.com" or "https://example.com/api/invitations" ->
     *                          https://{host}:{port}(/{path pattern})
     * @param invitationId      the invitation id that was used e.g. "02c7aefa-1281-47ba-9a45-29cd3a35d71f"
     * @return a fully qualified URI that can be passed to {@link #registerCredential(URI, RegistrationListener)}
     * @throws URISyntaxException if the {@param invitationBaseUri} is not a valid host or URI
     */
    @Override
    public URI resolveInvitationUri(@NonNull String invitationBaseUri, @NonNull String invitationId) throws URISyntaxException {
        // Without a scheme, "example.com" would parse as a relative path with a null host.
        if (!invitationBaseUri.contains("://")) {
            // no scheme given, so default to https
            invitationBaseUri = "https://" + invitationBaseUri;
        }
        URI baseUri = new URI(invitationBaseUri);
        int portNum = baseUri.getPort();
        String host = baseUri.getHost();
        String path = baseUri.getPath();

        String query = baseUri.getQuery();


        URI resolvedUri = new URI(
                "https"
                        + "://"
                        + host
                        + ":"
                        + (portNum == -1 ? 443 : portNum)
                        + (path == null || path.isEmpty() || path.equals("/") ? "/api/invitations" : (path.startsWith("/") ? path : "/" + path))
                        + (query == null || query.isEmpty() ? "" : "?" + query)
        );

        resolvedUri = resolvedUri.resolve(resolvedUri.getPath() + "/" + invitationId + (resolvedUri.getRawQuery() == null ? "" : "?" + resolvedUri.getRawQuery()));

        return resolvedUri;
    }

    /**
     * One registration covers both attribute changes and readers becoming unavailable; the
     * CompositeSubscription ends both together.
     */
    @Override
    public void addReaderUpdateListener(@NonNull ReaderUpdateListener listener) {
        if (mReaderUpdateListenerDisposables.containsKey(listener)) {
            return;
        }

        CompositeSubscription readerUpdateSubscriptions = new CompositeSubscription(
                mBackgroundBroadcastService.addReaderUpdateListener((context, readerAttributes) ->
                        listener.onReaderUpdated(readerAttributes, ReaderUpdateType.ATTRIBUTES_CHANGED)),
                mBackgroundBroadcastService.addReaderUnavailableListener((context, readerAttributes) ->
                    listener.onReaderUpdated(readerAttributes, ReaderUpdateType.READER_UNAVAILABLE)));

        mReaderUpdateListenerDisposables.put(listener, readerUpdateSubscriptions::unsubscribe);
    }

    @Override
    public void removeReaderUpdateListener(@NonNull ReaderUpdateListener listener) {
        // remove returns the stored disposable, so one lookup both drops and finds it; an unknown
        // listener does nothing.
        Disposable disposable = mReaderUpdateListenerDisposables.remove(listener);
        if (disposable != null) {
            disposable.dispose();
        }
    }

    @Override
    public void removeAutomaticAccessListener(@NonNull AutomaticAccessListener listener) {
        if (!mAccessListenerDisposables.containsKey(listener)) {
            return;
        }
        mAccessListenerDisposables.get(listener).dispose();
        mAccessListenerDisposables.remove(listener);
    }

    /**
     * Unlike the request methods, these subscriptions stay until removeAutomaticAccessListener.
     * The listener hears every AUTOMATIC connection and the NFC prompts to return to the reader.
     */
    @Override
    public void addAutomaticAccessListener(@NonNull AutomaticAccessListener accessListener) {
        if (mAccessListenerDisposables.containsKey(accessListener)) {
            return;
        }

        Subscription subscription = new CompositeSubscription(
                mBackgroundBroadcastService.addNfcReturnToReaderRequiredListener((context, reader) -> accessListener.onReturnToReaderRequired(reader)),
                mBackgroundBroadcastService.addNfcReturnedToReaderListener((context, reader) -> accessListener.onReturnedToReader(reader)),
                mBackgroundBroadcastService.addConnectionStateListener((context, r, connectReason, connectionState, value) -> {
                    // MANUAL connections belong to the listeners of the request methods.
                    if (connectReason != ConnectReason.AUTOMATIC) {
                        return;
                    }
                    switch (connectionState) {
                        case INITIALISING:
                            accessListener.onAccessStarted(r);
                            return;
                        case DISCONNECTED:
                            // Results are mapped the same way as in requestAccess, except for the
                            // text of the unexpected result.
                            if (value instanceof AccessResult) {
                                accessListener.onAccessCompleted(r, (AccessResult) value, null);
                            } else if (value instanceof ReaderConnectionError) {
                                accessListener.onAccessCompleted(r, null, (ReaderConnectionError) value);
                            } else if (value instanceof Throwable) {
                                accessListener.onAccessCompleted(r, null, ReaderConnectionError.unexpected((Throwable) value));
                            } else {
                                accessListener.onAccessCompleted(r, null, ReaderConnectionError.unexpected("Unexpected result from access listener" + Objects.toString(value)));
                            }
                    }
                }));

        mAccessListenerDisposables.put(accessListener, subscription::unsubscribe);
    }

    @NonNull
    synchronized FidoService getFidoService() {
        return mFidoService;
    }

    @Override
    public void setAutomaticAccessEnabled(boolean enabled) {
        if (enabled) {
            enableAutomaticAccess();
        } else {
            disableAutomaticAccess();
        }
    }

    private void enableAutomaticAccess() {
        mApplicationState.setAutomaticAccessEnabled(true);
    }

    private void disableAutomaticAccess() {
        mApplicationState.setAutomaticAccessEnabled( false);
    }

    @Override
    public void setBluetoothBackgroundScanMode(BluetoothScanMode scanMode) {
        mBluetoothConnectionManager.setBluetoothBackgroundScanMode(scanMode);
    }

    @Override
    public void setBluetoothConnectionSensitivity(BluetoothConnectionSensitivity sensitivity) {
        mBluetoothConnectionManager.setBluetoothConnectionSensitivity(sensitivity);
    }

    @NonNull
    @Override
    public BluetoothConnectionSensitivity getBluetoothConnectionSensitivity() {
        return mApplicationState.getBluetoothConnectionSensitivity();
    }

    @Override
    public void setIsBluetoothEnabledInApp(boolean bluetoothEnabledInApp) {
        mApplicationState.setBluetoothEnabledInApp(bluetoothEnabledInApp);
    }

    /**
     * true selects NFC and false selects BLE as the preferred connection type.
     */
    @Override
    public void setIsNfcPreferred(boolean nfcPreferred) {
        mApplicationState.setPreferredConnectionType(nfcPreferred ? ConnectionType.NFC : ConnectionType.BLE);
    }

    @Override
    public Collection<MobileAccessState> getMobileAccessStates() {
        return mEnvironment.getMobileAccessStates();
    }

    /**
     * Each call returns a new scanner.
     */
    @Override
    public BluetoothScanner newBluetoothAdvertisementScanner() {
        return new BluetoothScanner(mContext, mEnvironment);
    }

    /**
     * Signs in with the credential's FIDO key. A GET of the session, made without a JWT, must
     * answer 401 with an authenticate link and a challenge. The FIDO service answers the
     * challenge, and that answer is POSTed to the link, which must return 200 with a token. The
     * listener gets either a Jwt or an AuthenticationTokenError, on the thread where the chain
     * ends.
     */
    @Override
    public void authenticateCredential(MobileCredential mobileCredential, int timeoutSecs, JwtResultListener listener) {
        NetworkService networkService = mNetworkServiceFactory.create(timeoutSecs);

        networkService.get(mobileCredential.getSessionUri())
                .lift(new ExpectHttpStatusCode<>(401))
                .flatMap(response -> {
                    JSONWrapper json = new JSONWrapper(Objects.requireNonNull(response.getJson()));
                    URI authenticationUri = URI.create(Objects.requireNonNull(json.get("authenticate").get("href").asString()));
                    JSONArray challenge = Objects.requireNonNull(json.get("authenticateRequests").asJsonArray());

                    // The facility ID and a fixed label go to the FIDO service with the challenge.
                    return mFidoService.authenticate(challenge, mobileCredential.getFacilityId(), "Gallagher Cloud")
                            .flatMap(authenticationResponse -> {
                                try {
                                    JSONObject body = new JSONObject()
                                            .put("authenticationResponse", new JSONArray("[ " + authenticationResponse + " ]"));

                                    return networkService.post(authenticationUri, body).lift(new ExpectHttpStatusCode<>(200));
                                } catch (JSONException error) {
                                    return Observable.error(error);
                                }
                            });
                })
                .map(response -> new JSONWrapper(Objects.requireNonNull(response.getJson())).get("token").asString())
                .subscribe(
                        token -> {
                            if (token != null) {
                                listener.onJwtResult(new Jwt(token), null);
                            } else {
                                listener.onJwtResult(null, AuthenticationTokenError.unexpected("The final response contained no JWT"));
                            }
                        },
                        error -> {
                            // A failed status check carrying 404 means the cloud no longer knows
                            // the credential. For example, a session GET that answers 404 instead
                            // of 401 becomes credentialNotFound; any other code is unexpected.
                            if (error instanceof InvalidHttpStatusCodeException) {
                                InvalidHttpStatusCodeException httpError = (InvalidHttpStatusCodeException) error;
                                if (httpError.getStatusCode() == 404) {
                                    listener.onJwtResult(null, AuthenticationTokenError.credentialNotFound());
                                } else {
                                    listener.onJwtResult(null, AuthenticationTokenError.unexpected("Unexpected HTTP status code was returned", httpError));
                                }
                            } else if (error instanceof UnknownHostException
                                    || error instanceof SocketException
                                    || error instanceof SocketTimeoutException) {
                                listener.onJwtResult(null, AuthenticationTokenError.networkUnavailable(error));
                            } else {
                                listener.onJwtResult(null, AuthenticationTokenError.unexpected(error));
                            }
                        });
    }

    @Override
    public NetworkServiceFactory getNetworkServiceFactory() {
        return mNetworkServiceFactory;
    }

    /**
     * Posts the token for the credential, or for every credential when it is null; the listener
     * gets the last failure, if any.
     */
    @Override
    public void sendNotificationToken(@NonNull String token, @Nullable MobileCredential mobileCredential, @NonNull SendNotificationTokenListener listener) {
        // The credential list is read on the calling thread before the work moves to the executor.
        Collection<MobileCredential> credentials = mobileCredential != null ? Collections.singletonList(mobileCredential) : getMobileCredentials();
        mCredentialItems.mExecutor.execute(() -> {
            // Catching each failure lets the loop go on to the remaining credentials. A failure is
            // not cleared by a later success, and with no credentials the result stays Success.
            SendNotificationTokenResult result = new SendNotificationTokenResult.Success();
            for (MobileCredential credential : credentials) {
                try {
                    mCredentialItems.sendToken(credential, token);
                } catch (Throwable e) {
                    result = new SendNotificationTokenResult.Failure(e);
                }
            }
            // Copied to a final local so the posted lambda can capture it.
            SendNotificationTokenResult finalResult = result;
            mMainHandler.post(() -> listener.onSendNotificationTokenResult(finalResult));
        });
    }

    @Override
    public void syncCredentialItemUpdates() {
        // Same as the listener form, with nobody told when it ends.
        syncCredentialItemUpdates(null);
    }

    /**
     * Syncs every credential in turn, then tells the listeners on the main thread: the feature
     * states, the errors other than a failed connection, the notifications added and all the
     * stored items. The listener gets the first error, if any.
     */
    @Override
    public void syncCredentialItemUpdates(@Nullable SyncCredentialItemUpdatesListener listener) {
        // Read on the calling thread before the work moves to the executor.
        Collection<MobileCredential> credentials = getMobileCredentials();
        mCredentialItems.mExecutor.execute(() -> {
            List<Long> added = new ArrayList<>();
            List<Throwable> errors = new ArrayList<>();
            for (MobileCredential credential : credentials) {
                try {
                    // sync returns the IDs of the notification rows it added, which are collected
                    // for one query afterwards.
                    added.addAll(mCredentialItems.sync(credential));
                } catch (Throwable e) {
                    errors.add(e);
                }
            }
            // mCloudConnectionFailed and mLastSyncTime are changed only in this block, which runs
            // on the main thread.
            mMainHandler.post(() -> {
                // Reset first, so a sync with no connection errors clears an earlier failure. With
                // no credentials there are no errors, and the sync time is set.
                mCloudConnectionFailed = false;
                for (Throwable error : errors) {
                    // For example, an error whose cause is a SocketTimeoutException, which is an
                    // IOException, marks the cloud connection as failed and is not reported as a
                    // feature error.
                    if (isCloudConnectionError(error)) {
                        mCloudConnectionFailed = true;
                    } else {
                        Error featureError = error instanceof NotificationUpdateError ? (Error) error : new NotificationUpdateError.Unexpected(error);
                        for (SdkFeatureStateListener featureStateListener : mSdkFeatureStateListeners) {
                            featureStateListener.onFeatureError(featureError);
                        }
                    }
                }
                // The sync time moves on only when the cloud was reached; other errors do not stop
                // it.
                if (!mCloudConnectionFailed) {
                    mLastSyncTime = new Date();
                }
                for (SdkFeatureStateListener featureStateListener : mSdkFeatureStateListeners) {
                    featureStateListener.onFeatureStatesChanged(getFeatureStates());
                }
                // Builds one placeholder per ID. For example, IDs 4, 7 and 9 give " WHERE Id IN
                // (?,?,?)" with "4", "7" and "9" as the arguments.
                if (!added.isEmpty()) {
                    String[] ids = new String[added.size()];
                    for (int i = 0; i < ids.length; i++) {
                        ids[i] = String.valueOf(added.get(i));
                    }
                    List<Notification> notifications = getNotifications(" WHERE Id IN (" + TextUtils.join(",", Collections.nCopies(ids.length, "?")) + ")", ids);
                    for (NotificationsListener notificationsListener : mNotificationsListeners) {
                        notificationsListener.onNotificationsUpdated(notifications);
                    }
                }
                // These listeners get the full stored lists each time, with an empty list as the
                // second argument.
                for (DigitalIdListener digitalIdListener : mDigitalIdListeners) {
                    digitalIdListener.onDigitalIdUpdated(mCredentialItems.getDigitalIds(), Collections.emptyList(), mLastSyncTime);
                }
                for (SaltoUpdateListener saltoUpdateListener : mSaltoUpdateListeners) {
                    saltoUpdateListener.onSaltoKeysUpdated(mCredentialItems.getSaltoKeys(), Collections.emptyList());
                }
                for (E2eEncryptionListener e2eListener : mE2eListeners) {
                    e2eListener.onSiteE2eKeyReceived(mCredentialItems.getSiteE2eKeys(), Collections.emptyList());
                }
                // Also restarts the TOTP roll-over timer from the codes as they now stand.
                reportTotpCodes();
                if (listener != null) {
                    // The listener gets the first error, connection failures included.
                    listener.onSyncCompleted(errors.isEmpty() ? null : errors.get(0));
                }
            });
        });
    }

    /**
     * A failure to reach the cloud shows as an IOException (a TLS failure among them) somewhere
     * in the error's causes.
     */
    private static boolean isCloudConnectionError(@Nullable Throwable error) {
        // Walks the cause chain. For example, a RuntimeException caused by an SSLException counts,
        // since SSLException is an IOException.
        for (; error != null; error = error.getCause()) {
            if (error instanceof IOException) {
                return true;
            }
        }
        return false;
    }

    /**
     * An empty list means no problems; the system notification setting is read again on each call.
     */
    @NonNull
    private List<SdkFeatureState> getFeatureStates() {
        List<SdkFeatureState> states = new ArrayList<>();
        if (mCloudConnectionFailed) {
            states.add(SdkFeatureState.ERROR_CLOUD_CONNECTION_FAILED);
        }
        if (!NotificationManagerCompat.from(mContext).areNotificationsEnabled()) {
            states.add(SdkFeatureState.ERROR_NOTIFICATIONS_DISABLED);
        }
        return states;
    }

    /**
     * Tells the TOTP listeners of the current codes, and has them told again when the codes roll
     * over at the period's end. The time and the timer come from the Clock's scheduler.
     */
    private void reportTotpCodes() {
        // Any pending roll-over is cancelled first, so no more than one timer is pending.
        if (mTotpRollover != null) {
            mTotpRollover.unsubscribe();
            mTotpRollover = null;
        }
        // With no listeners, no timer is started.
        if (mTotpUpdateListeners.isEmpty()) {
            return;
        }
        Scheduler scheduler = Clock.wrap(Schedulers.computation());
        long now = scheduler.now();
        List<TotpCode> codes = mCredentialItems.getTotpCodes(now);
        for (TotpUpdateListener totpUpdateListener : mTotpUpdateListeners) {
            totpUpdateListener.onTotpCodesUpdated(codes, Collections.emptyList());
        }
        if (!codes.isEmpty()) {
            // Rounds now up to the next multiple of the period. If the period were 30000 ms and
            // now 95000, periodEnd would be (3 + 1) * 30000 = 120000 and the wait 25000 ms; at
            // exactly 90000 the wait is a full period.
            long periodEnd = (now / CredentialItems.TOTP_PERIOD_MILLIS + 1) * CredentialItems.TOTP_PERIOD_MILLIS;
            // The timer fires on the wrapped computation scheduler, and posting brings the next
            // report back to the main thread. When there are no codes, no timer is set.
            mTotpRollover = Observable.timer(periodEnd - now, TimeUnit.MILLISECONDS, scheduler)
                    .subscribe(tick -> mMainHandler.post(this::reportTotpCodes));
        }
    }

    /**
     * A new listener is told of the current feature states at once.
     */
    @Override
    public void addSdkFeatureStateListener(@NonNull SdkFeatureStateListener listener) {
        if (mSdkFeatureStateListeners.add(listener)) {
            listener.onFeatureStatesChanged(getFeatureStates());
        }
    }

    @Override
    public void removeSdkFeatureStateListener(@NonNull SdkFeatureStateListener listener) {
        mSdkFeatureStateListeners.remove(listener);
    }

    /**
     * A new listener is told of every stored notification at once.
     */
    @Override
    public void addNotificationsListener(@NonNull NotificationsListener listener) {
        // An empty condition selects every row.
        if (mNotificationsListeners.add(listener)) {
            listener.onNotificationsUpdated(getNotifications(""));
        }
    }

    @Override
    public void removeNotificationsListener(@NonNull NotificationsListener listener) {
        mNotificationsListeners.remove(listener);
    }

    /**
     * Stores the notification as read, and tells the listeners of the updated notification.
     */
    @Override
    public void markNotificationAsRead(@NonNull Notification notification) {
        // The update is made and the database closed before the re-read, which opens its own
        // connection.
        try (Database database = openDatabase()) {
            database.execute("UPDATE Notifications SET Status = 1 WHERE Id = ?", notification.getId());
        }
        // Listeners get a one-element list with the updated notification, or an empty list if the
        // row is gone.
        List<Notification> updated = getNotifications(" WHERE Id = ?", String.valueOf(notification.getId()));
        for (NotificationsListener listener : mNotificationsListeners) {
            listener.onNotificationsUpdated(updated);
        }
    }

    @Override
    public void deleteNotification(@NonNull Notification notification) {
        try (Database database = openDatabase()) {
            database.execute("DELETE FROM Notifications WHERE Id = ?", notification.getId());
        }
    }

    /**
     * The stored notifications that meet the condition; Status 1 means read.
     */
    @NonNull
    private List<Notification> getNotifications(@NonNull String condition, @NonNull String... args) {
        List<Notification> notifications = new ArrayList<>();
        try (Database database = openDatabase();
             Cursor cursor = database.query("SELECT Id, Title, Body, OccurrenceTime, Status FROM Notifications" + condition, args)) {
            while (cursor.moveToNext()) {
                notifications.add(new Notification(cursor.getLong(0),
                        cursor.getString(1),
                        cursor.getString(2),
                        new Date(cursor.getLong(3)),
                        cursor.getInt(4) == 1 ? NotificationStatus.READ : NotificationStatus.UNREAD));
            }
        }
        return notifications;
    }

    /**
     * A new listener is told of every stored Salto key at once.
     */
    @Override
    public void addSaltoUpdateListener(@NonNull SaltoUpdateListener listener) {
        if (mSaltoUpdateListeners.add(listener)) {
            listener.onSaltoKeysUpdated(mCredentialItems.getSaltoKeys(), Collections.emptyList());
        }
    }

    @Override
    public void removeSaltoUpdateListener(@NonNull SaltoUpdateListener listener) {
        mSaltoUpdateListeners.remove(listener);
    }

    @Override
    public void startOpeningSaltoDoor(@NonNull SaltoKeyIdentifier saltoKeyIdentifier, @NonNull SaltoAccessListener listener) {
        // A new service object, given the context and this object, is made for each opening.
        new DefaultSaltoService(mContext, this).open(saltoKeyIdentifier, listener);
    }

    /**
     * A new listener is told of every stored digital ID at once.
     */
    @Override
    public void addDigitalIdListener(@NonNull DigitalIdListener listener) {
        if (mDigitalIdListeners.add(listener)) {
            listener.onDigitalIdUpdated(mCredentialItems.getDigitalIds(), Collections.emptyList(), mLastSyncTime);
        }
    }

    @Override
    public void removeDigitalIdListener(@NonNull DigitalIdListener listener) {
        mDigitalIdListeners.remove(listener);
    }

    /**
     * The listeners, the new one among them, are told of the current codes at once.
     */
    @Override
    public void addTotpUpdateListener(@NonNull TotpUpdateListener listener) {
        if (mTotpUpdateListeners.add(listener)) {
            reportTotpCodes();
        }
    }

    @Override
    public void removeTotpUpdateListener(@NonNull TotpUpdateListener listener) {
        // When the last listener leaves, the pending roll-over is cancelled; a later add starts it
        // again through reportTotpCodes.
        mTotpUpdateListeners.remove(listener);
        if (mTotpUpdateListeners.isEmpty() && mTotpRollover != null) {
            mTotpRollover.unsubscribe();
            mTotpRollover = null;
        }
    }

    /**
     * A new listener is told of every stored site key at once.
     */
    @Override
    public void addE2eListener(@NonNull E2eEncryptionListener listener) {
        if (mE2eListeners.add(listener)) {
            listener.onSiteE2eKeyReceived(mCredentialItems.getSiteE2eKeys(), Collections.emptyList());
        }
    }

    @Override
    public void removeE2eListener(@NonNull E2eEncryptionListener listener) {
        mE2eListeners.remove(listener);
    }

    /**
     * The stored site key of the credential and the public key of the device's key pair for it,
     * or null if the credential has no site key.
     */
    @Nullable
    @Override
    public E2eSiteAndDeviceKeys getE2eSiteAndDeviceKeysForDisplay(@NonNull MobileCredential mobileCredential) {
        // The credential ID is Base64 text; its decoded bytes are compared with each stored
        // CredentialID blob.
        byte[] credentialId = Base64.decode(mobileCredential.getId(), Base64.NO_WRAP);
        // Rows are scanned in order and compared with Arrays.equals, and the first match is
        // returned.
        try (Database database = openDatabase();
             Cursor cursor = database.query("SELECT CredentialID, SiteE2eKey FROM SiteE2eKeys")) {
            while (cursor.moveToNext()) {
                if (Arrays.equals(cursor.getBlob(0), credentialId)) {
                    return new E2eSiteAndDeviceKeys(CredentialItems.hex(cursor.getBlob(1)), CredentialItems.getDevicePublicKeyHex(credentialId));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return null;
    }

    /**
     * Pairs the scanning flag with the current states for SdkStateListener.onStateChanged;
     * isScanning carries the scanning subject's value.
     */
    static class SdkState {
        private final boolean isScanning;
        @NonNull private final Collection<MobileAccessState> states;

        SdkState(boolean isScanning, @NonNull Collection<MobileAccessState> states) {
            this.isScanning = isScanning;
            this.states = states;
        }
    }
}
