/*
 * Tags an access request as plain access, a challenge or a check-in.
 */
package com.mellarel.security.mobileaccess;

/**
 * What an access request at a reader was for.
 */
public enum AccessMode
{
    ACCESS,
    CHALLENGE,
    CHECK_IN
}
