/*
 * Holds a link's target URI, built directly or from a JSON object's "href" field, which throws
 * URISyntaxException if malformed.
 */
package com.mellarel.security.commandcentrecardholderapp.services

import org.json.JSONObject
import java.net.URI
import java.net.URISyntaxException

data class Link(val href: URI) {

    @Throws(URISyntaxException::class)
    constructor(json: JSONObject) : this(
            URI(json.optString("href"))
    )
}
