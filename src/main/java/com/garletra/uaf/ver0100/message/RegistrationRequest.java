/*
 * Holds a registration request: the constructor sets the inherited header's operation to Reg and
 * its app ID, and isValid requires, in this order, a valid policy, a challenge that decodes to 8
 * to 64 bytes, and a username of 1 to 128 UTF-16 characters.
 */
package com.garletra.uaf.ver0100.message;

import com.garletra.uaf.ver0100.types.OperationHeader;
import com.garletra.uaf.ver0100.types.Policy;
import com.google.gson.annotations.Expose;

public class RegistrationRequest extends UafRequest {
    @Expose
    public Policy policy;
    @Expose
    public String username;
    @Expose
    public String challenge;

    public RegistrationRequest(String aAppID) {
        super();

        header.setOp(OperationHeader.OperationType.Reg);
        header.appID = aAppID;
    }

    @Override
    public boolean isValid() {
        if (policy == null || !policy.isValid()) {
            return false;
        }

        if (!Validator.isValidServerChallenge(challenge)) {
            return false;
        }

        if (username == null || username.isEmpty() ||
                username.length() > 128) {
            return false;
        }

        return true;
    }
}
