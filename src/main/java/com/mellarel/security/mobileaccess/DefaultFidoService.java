/*
 * Carries out FIDO UAF registration, authentication and deregistration through the App SDK's UAF
 * client when the useDorroTroSdk option is set, and fails each of them otherwise. Every operation
 * builds a fresh App SDK, initialises it for the operation, and hands the client a Base64 JSON
 * message wrapping the server's requests. It runs on an IO thread only once subscribed. The
 * activity last seen resuming is given to the client so it can show its screens. Whether any
 * credential is registered is answered by counting rows in the database.
 */
package com.mellarel.security.mobileaccess;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.util.Base64;

import com.dorrotro.android.client.appsdk.AppSDK2;
import com.dorrotro.android.client.appsdk.AppSDKFactory;
import com.dorrotro.android.client.appsdk.ProtocolType;
import com.dorrotro.android.client.appsdk.ResultType;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Completable;
import rx.Observable;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * FidoService over the SDK database, which holds the registered credentials.
 */
class DefaultFidoService implements FidoService {
    @NonNull private final Context mContext;
    @NonNull private final DatabaseOpener mDatabaseOpener;
    /**
     * Set by the "useDorroTroSdk" option: authenticate with the FIDO UAF client of this app.
     */
    private boolean mUseDorroTroSdk;
    /**
     * The activity last resumed, which starts the client's screens.
     */
    @NonNull private volatile WeakReference<Activity> mForegroundActivity = new WeakReference<>(null);

    DefaultFidoService(@NonNull Context context,
                       @NonNull ApplicationState applicationState,
                       @NonNull DatabaseOpener databaseOpener,
                       @NonNull Func1<String, TitleAndDescription> registerPromptFactory,
                       @NonNull Func1<String, TitleAndDescription> authenticatePromptFactory) {
        mContext = context;
        mDatabaseOpener = databaseOpener;
    }

    void setUseDorroTroSdk(boolean useDorroTroSdk) {
        mUseDorroTroSdk = useDorroTroSdk;
    }

    void setActivityMonitoringService(@NonNull DefaultActivityMonitoringService activityMonitoringService) {
        // Every resume replaces the reference; being weak, it does not keep a finished activity
        // alive, and get() can give null when no activity has resumed yet.
        activityMonitoringService.activityResumed().subscribe(activity -> mForegroundActivity = new WeakReference<>(activity));
    }

    @NonNull
    @Override
    public Observable<String> register(@NonNull JSONArray registrationRequests, int facilityId, @NonNull String appName) {
        // Registration uses the client's REG operation with an INIT_REG message.
        return process(AppSDK2.Operation.REG, "INIT_REG", registrationRequests);
    }

    /**
     * With the "useDorroTroSdk" option, the FIDO UAF client of this app removes the keys (the App
     * SDK's DELETE_REG, the request under the protocol version it names). Without it there is no
     * authenticator, so it fails.
     */
    @NonNull
    @Override
    public Completable deregister(@NonNull JSONArray deregistrationRequests) {
        // With the option off, the Completable fails as soon as it is subscribed and the client is
        // never touched.
        if (!mUseDorroTroSdk) {
            return Completable.error(new UnsupportedOperationException("FIDO UAF deregistration is not implemented"));
        }
        // fromCallable defers all the work until subscription, and subscribeOn moves it to an IO
        // thread, since the client's screens block the calling thread.
        return Completable.fromCallable(() -> {
            AppSDK2.RPData rpData = new AppSDK2.RPData();
            rpData.callerActivity = mForegroundActivity.get();
            // A new App SDK for every call, so no state is carried from one operation to the next.
            AppSDK2 appSDK = new AppSDK2(mContext).addAppSDK(AppSDKFactory.createInstance(ProtocolType.UAF));
            check(appSDK.initOperation(AppSDK2.Operation.DELETE_REG, rpData));
            // Unlike process, the requests go inside a protocolMessages array. For example,
            // requests naming version 1.0 give
            // {"version":"1.0","operation":"DELETE_REG","protocolMessages":[{"protocol":"uaf_1.0","protocolMessage":"[...]"}]}.
            String message = new JSONObject()
                    .put("version", "1.0")
                    .put("operation", "DELETE_REG")
                    .put("protocolMessages", new JSONArray().put(new JSONObject()
                            .put("protocol", protocol(deregistrationRequests))
                            .put("protocolMessage", deregistrationRequests.toString())))
                    .toString();
            // The JSON travels as UTF-8 in URL-safe Base64 without line breaks; only the status
            // matters, and check throws unless it is SUCCESS.
            check(appSDK.process(rpData, Base64.encodeToString(message.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP)));
            return null;
        }).subscribeOn(Schedulers.io());
    }

