package com.mellarel.security.commandcentrecardholderapp

import kotlin.jvm.JvmStatic

/**
 * Compares versions defined using the standard "major.minor.build.revision" convention
 */
class Version(
    val major: Int = 0,
    val minor: Int = 0,
    val build: Int = 0,
    val revision: Int = 0
) : Comparable<Version> {
    override fun compareTo(other: Version): Int {
        // Simple cascade on major->minor->build->revision
        val majorCompare = major.compareTo(other.major)
        if (majorCompare != 0) {
            return majorCompare
        }

        val minorCompare = minor.compareTo(other.minor)
        if (minorCompare != 0) {
            return minorCompare
        }

        val buildCompare = build.compareTo(other.build)
        if (buildCompare != 0) {
            return buildCompare
        }

        // We must return 0 when all components are equal
        return revision.compareTo(other.revision)
    }

    override fun equals(other: Any?): Boolean {
        if (other !is Version) {
            return false
        }

        return (major == other.major
                && minor == other.minor
                && build == other.build
                && revision == other.revision)
    }

    override fun hashCode(): Int {
        val m = 31
        var hash = major
        hash = m * hash + minor
        hash = m * hash + build
        hash = m * hash + revision
        return hash
    }

    override fun toString(): String {
        return "$major.$minor.$build.$revision"
    }

    companion object {
        /**
         * Parse a [Version] from a string in the format of x.x.x.x.
         *
         * Implementation will parse in the best way from a given version string.
         * Major is the only required version component, eg, 1 -> Major=1, Minor=0, Build=0, Revision=0
         *
         * Major > Minor > Build
         * i.e. 1234.15242.142334.1231242 -> Major=1234, Minor=15242, Build=142334, Revision=1231242
         *
         * Anything after the first segment that can not be parsed to a number will be replaced with 0
         * i.e. 1.dog.2 -> Major=1, Minor=0, Build=2, Revision=0
         *
         * Unlimited number of segments can be declared, where the values after the fourth
         * will be discarded instead of added to the revision.
         * i.e. 1.2.3.4.5.6 is the same as 1.2.3.4
         *
         * @param string the version string to parse
         * @return the parsed [Version] -- or null if the first segment is not a number
         */
        @JvmStatic
        fun parse(string: String): Version? {
            // split always yields at least one segment, so an empty string reaches toIntOrNull and
            // returns null.
            val segments = string.split('.').listIterator()

            return if (!segments.hasNext()) {
                null
            } else {
                // Only a non-numeric major yields null, e.g. "v1.2". "-1" parses, since
                // toIntOrNull accepts a sign.
                segments.next().toIntOrNull()?.let { major ->
                    val minor = if (segments.hasNext()) {
                        // A missing, empty or out-of-Int-range segment becomes 0, e.g. "1..3"
                        // gives 1.0.3.0.
                        segments.next().toIntOrNull() ?: 0
                    } else {
                        0
                    }
                    val build = if (segments.hasNext()) {
                        segments.next().toIntOrNull() ?: 0
                    } else {
                        0
                    }
                    // Segments after the fourth are never read.
                    val revision = if (segments.hasNext()) {
                        segments.next().toIntOrNull() ?: 0
                    } else {
                        0
                    }

                    Version(major, minor, build, revision)
                }
            }
        }
    }
}
