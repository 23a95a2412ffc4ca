/*
 * A checked exception whose message is the response text it was made from.
 */
package com.mellarel.security.mobileaccess;

import android.support.annotation.NonNull;

class ProtocolViolationException extends Exception {
    ProtocolViolationException(@NonNull String response) {
        super(response);
    }
}
