/*
 * Is built from a non-null title and description for a prompt.
 */
package com.mellarel.security.mobileaccess;

import android.support.annotation.NonNull;

/**
 * The text of a user verification prompt.
 */
class TitleAndDescription {
    TitleAndDescription(@NonNull String title, @NonNull String description) {
    }
}
