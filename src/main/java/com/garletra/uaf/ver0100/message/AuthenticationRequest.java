/*
 * Holds a server authentication request and checks it before use. The constructor sets the
 * inherited header to the app ID and the Auth operation. isValid accepts the message only when its
 * policy is present and valid, its challenge decodes to 8 to 64 bytes, and every transaction
 * entry, if any, is well formed. The checks run in that order and stop at the first failure.
 */
package com.garletra.uaf.ver0100.message;

import com.garletra.uaf.ver0100.types.OperationHeader;
import com.garletra.uaf.ver0100.types.Policy;
import com.google.gson.annotations.Expose;
import com.dorrotro.android.client.asm.api.uaf.json.AuthenticateIn.Transaction;
import com.dorrotro.android.client.utils.Logger;

import java.util.List;

public class AuthenticationRequest extends UafRequest {
    private static final String logTag = "AuthenticationRequest";
    @Expose
    public Policy policy;
    @Expose
    public String challenge;
    @Expose
    public List<Transaction> transaction;

    public AuthenticationRequest(String aAppID) {
        super();

        header.appID = aAppID;
        header.op = OperationHeader.OperationType.Auth;
    }

    @Override
    public boolean isValid() {
        if (policy == null || !policy.isValid()) {
            return false;
        }

        if (!Validator.isValidServerChallenge(challenge)) {
            return false;
        }

        // A null or empty transaction list is accepted; only the entries that are present are
        // checked, and the loop breaks at the first bad one.
        if (transaction != null) {
            boolean valid = true;
            if (!transaction.isEmpty()) {
                for (Transaction transactionInfo : transaction) {
                    if (transactionInfo.content == null || transactionInfo.contentType == null) {
                        Logger.e(logTag, "Transaction content is missing.");
                        valid = false;
                        break;
                    }

                    // The type must equal one of these two strings exactly, so a differently cased
                    // value or one with parameters, such as "text/plain; charset=utf-8", fails.
                    if (!transactionInfo.contentType.equals("text/plain") &&
                            !transactionInfo.contentType.equals("image/png")) {
                        Logger.e(logTag, "Transaction content type is invalid.");
                        valid = false;
                        break;
                    }

                    // Decoded text may be at most 200 bytes; PNG content only needs at least one
                    // byte.
                    int maxDataSize = Integer.MAX_VALUE;
                    if (transactionInfo.contentType.equals("text/plain"))
                        maxDataSize = 200;

                    if (!Validator.isValidBase64Format(transactionInfo.content, 1, maxDataSize)) {
                        Logger.e(logTag, "Transaction content is invalid.");
                        valid = false;
                        break;
                    }

                    if (transactionInfo.contentType.equals("image/png") &&
                            transactionInfo.tcDisplayPNGCharacteristics == null) {
                        Logger.e(logTag, "Transaction PNG characteristics is missing.");
                        valid = false;
                        break;
                    }
                }
            }
            if (!valid)
                return false;
        }

        return true;
    }
}
