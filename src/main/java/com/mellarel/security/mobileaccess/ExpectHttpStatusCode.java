/*
 * Used with Observable.lift to pass through only responses with one status code. The first
 * mismatch ends the stream with an error that carries both codes.
 */
package com.mellarel.security.mobileaccess;

import rx.Observable;
import rx.Subscriber;

/**
 * Passes on responses with the expected status code, and turns any other response into an
 * InvalidHttpStatusCodeException error.
 */
class ExpectHttpStatusCode<T extends JsonHttpResponse> implements Observable.Operator<T, T> {
    private final int mExpectedStatusCode;

    ExpectHttpStatusCode(int expectedStatusCode) {
        mExpectedStatusCode = expectedStatusCode;
    }

    @Override
    public Subscriber<? super T> call(Subscriber<? super T> subscriber) {
        // Passing the downstream subscriber to the constructor shares its subscription list, so
        // unsubscribing downstream also unsubscribes this one.
        return new Subscriber<T>(subscriber) {
            // Set after the mismatch error, so later items, errors and completion from upstream
            // are dropped and downstream gets only one terminal event.
            private boolean mDone;

            @Override
            public void onNext(T response) {
                if (mDone) {
                    return;
                }
                if (response.getStatusCode() == mExpectedStatusCode) {
                    subscriber.onNext(response);
                } else {
                    mDone = true;
                    subscriber.onError(new InvalidHttpStatusCodeException(mExpectedStatusCode, response.getStatusCode()));
                }
            }

            @Override
            public void onError(Throwable error) {
                if (!mDone) {
                    subscriber.onError(error);
                }
            }

            @Override
            public void onCompleted() {
                if (!mDone) {
                    subscriber.onCompleted();
                }
            }
        };
    }
}
