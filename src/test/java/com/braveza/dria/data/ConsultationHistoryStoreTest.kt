/*
 * Checks `ConsultationHistoryStore` against the Robolectric app's files directory. The tests cover
 * email normalisation, refusal of blank emails, the 200-record cap with newest first, and a
 * corrupt file reading as empty.
 */
package com.braveza.dria.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConsultationHistoryStoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val store = ConsultationHistoryStore(context)

    /**
     * The email is trimmed and lowercased both when records are written and when they are listed,
     * and the stored record keeps the normalised form.
     */
    @Test fun emailsDifferingInCaseOrSpacingShareOneHistory() = runBlocking {
        store.add(" Ana@Example.com ", ConsultationHistoryStore.TYPE_CHAT, "t", "p", "d")
        assertEquals(listOf("ana@example.com"), store.listForEmail("ANA@EXAMPLE.COM").map { it.email })
    }

    /**
     * Listing a blank email returns empty, while adding one throws `IllegalArgumentException`.
     */
    @Test fun blankEmailListsNothingAndIsRefused() = runBlocking {
        assertTrue(store.listForEmail("  ").isEmpty())
        assertThrows(IllegalArgumentException::class.java) {
            runBlocking { store.add(" ", ConsultationHistoryStore.TYPE_LAB, "t", "p", "d") }
        }
        // Makes the `runBlocking` body return `Unit` instead of the caught exception, so JUnit
        // sees a void test method.
        Unit
    }

    /**
     * Adds r0 through r200, 201 records in all. Only 200 are kept: r200 comes first and r0 is
     * dropped.
     */
    @Test fun keepsTheNewest200WithTheNewOneFirst() = runBlocking {
        repeat(201) { store.add("ana@example.com", ConsultationHistoryStore.TYPE_EXP, "r$it", "p", "d") }
        val titles = store.listForEmail("ana@example.com").map { it.title }
        assertEquals(200, titles.size)
        assertEquals("r200", titles.first())
        assertEquals("r1", titles.last())
    }

    @Test fun aFileThatIsNotJsonReadsAsEmpty() = runBlocking {
        store.add("ana@example.com", ConsultationHistoryStore.TYPE_CHAT, "t", "p", "d")
        // Records live in "history/<normalised email>.json" under the files directory. Overwriting
        // that file with non-JSON makes the list read as empty, without an exception.
        File(context.filesDir, "history/ana@example.com.json").writeText("no es json")
        assertTrue(store.listForEmail("ana@example.com").isEmpty())
    }
}
