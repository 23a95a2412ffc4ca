/*
 * Maps the integer a reader reports to a decision, with a fallback so that every integer parses.
 */
package com.mellarel.security.mobileaccess;

import android.support.annotation.NonNull;

/**
 * The decision of a reader on an access request. Positive values grant access.
 */
public enum AccessDecision
{
    DENIED(0),
    GRANTED(1),
    GRANTED_WITH_COMPETENCIES(2),
    GRANTED_WITH_PASSBACK(3),
    WITH_DUAL_AUTH(4),
    WITH_ESCORT(5);

    private final int mValue;

    AccessDecision(int value)
    {
        mValue = value;
    }

    public int getValue()
    {
        return mValue;
    }

    /**
     * A value with no decision of its own gives GRANTED when positive and DENIED otherwise.
     */
    @NonNull
    public static AccessDecision parse(int value)
    {
        // Looks for an exact match first. For example, parse(3) gives GRANTED_WITH_PASSBACK,
        // parse(9) gives GRANTED and parse(-2) gives DENIED.
        for (AccessDecision decision : values())
        {
            if (decision.mValue == value)
                return decision;
        }
        return value > 0 ? GRANTED : DENIED;
    }
}
