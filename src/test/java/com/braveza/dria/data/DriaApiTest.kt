/*
 * Tests `DriaApi`'s HTTP handling against a `MockWebServer` that answers queued responses in
 * order, with its base URL passed through the "dria.api.base" system property. The tests cover
 * history trimming, error messages for non-2xx codes, the default values each reply falls back to,
 * how diagnoses are parsed, and the health check.
 */
package com.braveza.dria.data

import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Under Robolectric: android-all on a plain class path breaks android.os.Build for the other tests. */
@RunWith(RobolectricTestRunner::class)
class DriaApiTest {
    private val server = MockWebServer()

    @Before fun start() {
        server.start()
        // The trailing slash is trimmed so the API's "/…" paths join cleanly onto the base.
        System.setProperty("dria.api.base", server.url("").toString().trimEnd('/'))
    }

    @After fun stop() {
        server.shutdown()
        System.clearProperty("dria.api.base")
    }

    /**
     * Of 12 entries, m1 to m12, only the last 8 (m5 to m12) are sent, in their original order.
     */
    @Test fun sendsOnlyTheLast8HistoryEntries() = runBlocking {
        server.enqueue(MockResponse().setBody("""{"answer":"ok","mode":"local"}"""))
        val history = (1..12).map { "user" to "m$it" }
        assertEquals(DriaApi.ChatResult("ok", "local"), DriaApi.consultar("q", "local", history))
        val sent = JSONObject(server.takeRequest().body.readUtf8()).getJSONArray("history")
        assertEquals((5..12).map { "m$it" }, (0 until sent.length()).map { sent.getJSONObject(it).getString("content") })
    }

    /**
     * A non-2xx reply throws `IllegalStateException` with the code and the raw body, as in "Error
     * 502: pasarela caída".
     */
    @Test fun aNon2xxStatusFailsWithItsCode() {
        server.enqueue(MockResponse().setResponseCode(502).setBody("pasarela caída"))
        val e = assertThrows(IllegalStateException::class.java) {
            runBlocking { DriaApi.analizarLaboratorio("Glucosa 90", "40", "F", "", "local") }
        }
        assertEquals("Error 502: pasarela caída", e.message)
    }

    /**
     * One empty response is queued per call. Each result falls back to its own default texts and
     * empty lists but keeps the mode that was passed in.
     */
    @Test fun aBlankBodyGivesEachReplysDefaults() = runBlocking {
        repeat(3) { server.enqueue(MockResponse()) }
        assertEquals(DriaApi.ChatResult("No recibí respuesta. Intente de nuevo.", "remoto"), DriaApi.consultar("q", "remoto", emptyList()))
        assertEquals(
            DriaApi.LabResult("Sin orientación.", "Orientación según laboratorio.", emptyList(), "local"),
            DriaApi.analizarLaboratorio("t", "", "", "", "local")
        )
        assertEquals(
            DriaApi.ExpResult("Sin orientación.", emptyList(), emptyList(), emptyList(), "local"),
            DriaApi.analizarExpediente("medico", "", "", "", "", "m", "", "", "", "", "local")
        )
    }

    /**
     * A diagnosis can be an object with "diagnostico" or a plain string, and blank values are
     * dropped from both diagnoses and alerts. "analisis" fills `orientacion` when that key is
     * missing.
     */
    @Test fun readsDiagnosesAsObjectsOrStringsDroppingBlankOnes() = runBlocking {
        server.enqueue(MockResponse().setBody(
            """{"analisis":"Vigilar","alertas":["A1"," "],"diagnosticos":[{"diagnostico":"Angina"},"Reflujo","  ",""]}"""
        ))
        val r = DriaApi.analizarExpediente("medico", "", "", "", "", "m", "", "", "", "", "local")
        assertEquals(listOf("Angina", "Reflujo"), r.diagnosticos)
        assertEquals("Vigilar", r.orientacion)
        assertEquals(listOf("A1"), r.alertas)
    }

    /**
     * A 2xx reply gives true, 503 gives false, and once the server has shut down the failed
     * connection also gives false.
     */
    @Test fun healthIsFalseOnAnErrorOrWhenTheServerIsDown() = runBlocking {
        server.enqueue(MockResponse())
        server.enqueue(MockResponse().setResponseCode(503))
        assertTrue(DriaApi.health())
        assertFalse(DriaApi.health())
        server.shutdown()
        assertFalse(DriaApi.health())
    }
}
