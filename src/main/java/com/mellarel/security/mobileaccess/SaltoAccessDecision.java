/*
 * Ten lock decisions, whose ordinals run from 0 for ONE to 9 for TEN.
 */
package com.mellarel.security.mobileaccess;

/**
 * The decision of a Salto lock. ONE to SIX grant access, SEVEN and EIGHT deny it, NINE asks for
 * a second card and TEN for a PIN.
 */
public enum SaltoAccessDecision
{
    ONE,
    TWO,
    THREE,
    FOUR,
    FIVE,
    SIX,
    SEVEN,
    EIGHT,
    NINE,
    TEN
}
