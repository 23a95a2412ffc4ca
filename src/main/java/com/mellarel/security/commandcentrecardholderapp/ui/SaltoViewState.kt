/*
 * Picks one of three ways the Access tab shows the Salto door view.
 */
package com.mellarel.security.commandcentrecardholderapp.ui

/**
 * How the Access tab shows the Salto door view.
 */
enum class SaltoViewState {
    HIDDEN_NO_KEYS,
    SHOWN,
    SHOWN_WITH_ERROR
}
