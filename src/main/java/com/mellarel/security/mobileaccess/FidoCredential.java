/*
 * Gives the raw credential id bytes that the reader protocol works with.
 */
package com.mellarel.security.mobileaccess;

import android.support.annotation.NonNull;

/**
 * A credential as the reader protocol sees it: its raw id.
 */
interface FidoCredential {
    @NonNull
    byte[] getCredentialId();
}
