package com.mellarel.security.mobileaccess;

import android.support.annotation.NonNull;

/**
 * The text of a user verification prompt.
 */
class TitleAndDescription {
    @NonNull private final String mTitle;
    @NonNull private final String mDescription;

    TitleAndDescription(@NonNull String title, @NonNull String description) {
        mTitle = title;
        mDescription = description;
    }
}
