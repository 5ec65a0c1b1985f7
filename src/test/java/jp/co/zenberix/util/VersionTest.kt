package jp.co.zenberix.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class VersionTest {
    @Test
    fun comparesPartsAsNumbersWithMissingPartsZero() {
        assertTrue(Version("1.10.1") > Version("1.9"))
        assertTrue(Version("2.0.0") > Version("1.99.99"))
        assertEquals(0, Version("1.0").compareTo(Version("1.0.0")))
        assertEquals(Version("1.0"), Version("1.0.0"))
        assertEquals(1, hashSetOf(Version("1.0"), Version("1.0.0")).size)
    }

    @Test
    fun rejectsFormatsWithoutTwoNumericParts() {
        for (text in listOf("1", "", "1.", "1..2", "v1.0", "1.a")) {
            assertThrows(IllegalArgumentException::class.java) { Version(text) }
        }
    }
}
