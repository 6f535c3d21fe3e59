/*
 * Collects lab values, age, sex and symptoms in a Compose screen, sends them to
 * DriaApi.analizarLaboratorio, and shows the formatted answer below the form. Each field lives in
 * remembered state, and the Analyze button starts a coroutine that clears the old answer, waits
 * for the API, and writes the answer or an error into result. A second button flips between local
 * and commercial mode, which is passed through DriaApi.mode on the next request. When an email and
 * a store are supplied, each answer is also saved to ConsultationHistoryStore.
 */
package com.braveza.dria.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.braveza.dria.data.ConsultationHistoryStore
import com.braveza.dria.data.DriaApi
import kotlinx.coroutines.launch

/**
 * The opt-in is needed because Material3 marks TopAppBar as experimental.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LaboratorioScreen(
    patientEmail: String = "",
    historyStore: ConsultationHistoryStore? = null
) {
    // Age is kept and sent as raw text. Nothing here parses or checks it as a number.
    var edad by remember { mutableStateOf("") }
    // The empty initial value matches the "N/D" chip, so that chip starts selected.
    var sexo by remember { mutableStateOf("") }
    var sintomas by remember { mutableStateOf("") }
    var texto by remember { mutableStateOf("") }
    // Starts in local mode. The flag is read only when a request is built.
    var modeLocal by remember { mutableStateOf(true) }
    // While true, the Analyze button is disabled and shows "Analizando…". The finally block resets
    // it whether the call succeeds or fails.
    var loading by remember { mutableStateOf(false) }
    // Null hides the answer panel. It is cleared at the start of each request so a stale answer
    // does not stay on screen.
    var result by remember { mutableStateOf<String?>(null) }
    // The scope is tied to this composition, so a running request is cancelled when the screen
    // leaves composition.
    val scope = rememberCoroutineScope()

    Scaffold(
        topBar = { TopAppBar(title = { Text("Laboratorio") }) }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(
                "Pegue valores de laboratorio. Dra.IA orienta; no sustituye a su médico.",
                color = MaterialTheme.colorScheme.secondary,
                style = MaterialTheme.typography.bodyMedium
            )
            // No keyboard type or filter is set, so any characters are accepted.
            OutlinedTextField(edad, { edad = it }, label = { Text("Edad paciente") }, modifier = Modifier.fillMaxWidth())
            Text("Sexo", style = MaterialTheme.typography.labelLarge)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Each pair maps the stored value to its chip label. The three stored values
                // differ, so exactly one chip is selected at a time.
                listOf("" to "N/D", "F" to "F", "M" to "M").forEach { (v, label) ->
                    FilterChip(
                        selected = sexo == v,
                        onClick = { sexo = v },
                        label = { Text(label) }
                    )
                }
            }
            OutlinedTextField(sintomas, { sintomas = it }, label = { Text("Síntomas recientes") }, modifier = Modifier.fillMaxWidth(), minLines = 2)
            // The Analyze button stays disabled until this field has non-blank text.
            OutlinedTextField(
                texto,
                { texto = it },
                label = { Text("Valores de análisis") },
                placeholder = { Text("Ej.: Glucosa 110 mg/dL, Hemoglobina 13.5 g/dL…") },
                modifier = Modifier.fillMaxWidth(),
                minLines = 6
            )
            Button(
                onClick = {
                    loading = true
                    result = null
                    scope.launch {
                        try {
                            // Every line is kept even when a field is blank, for example "Edad
                            // paciente: " with nothing after it. The saved record always has the
                            // same labelled layout.
                            val context = listOf(
                                "Valores de laboratorio/análisis:",
                                texto,
                                "Edad paciente: $edad",
                                "Sexo: $sexo",
                                "Síntomas recientes: $sintomas"
                            ).joinToString("\n")
                            // The lab text goes to the API on its own. The combined context string
                            // above is used only for the history detail.
                            val r = DriaApi.analizarLaboratorio(texto, edad, sexo, sintomas, DriaApi.mode(modeLocal))
                            // For example, orientacion "A" and nota "B" give "A\n\nB", and
                            // listSection's output for acciones is appended with no extra
                            // separator.
                            val text = r.orientacion + "\n\n" + r.nota + listSection("Acciones", r.acciones)
                            result = text
                            // History is written only when a patient email is present and a store
                            // was passed. If add throws, the catch replaces the answer just shown
                            // with the error text.
                            if (patientEmail.isNotBlank()) {
                                // The full lab text is used as the title, with no truncation here.
                                historyStore?.add(
                                    email = patientEmail,
                                    type = ConsultationHistoryStore.TYPE_LAB,
                                    title = texto,
                                    preview = text,
                                    detail = context + "\n\n" + text
                                )
                            }
                        } catch (e: Exception) {
                            // If the exception has no message, the template renders it as "Error:
                            // null".
                            result = "Error: ${e.message}"
                        } finally { loading = false }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !loading && texto.isNotBlank()
            ) { Text(if (loading) "Analizando…" else "Analizar valores") }
            // The mode is read when a request is built, so toggling affects only later requests.
            Button(
                onClick = { modeLocal = !modeLocal },
                modifier = Modifier.fillMaxWidth()
            ) { Text(if (modeLocal) "Usar IA comercial" else "Usar IA local") }
            // Both successful answers and error text appear in this same panel.
            result?.let {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    tonalElevation = 2.dp,
                    color = MaterialTheme.colorScheme.surface
                ) {
                    Text(
                        it,
                        modifier = Modifier.padding(10.dp),
                        color = MaterialTheme.colorScheme.onSurface
                    )
                }
            }
        }
    }
}
