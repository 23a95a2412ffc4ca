/*
 * Lists the ways a mobile credential can be deleted; DEFAULT is the only one.
 */
package com.mellarel.security.mobileaccess;

/**
 * How a mobile credential is deleted.
 */
public enum DeleteOption
{
    DEFAULT
}
