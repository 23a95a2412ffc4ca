/*
 * Holds a deregistration request that names authenticators by AAID and key ID, and decides whether
 * it may be processed. The constructor sets the inherited header and starts with an empty list, so
 * isValid returns false until a caller adds at least one entry. Each entry is then checked in
 * turn, and the first bad one ends the check.
 */
package com.garletra.uaf.ver0100.message;

import com.garletra.uaf.ver0100.types.DeregisterAuthenticator;
import com.garletra.uaf.ver0100.types.OperationHeader;
import com.google.gson.annotations.Expose;
import com.dorrotro.android.client.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class DeregistrationRequest extends UafRequest{
    private static final String logTag = "DeregistrationRequest";
    @Expose
    public  List<DeregisterAuthenticator> authenticators;

    public DeregistrationRequest(String aAppID){
        super();

        header.op=OperationHeader.OperationType.Dereg;
        header.appID=aAppID;
        authenticators=new ArrayList<DeregisterAuthenticator>();
    }

    @Override
    public boolean isValid() {
        if (authenticators == null || authenticators.size() == 0) {
            Logger.e(logTag, "No authenticators list provided");
            return false;
        }

        for (DeregisterAuthenticator authenticator : authenticators) {
            if (authenticator.aaid == null || authenticator.keyID == null) {
                Logger.e(logTag, "Either AAID or KeyID is null");
                return false;
            }

            // An empty AAID is allowed only with an empty key ID; an empty AAID paired with a
            // non-empty key ID is rejected.
            if (authenticator.aaid.isEmpty()) {
                if (!authenticator.keyID.isEmpty()) {
                    Logger.e(logTag, "AAID is empty but KeyID is not");
                    return false;
                }
            }
            else {
                if (!Validator.isValidAAID(authenticator.aaid)) {
                    Logger.e(logTag, "AAID format is invalid");
                    return false;
                }

                // An empty key ID passes; otherwise it must decode to 32 to 2048 bytes, e.g. 43
                // base64url characters give 32 bytes.
                if (!authenticator.keyID.isEmpty() && !Validator.isValidBase64Format(authenticator.keyID, 32, 2048)) {
                    Logger.e(logTag, "KeyID format is invalid");
                    return false;
                }
            }
        }

        return true;
    }
}
