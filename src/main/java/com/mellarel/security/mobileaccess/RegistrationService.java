/*
 * Drives registration as a chain of blocking HTTP and FIDO calls run on the io scheduler. start
 * fetches the invitation, then either registers at once or asks the server to send an SMS code and
 * hands the listener a verifier. Each code given to the verifier is posted by checkCode, and an
 * accepted code resumes register in a new background task. Every failure in a background task is
 * turned by registrationError into one RegistrationError for the registration listener, while
 * failures of a code check go only to that code's own SmsVerificationResultListener.
 */
package com.mellarel.security.mobileaccess;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

import rx.Observable;
import rx.schedulers.Schedulers;

/**
 * Registers a credential from an invitation: fetches the invitation, has the code the server sends
 * by SMS checked when the invitation asks for one, answers the server's FIDO UAF registration
 * request with a new key, and stores the credential the server returns. The steps run off the main
 * thread; the listeners are called on it.
 */
class RegistrationService {
    @NonNull private final NetworkService mNetworkService;
    @NonNull private final MobileCredentialService mMobileCredentialService;
    @NonNull private final FidoService mFidoService;
    @Nullable private final String mSmsRetrieverHash;
    /**
     * Every listener call is posted through this handler, so listeners run on the main thread
     * whichever thread the work ends on.
     */
    @NonNull private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    RegistrationService(@NonNull NetworkService networkService, @NonNull MobileCredentialService mobileCredentialService,
                        @NonNull FidoService fidoService, @Nullable String smsRetrieverHash) {
        mNetworkService = networkService;
        mMobileCredentialService = mobileCredentialService;
        mFidoService = fidoService;
        mSmsRetrieverHash = smsRetrieverHash;
    }

    void start(@NonNull URI invitation, @NonNull RegistrationListener registrationListener) {
        inBackground(() -> {
            // An invitation with no JSON body reads as an empty object, so it has no sms part and
            // goes straight to register, which then fails on the missing register link.
            JSONObject json = call(mNetworkService.get(invitation), 200);
            JSONObject sms = json.optJSONObject("sms");
            if (sms == null) {
                register(json, registrationListener);
                return null;
            }
            // The server sends the code; the SMS ends with the hash when the app gave one, so that
            // the SMS Retriever hands it to the app
            JSONObject body = new JSONObject();
            if (mSmsRetrieverHash != null) {
                body.put("smsRetrieverHash", mSmsRetrieverHash);
            }
            // The send request must return 204, and its response body is not used.
            call(mNetworkService.post(URI.create(sms.getString("href")), body), 204);
            // The check endpoint is the SMS link with /verify appended, so a link ending in /sms
            // gives one ending in /sms/verify.
            URI verify = URI.create(sms.getString("href") + "/verify");
            // The verifier can be called again after a rejected code, because every call runs
            // checkCode with the same invitation.
            mMainHandler.post(() -> registrationListener.onSmsVerificationRequired((code, listener) ->
                    checkCode(verify, code, json, listener, registrationListener)));
            return null;
        }, registrationListener);
    }

    /**
     * Has the server check the code; once it is accepted, the registration goes on.
     */
    private void checkCode(@NonNull URI verify, int code, @NonNull JSONObject invitation,
                           @NonNull SmsVerificationResultListener listener, @NonNull RegistrationListener registrationListener) {
        // Building the body inside fromCallable turns a JSON failure into an error of the stream
        // instead of a throw from the verifier.
        Observable.fromCallable(() -> new JSONObject().put("code", code))
                .flatMap(body -> mNetworkService.post(verify, body))
                .subscribe(response -> {
                    switch (response.getStatusCode()) {
                        case 204:
                            mMainHandler.post(listener::onSmsVerificationSucceeded);
                            // The code listener hears of success before register starts. From here
                            // on, failures go to the registration listener and not to the code
                            // listener.
                            inBackground(() -> register(invitation, registrationListener), registrationListener);
                            return;
                        // Only 204 lets the registration go on. 400, 410 and 429 get their own
                        // errors, and any other status is reported as Unexpected, naming 204 as
                        // the expected status.
                        case 400:
                            smsError(listener, new SmsVerificationError.VerificationCodeIncorrect());
                            return;
                        case 410:
                            smsError(listener, new SmsVerificationError.InvitationExpired());
                            return;
                        case 429:
                            smsError(listener, new SmsVerificationError.TooManySmsMessagesSent());
                            return;
                        default:
                            smsError(listener, new SmsVerificationError.Unexpected(new InvalidHttpStatusCodeException(204, response.getStatusCode())));
                    }
                }, error -> smsError(listener, new SmsVerificationError.Unexpected(error)));
    }

