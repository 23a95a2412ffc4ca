/*
 * The two kinds of reader update a ReaderUpdateListener receives.
 */
package com.mellarel.security.mobileaccess;

public enum ReaderUpdateType
{
    ATTRIBUTES_CHANGED,
    READER_UNAVAILABLE
}
