/*
 * Checks that `PatientPreferences.save` normalises what it stores, and which emails `isValidEmail`
 * accepts.
 */
package com.braveza.dria.data

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PatientPreferencesTest {
    /**
     * `save` trims and lowercases the email and trims the name. Called without a name, it
     * overwrites the stored name with "".
     */
    @Test fun saveTrimsAndLowercasesTheEmailAndAlwaysRewritesTheName() = runBlocking {
        val prefs = PatientPreferences(ApplicationProvider.getApplicationContext())
        prefs.save("  Ana.Lopez@Example.COM ", " Ana López ")
        assertEquals(PatientProfile("ana.lopez@example.com", "Ana López"), prefs.getProfile())
        prefs.save("ana@example.com")
        assertEquals(PatientProfile("ana@example.com", ""), prefs.getProfile())
    }

    /**
     * Surrounding spaces, "+", "_", "-", subdomains and capitals are accepted. An empty local part
     * or domain label, a one-letter ending, a missing dot and inner spaces are rejected.
     */
    @Test fun isValidEmailFollowsItsPattern() {
        listOf("ana@example.com", " a.b+c_d-e@sub.example.org ", "X@Y.MX").forEach {
            assertTrue(it, PatientPreferences.isValidEmail(it))
        }
        listOf("", "ana", "ana@example", "ana@example.c", "ana lopez@example.com", "@example.com", "ana@exa mple.com").forEach {
            assertFalse(it, PatientPreferences.isValidEmail(it))
        }
    }
}
