/*
 * Holds three flags for a feature: capable, enabled and permitted. The shared empty value has all
 * three false.
 */
package com.mellarel.security.commandcentrecardholderapp.ui

data class FeatureStatus(
    val isCapable: Boolean,
    val isEnabled: Boolean,
    val isPermitted: Boolean
)

{
    companion object {
        val empty = FeatureStatus(
            isCapable = false,
            isEnabled = false,
            isPermitted = false
        )
    }
}
