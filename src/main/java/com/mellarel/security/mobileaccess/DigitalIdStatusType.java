/*
 * The two kinds of status a Digital ID can show, active or inactive.
 */
package com.mellarel.security.mobileaccess;

public enum DigitalIdStatusType
{
    ACTIVE,
    INACTIVE
}
