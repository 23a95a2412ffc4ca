/*
 * The three outcomes a FidoAuthenticationException can report.
 */
package com.mellarel.security.mobileaccess;

/**
 * Why a FIDO operation did not succeed.
 */
public enum FidoResult
{
    FAILURE,
    CANCELED,
    PROTOCOL_ERROR
}
