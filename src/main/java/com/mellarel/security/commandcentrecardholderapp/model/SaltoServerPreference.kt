/*
 * Pairs a server UUID with a credential ID string, compared by value as a data class.
 */
package com.mellarel.security.commandcentrecardholderapp.model

import java.util.UUID

data class SaltoServerPreference(val saltoServerId: UUID, val credentialId: String)
