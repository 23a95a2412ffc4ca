/*
 * Holds a row and section pair whose constructor throws IllegalArgumentException for a row below
 * -1 or a negative section.
 */
package com.mellarel.security.commandcentrecardholderapp

data class IndexPath(
    val row: Int,
    val section: Int
) {

    init {
        if(row < -1) throw IllegalArgumentException("Row cannot be negative")
        if(section < 0) throw IllegalArgumentException("Section cannot be negative")
    }

}
