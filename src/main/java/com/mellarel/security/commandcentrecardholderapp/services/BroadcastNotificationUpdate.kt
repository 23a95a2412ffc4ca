/*
 * Holds a broadcast notification's title, body and UTC occurrence time, optionally built straight
 * from a JSON object.
 */
package com.mellarel.security.commandcentrecardholderapp.services

import java.text.ParseException
import java.util.Date

import org.json.JSONObject

data class BroadcastNotificationUpdate(val title: String, val body: String, val occurrenceTime: Date) {
    /**
     * Missing title or body become empty strings; an occurrenceTime not in UTC
     * yyyy-MM-dd'T'HH:mm:ss form throws ParseException.
     */
    @Throws(ParseException::class)
    constructor(json: JSONObject) : this(
        title = json.optString("title"),
        body = json.optString("body"),
        occurrenceTime = UtcOccurrenceTimeDateFormat.parse(json.optString("occurrenceTime"))
    )
}