    @NonNull
    @Override
    public Observable<String> authenticate(@NonNull JSONArray authenticateRequests, int facilityId, @NonNull String appName) {
        // Authentication uses the client's AUTH operation with an INIT_AUTH message.
        return process(AppSDK2.Operation.AUTH, "INIT_AUTH", authenticateRequests);
    }

    /**
     * With the "useDorroTroSdk" option, the FIDO UAF client of this app answers the requests (its
     * PIN and fingerprint screens block, so it runs off the main thread), and the result is its
     * single response. Without it there is no authenticator, so every operation fails.
     */
    @NonNull
    private Observable<String> process(@NonNull AppSDK2.Operation operation, @NonNull String messageOperation, @NonNull JSONArray requests) {
        if (!mUseDorroTroSdk) {
            // The error names the operation, for example "FIDO UAF REG is not implemented".
            return Observable.error(new UnsupportedOperationException("FIDO UAF " + operation + " is not implemented"));
        }
        return Observable.fromCallable(() -> {
            AppSDK2.RPData rpData = new AppSDK2.RPData();
            rpData.callerActivity = mForegroundActivity.get();
            AppSDK2 appSDK = new AppSDK2(mContext).addAppSDK(AppSDKFactory.createInstance(ProtocolType.UAF));
            // initOperation has to succeed before process is called; a non-success status ends the
            // Observable with a FidoAuthenticationException.
            check(appSDK.initOperation(operation, rpData));

            // The App SDK's message for the client: the server's UAF requests under the protocol
            // version they name
            String message = new JSONObject()
                    .put("version", "1.0")
                    .put("operation", messageOperation)
                    .put("protocol", protocol(requests))
                    .put("protocolMessage", requests.toString())
                    .toString();
            // Blocks until the user has finished with the client's screens.
            AppSDK2.ResponseData responseData = check(appSDK.process(rpData,
                    Base64.encodeToString(message.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP)));

            // The reply is URL-safe Base64 of JSON whose protocolMessage is itself a JSON array in
            // a string. For example "[{...}]" yields "{...}"; an empty array makes
            // getJSONObject(0) throw, and the Observable errors.
            JSONObject response = new JSONObject(new String(Base64.decode(responseData.message, Base64.URL_SAFE), StandardCharsets.UTF_8));
            return new JSONArray(response.getString("protocolMessage")).getJSONObject(0).toString();
        }).subscribeOn(Schedulers.io());
    }

    /**
     * The App SDK's name of the UAF version the requests name, e.g. "uaf_1.0".
     */
    @NonNull
    private static String protocol(@NonNull JSONArray requests) throws JSONException {
        // Only the first request's header is read. For example, upv {"major":1,"minor":1} gives
        // "uaf_1.1"; a missing field throws JSONException.
        JSONObject upv = requests.getJSONObject(0).getJSONObject("header").getJSONObject("upv");
        return "uaf_" + upv.getInt("major") + "." + upv.getInt("minor");
    }

    /**
     * The response when the client succeeded; otherwise its status as a FidoResult.
     */
    @NonNull
    private static AppSDK2.ResponseData check(@NonNull AppSDK2.ResponseData responseData) throws FidoAuthenticationException {
        if (responseData.status == ResultType.SUCCESS) {
            return responseData;
        }
        // CANCELED and PROTOCOL_ERROR keep their own results, and every other non-success status
        // becomes FAILURE.
        FidoResult result = responseData.status == ResultType.CANCELED ? FidoResult.CANCELED
                : responseData.status == ResultType.PROTOCOL_ERROR ? FidoResult.PROTOCOL_ERROR
                : FidoResult.FAILURE;
        throw new FidoAuthenticationException(result, "FIDO UAF client status " + responseData.status);
    }

    @Override
    public boolean hasRegisteredCredentials() {
        // Opens the database for just this query; try-with-resources closes the cursor and then
        // the database, even if the query throws.
        try (Database database = mDatabaseOpener.openDatabase();
             Cursor cursor = database.query("SELECT COUNT(*) FROM MobileCredential")) {
            // Counts every row, revoked credentials included; a cursor with no row gives false.
            return cursor.moveToFirst() && cursor.getLong(0) > 0;
        }
    }
}
