/*
 * Declares an empty class with no fields, constructor arguments or methods.
 */
package com.mellarel.security.commandcentrecardholderapp.ui

class AccessFragmentLogicalStateExternalSyntheticBackport0 {
}
