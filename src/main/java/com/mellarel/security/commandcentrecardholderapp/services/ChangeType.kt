/*
 * The kinds of change a Change records against its entity.
 */
package com.mellarel.security.commandcentrecardholderapp.services

enum class ChangeType {
    ADD, UPDATE, REMOVE
}
