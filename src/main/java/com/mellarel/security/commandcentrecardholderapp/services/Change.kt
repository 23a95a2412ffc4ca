/*
 * Pairs an entity with its change kind; covariant T lets Change<Sub> pass as Change<Super>.
 */
package com.mellarel.security.commandcentrecardholderapp.services

data class Change<out T>(val entity: T, val changeType: ChangeType)
