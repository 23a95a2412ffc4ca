/*
 * Enumerates the validation modes; a single constant is the only choice offered.
 */
package com.mellarel.security.mobileaccess;

/**
 * How the TLS certificates of the cloud are validated.
 */
public enum CloudTlsValidationMode
{
    GALLAGHER_CERTIFICATE_REQUIRED
}
