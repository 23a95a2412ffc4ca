/*
 * Names the four phases of a banner showing and hiding.
 */
package com.mellarel.security.commandcentrecardholderapp.ui

enum class BannerState {
    CLOSED,
    OPENING,
    OPENED,
    CLOSING
}