    private void smsError(@NonNull SmsVerificationResultListener listener, @NonNull SmsVerificationError error) {
        mMainHandler.post(() -> listener.onSmsVerificationError(error));
    }

    /**
     * Answers the server's registration request with a new FIDO key, and stores the credential.
     */
    private Void register(@NonNull JSONObject invitation, @NonNull RegistrationListener registrationListener) throws Exception {
        // The same register link is read for the server's UAF requests, expecting 200, and is then
        // sent the response, expecting 201.
        URI register = URI.create(invitation.getJSONObject("register").getString("href"));
        JSONArray requests = call(mNetworkService.get(register), 200).getJSONArray("registrationRequests");
        // await blocks this io thread until FidoService emits its one response string.
        String response = await(mFidoService.register(requests, invitation.getInt("facilityId"), invitation.getString("facilityName")));
        // The response string is parsed back into JSON and sent as the only element of
        // registrationResponse.
        JSONObject body = new JSONObject().put("registrationResponse", new JSONArray().put(new JSONObject(response)));
        // The credential is added from the 201 body before the listener is told, so it already
        // exists when onRegistrationSucceeded runs.
        MobileCredential credential = mMobileCredentialService.addMobileCredential(call(mNetworkService.post(register, body), 201));
        mMainHandler.post(() -> registrationListener.onRegistrationSucceeded(credential));
        return null;
    }

    /**
     * The success value is ignored because the work posts its own result. Any Throwable the work
     * raises, JSON errors included, becomes exactly one onRegistrationError call.
     */
    private void inBackground(@NonNull Callable<Void> work, @NonNull RegistrationListener registrationListener) {
        Observable.fromCallable(work)
                .subscribeOn(Schedulers.io())
                .subscribe(done -> {
                }, error -> mMainHandler.post(() -> registrationListener.onRegistrationError(registrationError(error))));
    }

    /**
     * The JSON of a response with the expected status code.
     */
    @NonNull
    private static JSONObject call(@NonNull Observable<JsonHttpResponse> request, int expectedStatusCode) throws Exception {
        JsonHttpResponse response = await(request.lift(new ExpectHttpStatusCode<>(expectedStatusCode)));
        // A response without JSON reads as an empty object, so optional lookups on it return null
        // and required ones throw.
        return response.getJson() == null ? new JSONObject() : response.getJson();
    }

    /**
     * The single item, or the error as it was raised.
     */
    private static <T> T await(@NonNull Observable<T> observable) throws Exception {
        try {
            // single also fails when the stream ends without an item or emits more than one.
            return observable.toBlocking().single();
        } catch (RuntimeException e) {
            // The blocking observable wraps checked errors
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    @NonNull
    private static RegistrationError registrationError(@NonNull Throwable error) {
        // Only statuses 404, 410 and 429 get their own message. A 500, for example, falls through
        // to "The registration failed: " followed by the exception's message, and so does a FIDO
        // failure other than cancellation.
        if (error instanceof InvalidHttpStatusCodeException) {
            switch (((InvalidHttpStatusCodeException) error).getStatusCode()) {
                case 404:
                    return new RegistrationError("The invitation was not found", error);
                case 410:
                    return new RegistrationError("The invitation has expired", error);
                case 429:
                    return new RegistrationError("Too many SMS messages have been sent", error);
            }
        } else if (error instanceof IOException) {
            // Unknown host, refused connection, timeout, or a certificate not from the cloud's authority
            return new RegistrationError("The server could not be reached", error);
        } else if (error instanceof FidoAuthenticationException && ((FidoAuthenticationException) error).getResult() == FidoResult.CANCELED) {
            return new RegistrationError("The registration was cancelled", error);
        }
        return new RegistrationError("The registration failed: " + error.getMessage(), error);
    }
}
