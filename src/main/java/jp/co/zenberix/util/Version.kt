/*
 * Parses dotted numeric version strings and orders them numerically part by part, treating missing
 * trailing parts as zero, so 1.2 equals 1.2.0.
 */
package jp.co.zenberix.util

class Version(val version: String) : Comparable<Version> {

    private var parts: List<String>

    init {
        // Requires at least two parts, so "1", "1." and "1.a" all throw.
        if (!"[0-9]+(\\.[0-9]+)+".toRegex().matches(version)) {
            throw IllegalArgumentException("Invalid version format")
        }
        parts = version.split("\\.".toRegex())
    }

    override fun compareTo(other: Version): Int {
        val maxLength = parts.size.coerceAtLeast(other.parts.size)

        for (i in 0 until maxLength) {
            // Parts compare as integers, so 1.10 is greater than 1.9. A part too large for Int
            // makes toInt throw NumberFormatException.
            val thisPart = if (i < parts.size) parts[i].toInt() else 0
            val thatPart = if (i < other.parts.size) other.parts[i].toInt() else 0
            if (thisPart < thatPart) return -1
            if (thisPart > thatPart) return 1
        }

        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null) return false
        // Compares runtime class names, so a subclass instance never equals a plain Version.
        if (this::class.java.name != other::class.java.name) return false
        return compareTo(other as Version) == 0
    }

    // Trailing zero parts are dropped, as compareTo counts missing parts as zero.
    override fun hashCode(): Int = parts.map { it.toInt() }.dropLastWhile { it == 0 }.hashCode()
}
