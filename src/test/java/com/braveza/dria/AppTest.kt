/*
 * Runs `MainActivity` end to end under Robolectric against a local `MockWebServer`, whose URL
 * reaches the app through the "dria.api.base" system property. The dispatcher records every
 * request path and JSON body. It answers each endpoint with text built from what was sent, so
 * tests can check both the outgoing fields and how the UI shows the reply. Tests seed or read
 * `PatientPreferences` and `ConsultationHistoryStore` directly, using the same application context
 * as the app. The helpers wait for text to appear, because UI updates arrive from coroutines and
 * network replies.
 */
package com.braveza.dria

import android.content.Context
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.braveza.dria.data.ConsultationHistoryStore
import com.braveza.dria.data.PatientPreferences
import java.util.Collections
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Each job from MainActivity, against a local server that answers DriaApi's calls. */
// A tall screen keeps each form whole in view.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class AppTest {
    /**
     * The empty rule fits here because `ActivityScenario` launches the activity, not the rule.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val prefs = PatientPreferences(context)
    private val store = ConsultationHistoryStore(context)
    private val server = MockWebServer()
    /**
     * The server thread appends while the test thread reads, hence the synchronized list.
     */
    private val requests: MutableList<Pair<String, JSONObject>> = Collections.synchronizedList(mutableListOf())
    /**
     * Must be set before launch, since the chat screen checks health only once on entry.
     */
    private var healthy = true

    @Before fun startServer() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Requests without a body, such as the health check, parse as an empty object.
                val body = JSONObject(request.body.readUtf8().ifBlank { "{}" })
                requests += request.path!! to body
                // "/health" returns early with no JSON. A chat answer is numbered by how many chat
                // requests have arrived, so the second question gets "Respuesta 2 a …". Any other
                // path is treated as the expediente call and echoes `motivo`, `rol` and `mode`.
                val reply = when (request.path) {
                    "/health" -> return MockResponse().setResponseCode(if (healthy) 200 else 503)
                    "/api/consultar" -> JSONObject().put("answer", "Respuesta ${requests.count { it.first == request.path }} a ${body.getString("query")}")
                    "/api/laboratorio/analizar" -> JSONObject().put("orientacion", "Orientación para ${body.getString("texto_laboratorio")}")
                        .put("nota", "Nota de ${body.getString("sexo")}").put("acciones", JSONArray().put("Repetir glucosa"))
                    else -> JSONObject().put("orientacion", "Orientación para ${body.getString("motivo")}")
                        .put("alertas", JSONArray().put("Alerta ${body.getString("rol")}")).put("acciones", JSONArray().put("Acción ECG"))
                        .put("diagnosticos", JSONArray().put(JSONObject().put("diagnostico", "Dx ${body.getString("mode")}")))
                }
                return MockResponse().setBody(reply.toString())
            }
        }
        server.start()
        // The trailing slash is removed because the app's paths begin with "/".
        System.setProperty("dria.api.base", server.url("").toString().trimEnd('/'))
    }

    @After fun stopServer() {
        server.shutdown()
        // Clearing the property keeps later test classes from reaching a server that is already
        // shut down.
        System.clearProperty("dria.api.base")
    }

    private fun launch(email: String?): ActivityScenario<MainActivity> {
        // The profile is settled before launch, so the activity's first read already decides
        // between the form and the navigation. The name is always "Ana".
        runBlocking { if (email == null) prefs.clear() else prefs.save(email, "Ana") }
        return ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Polls for up to 10 seconds for any node containing the text as a substring.
     */
    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Screen titles can share a bar label's text, so only the clickable node is chosen.
     */
    private fun go(screen: String) = rule.onNode(hasText(screen) and hasClickAction()).performClick()

    private fun type(label: String, text: String) = rule.onNodeWithText(label).performTextInput(text)

    private fun tap(text: String) = rule.onNodeWithText(text).performClick()

    private fun sent(path: String) = requests.filter { it.first == path }.map { it.second }

    /**
     * Typing appends to the email field, so "ana@" then "example.com " gives a valid, space-padded
     * email. The second launch shows that the saved profile survives a restart.
     */
    @Test fun registersPatientMovesBetweenScreensKeepsAndClearsProfile() {
        launch(null).use {
            waitFor("Registro del paciente")
            type("Email", "ana@")
            type("Nombre", "Ana")
            tap("Registrar")
            waitFor("Email no válido")
            assertFalse(runBlocking { prefs.getProfile() }.isRegistered)
            type("Email", "example.com ")
            tap("Registrar")
            waitFor("Paciente: Ana <ana@example.com>")
            go("Expediente"); waitFor("Pedir auxilio al modelo")
            go("Laboratorio"); waitFor("Analizar valores")
            go("Historial"); waitFor("Sin consultas guardadas")
            go("Chat"); waitFor("Chat clínico")
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("Paciente: Ana <ana@example.com>")
            tap("Cambiar paciente")
            waitFor("Registro del paciente")
            assertFalse(runBlocking { prefs.getProfile() }.isRegistered)
        }
    }

    /**
     * The second request must carry the first exchange as history. The store lists records newest
     * first.
     */
    @Test fun chatSendsEarlierMessagesAndSavesTheAnswer() {
        launch("ana@example.com").use {
            waitFor("Servicio disponible")
            type("Su pregunta", "¿Fiebre?")
            tap("Enviar")
            waitFor("Dra.IA: Respuesta 1 a ¿Fiebre?")
            type("Su pregunta", "¿Dosis?")
            tap("Enviar")
            waitFor("Dra.IA: Respuesta 2 a ¿Dosis?")
            val second = sent("/api/consultar")[1]
            assertEquals("local", second.getString("mode"))
            assertEquals(
                """[{"role":"user","content":"¿Fiebre?"},{"role":"assistant","content":"Respuesta 1 a ¿Fiebre?"}]""",
                second.getJSONArray("history").toString()
            )
            val records = runBlocking { store.listForEmail("ana@example.com") }
            assertEquals(listOf(ConsultationHistoryStore.TYPE_CHAT to "¿Dosis?", ConsultationHistoryStore.TYPE_CHAT to "¿Fiebre?"), records.map { it.type to it.title })
        }
    }

    @Test fun chatShowsTheServiceDown() {
        healthy = false
        launch("ana@example.com").use { waitFor("Servicio sin conexión") }
    }

    /**
     * The button starts disabled. Tapping "Modo: Local" switches to remote, which is why the
     * diagnosis echoes "remoto", and "Enfermería" is sent as `rol` "enfermeria".
     */
    @Test fun expedienteShowsEachPartOfTheReplyAndSavesIt() {
        launch("ana@example.com").use {
            go("Expediente")
            waitFor("Pedir auxilio al modelo")
            rule.onNodeWithText("Pedir auxilio al modelo").assertIsNotEnabled()
            tap("Enfermería")
            type("Motivo de consulta", "Dolor torácico")
            tap("Modo: Local")
            tap("Pedir auxilio al modelo")
            waitFor("Orientación para Dolor torácico")
            waitFor("Alertas:\n• Alerta enfermeria")
            waitFor("Acciones:\n• Acción ECG")
            waitFor("Diagnósticos:\n• Dx remoto")
            val record = runBlocking { store.listForEmail("ana@example.com") }.single()
            assertEquals(ConsultationHistoryStore.TYPE_EXP, record.type)
            assertEquals("Dolor torácico · Respuesta IA", record.title)
        }
    }

    /**
     * The age is left empty, so the saved detail has nothing after "Edad paciente: ".
     */
    @Test fun laboratorioShowsTheReplyAndSavesIt() {
        launch("ana@example.com").use {
            go("Laboratorio")
            type("Valores de análisis", "Glucosa 180 mg/dL")
            tap("M")
            tap("Analizar valores")
            waitFor("Orientación para Glucosa 180 mg/dL\n\nNota de M\n\nAcciones:\n• Repetir glucosa")
            val record = runBlocking { store.listForEmail("ana@example.com") }.single()
            assertEquals(ConsultationHistoryStore.TYPE_LAB, record.type)
            assertTrue(record.detail.startsWith("Valores de laboratorio/análisis:\nGlucosa 180 mg/dL\nEdad paciente: \nSexo: M"))
        }
    }

    @Test fun historyListsNewestFirstAndOpensTheDetail() {
        runBlocking {
            store.add("ana@example.com", ConsultationHistoryStore.TYPE_CHAT, "Pregunta vieja", "vista 1", "detalle viejo")
            // Keeps the two `createdAt` values apart, so newest-first order is certain.
            Thread.sleep(5)
            store.add("ana@example.com", ConsultationHistoryStore.TYPE_LAB, "Glucosa nueva", "vista 2", "detalle nuevo")
        }
        launch("ana@example.com").use {
            go("Historial")
            waitFor("Pregunta vieja")
            val top = { text: String -> rule.onNodeWithText(text).fetchSemanticsNode().positionInRoot.y }
            // A smaller y in the root means the node is drawn higher on the screen.
            assertTrue(top("Glucosa nueva") < top("Pregunta vieja"))
            tap("Pregunta vieja")
            waitFor("detalle viejo")
            // Going back shows the list again without reloading it.
            tap("Volver")
            waitFor("Glucosa nueva")
        }
    }
}
