/*
 * The kinds of reader action, from alarm arming and modes to outputs, access requests and
 * enumeration.
 */
package com.mellarel.security.mobileaccess;

public enum ReaderActionType
{
    ARM,
    DISARM,
    SCHEDULE,
    MODE1,
    MODE2,
    ARM_MODE1,
    ARM_MODE2,
    DISARM_MODE1,
    DISARM_MODE2,
    OUTPUT,
    REQUEST_ACCESS,
    ENUMERATE
}
