/*
 * Checks CryptoManager's round trip: two encryptions of one plaintext must differ yet both decrypt
 * back. null must decrypt to null, and a ciphertext with its last byte altered must decrypt to
 * null.
 */
package com.calsavex

import android.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CryptoManagerTest {

    @Test
    fun eachValueGetsItsOwnIvAndATamperedOneDoesNotDecrypt() {
        val a = CryptoManager.encrypt("13800138000")
        val b = CryptoManager.encrypt("13800138000")
        assertNotEquals(a, b)
        assertEquals("13800138000", CryptoManager.decrypt(a))
        assertEquals("13800138000", CryptoManager.decrypt(b))
        assertNull(CryptoManager.decrypt(null))
        // The final decoded byte is raised by one, wrapping through toByte(), and then re-encoded
        // with the same flags.
        val bytes = Base64.decode(a, Base64.NO_WRAP).also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }
        assertNull(CryptoManager.decrypt(Base64.encodeToString(bytes, Base64.NO_WRAP)))
    }
}
