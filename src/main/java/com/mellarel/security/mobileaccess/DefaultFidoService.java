package com.mellarel.security.mobileaccess;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;

import org.json.JSONArray;

import rx.Observable;
import rx.functions.Func1;

/**
 * FidoService over the SDK database, which holds the registered credentials.
 */
class DefaultFidoService implements FidoService {
    @NonNull private final Context mContext;
    @NonNull private final ApplicationState mApplicationState;
    @NonNull private final DatabaseOpener mDatabaseOpener;
    /**
     * Build the text of the user verification prompt from the site name, for a registration and
     * for an authentication.
     */
    @NonNull private final Func1<String, TitleAndDescription> mRegisterPromptFactory;
    @NonNull private final Func1<String, TitleAndDescription> mAuthenticatePromptFactory;

    DefaultFidoService(@NonNull Context context,
                       @NonNull ApplicationState applicationState,
                       @NonNull DatabaseOpener databaseOpener,
                       @NonNull Func1<String, TitleAndDescription> registerPromptFactory,
                       @NonNull Func1<String, TitleAndDescription> authenticatePromptFactory) {
        mContext = context;
        mApplicationState = applicationState;
        mDatabaseOpener = databaseOpener;
        mRegisterPromptFactory = registerPromptFactory;
        mAuthenticatePromptFactory = authenticatePromptFactory;
    }

    /**
     * There is no FIDO UAF authenticator yet, so every authentication fails.
     */
    @NonNull
    @Override
    public Observable<String> authenticate(@NonNull JSONArray authenticateRequests, int facilityId, @NonNull String appName) {
        return Observable.error(new UnsupportedOperationException("FIDO UAF authentication is not implemented"));
    }

    @Override
    public boolean hasRegisteredCredentials() {
        try (Database database = mDatabaseOpener.openDatabase();
             Cursor cursor = database.query("SELECT COUNT(*) FROM MobileCredential")) {
            return cursor.moveToFirst() && cursor.getLong(0) > 0;
        }
    }
}
