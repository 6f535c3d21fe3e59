/*
 * Renders a scrollable clinical-record form and sends its contents to DriaApi.analizarExpediente,
 * then shows the reply below the form. Every field is a string held in remembered Compose state.
 * The submit click handler tidies those strings, joins the vital signs into one line and runs the
 * request in a coroutine. It then writes either the formatted reply or an error message into
 * result, which the last Surface displays. A successful reply is also saved through historyStore
 * when a patient email is given. listSection turns each reply list into a titled bullet block
 * placed after the orientation text.
 */
package com.braveza.dria.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.braveza.dria.data.ConsultationHistoryStore
import com.braveza.dria.data.DriaApi
import kotlinx.coroutines.launch

/**
 * The opt-in lets the screen call Material3 components that are flagged experimental, such as
 * TopAppBar.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExpedienteScreen(patientEmail: String = "", historyStore: ConsultationHistoryStore? = null) {
    // These exact strings, "medico" or "enfermeria", are sent as rol.
    var rol by remember { mutableStateOf("medico") }
    // Age is free text, so values like "6 m" or "0.5" are accepted; it is sent trimmed and is not
    // parsed here.
    var edad by remember { mutableStateOf("") }
    // An empty string means no sex is chosen; the chips below set it to "", "F" or "M".
    var sexo by remember { mutableStateOf("") }
    var alergias by remember { mutableStateOf("") }
    var cronicas by remember { mutableStateOf("") }
    var motivo by remember { mutableStateOf("") }
    // These six vital-sign fields are never sent one by one; the click handler merges the
    // non-blank ones into a single signosVitales string.
    var pa by remember { mutableStateOf("") }
    var fc by remember { mutableStateOf("") }
    var fr by remember { mutableStateOf("") }
    var temp by remember { mutableStateOf("") }
    var spo2 by remember { mutableStateOf("") }
    var peso by remember { mutableStateOf("") }
    var exploracion by remember { mutableStateOf("") }
    var medicamentos by remember { mutableStateOf("") }
    var textoLibre by remember { mutableStateOf("") }
    // Local mode is on by default; its value goes through DriaApi.mode on each submission.
    var modeLocal by remember { mutableStateOf(true) }
    // While true, this disables the submit button and swaps its label for a spinner; it is set
    // before the request and cleared once the request finishes, whether it succeeded or failed.
    var loading by remember { mutableStateOf(false) }
    // Null hides the result panel, and each new submission clears it first.
    var result by remember { mutableStateOf<String?>(null) }
    // The scope belongs to this composition, so Compose cancels it when the screen leaves the
    // composition.
    val scope = rememberCoroutineScope()

    // The Scaffold's inner padding is applied before the extra 16 dp, and the column scrolls
    // because the form is taller than most screens.
    Scaffold(
        topBar = { TopAppBar(title = { Text("Expediente") }) }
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
                text = "Complete el expediente. Apoyo orientativo para medico o enfermeria.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.secondary
            )
            Text("Quien consulta", style = MaterialTheme.typography.labelLarge)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(
                    selected = rol == "medico",
                    onClick = { rol = "medico" },
                    label = { Text("Médico") }
                )
                FilterChip(
                    selected = rol == "enfermeria",
                    onClick = { rol = "enfermeria" },
                    label = { Text("Enfermería") }
                )
            }
            // The edad field's label lists the accepted age formats.
            OutlinedTextField(
                value = edad,
                onValueChange = { edad = it },
                label = { Text("Edad (años o meses: 6 m, 0.5 ...; opcional)") },
                modifier = Modifier.fillMaxWidth()
            )
            Text("Sexo", style = MaterialTheme.typography.labelLarge)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each pair maps the stored value to the chip text, so the "-" chip stores the
                // empty string that means unspecified.
                listOf("" to "-", "F" to "F", "M" to "M").forEach { (v, label) ->
                    FilterChip(
                        selected = sexo == v,
                        onClick = { sexo = v },
                        label = { Text(label) }
                    )
                }
            }
            // Allergies are typed comma-separated; on submit, empty entries are dropped and the
            // rest are re-joined with ", ".
            OutlinedTextField(
                value = alergias,
                onValueChange = { alergias = it },
                label = { Text("Alergias (coma)") },
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = cronicas,
                onValueChange = { cronicas = it },
                label = { Text("Enfermedades cronicas (coma)") },
                modifier = Modifier.fillMaxWidth()
            )
            // The reason for visit is one of the three fields that can enable submission, and it
            // also supplies the saved history title.
            OutlinedTextField(
                value = motivo,
                onValueChange = { motivo = it },
                label = { Text("Motivo de consulta") },
                minLines = 3,
                modifier = Modifier.fillMaxWidth()
            )
            Text("Signos vitales", style = MaterialTheme.typography.titleSmall)
            // weight(1f) gives each of the three fields an equal share of the row width.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = pa,
                    onValueChange = { pa = it },
                    label = { Text("PA (eg 120/80)") },
                    modifier = Modifier.weight(1f)
                )
                OutlinedTextField(
                    value = fc,
                    onValueChange = { fc = it },
                    label = { Text("FC") },
                    modifier = Modifier.weight(1f)
                )
                OutlinedTextField(
                    value = fr,
                    onValueChange = { fr = it },
                    label = { Text("FR") },
                    modifier = Modifier.weight(1f)
                )
            }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = temp,
                    onValueChange = { temp = it },
                    label = { Text("Temp") },
                    modifier = Modifier.weight(1f)
                )
                OutlinedTextField(
                    value = spo2,
                    onValueChange = { spo2 = it },
                    label = { Text("SpO2") },
                    modifier = Modifier.weight(1f)
                )
                OutlinedTextField(
                    value = peso,
                    onValueChange = { peso = it },
                    label = { Text("Peso") },
                    modifier = Modifier.weight(1f)
                )
            }
            OutlinedTextField(
                value = exploracion,
                onValueChange = { exploracion = it },
                label = { Text("Exploracion fisica") },
                minLines = 3,
                modifier = Modifier.fillMaxWidth()
            )
            // Medications are entered one per line, since submission splits on newlines and drops
            // blank lines.
            OutlinedTextField(
                value = medicamentos,
                onValueChange = { medicamentos = it },
                label = { Text("Medicamentos actuales") },
                minLines = 2,
                modifier = Modifier.fillMaxWidth()
            )
            // Free text also counts toward enabling the button, so a record made only of lab
            // results can be sent.
            OutlinedTextField(
                value = textoLibre,
                onValueChange = { textoLibre = it },
                label = { Text("Texto libre / laboratorios / resultados (indicaciones, urgencia, etc.)") },
                minLines = 4,
                modifier = Modifier.fillMaxWidth()
            )
            // Submission needs no request in flight and a non-blank motivo, exploracion or
            // textoLibre. For example, a form with only PA "120/80" filled keeps the button
            // disabled. The value is recomputed on every recomposition.
            val canSubmit = !loading && (
                motivo.isNotBlank() || exploracion.isNotBlank() || textoLibre.isNotBlank()
            )
            // The click sets loading and clears result before launching, so the button disables
            // and the old reply disappears at once. The vital signs are built by labelling each
            // non-blank one and joining them with ", ". For example, PA "120/80", FC "" and Temp
            // "37" give "PA 120/80, Temp 37".
            Button(
                onClick = {
                    loading = true
                    result = null
                    val partes = listOf(
                        pa.takeIf { it.isNotBlank() }?.let { "PA $it" },
                        fc.takeIf { it.isNotBlank() }?.let { "FC $it" },
                        fr.takeIf { it.isNotBlank() }?.let { "FR $it" },
                        temp.takeIf { it.isNotBlank() }?.let { "Temp $it" },
                        spo2.takeIf { it.isNotBlank() }?.let { "SpO2 $it" },
                        peso.takeIf { it.isNotBlank() }?.let { "Peso $it" }
                    )
                    val sv = partes.filterNotNull().joinToString(", ")
                    scope.launch {
                        // Catching here folds a thrown exception into a failed Result, so the fold
                        // below handles both paths and loading is always reset.
                        val res = try {
                            // The list fields are normalized before sending. For example, alergias
                            // "penicilina, , sulfas " becomes "penicilina, sulfas", and all-blank
                            // input becomes an empty string.
                            Result.success(DriaApi.analizarExpediente(
                                rol = rol,
                                edad = edad.trim(),
                                sexo = sexo,
                                alergias = alergias.split(",").map { it.trim() }.filter { it.isNotEmpty() }.joinToString(", "),
                                cronicas = cronicas.split(",").map { it.trim() }.filter { it.isNotEmpty() }.joinToString(", "),
                                motivo = motivo.trim(),
                                signosVitales = sv.trim(),
                                exploracion = exploracion.trim(),
                                medicamentos = medicamentos.split("\n").map { it.trim() }.filter { it.isNotEmpty() }.joinToString("\n"),
                                textoLibre = textoLibre.trim(),
                                mode = DriaApi.mode(modeLocal)
                            ))
                        } catch (e: Exception) {
                            // Any exception from the call becomes a failure whose message is shown
                            // to the user.
                            Result.failure(e)
                        }
                        // loading is reset before the text is built, so the button is enabled
                        // again on both paths.
                        loading = false
                        // On success, the text is the orientation followed by the Alertas,
                        // Acciones and Diagnósticos blocks, and an empty list adds nothing. On
                        // failure, it is the exception message, or the fixed no-connection text
                        // when the message is null.
                        val text = res.fold(
                            onSuccess = {
                                it.orientacion + listSection("Alertas", it.alertas) +
                                    listSection("Acciones", it.acciones) + listSection("Diagnósticos", it.diagnosticos)
                            },
                            onFailure = { it.message ?: "Sin conexion con el servicio." }
                        )
                        // Setting result makes the panel at the bottom appear with this text.
                        result = text
                        // History is saved only for a successful reply with a non-blank email, and
                        // a null store skips the save. The full text goes into both preview and
                        // detail.
                        if (res.isSuccess && patientEmail.isNotBlank()) {
                            historyStore?.add(
                                email = patientEmail,
                                type = ConsultationHistoryStore.TYPE_EXP,
                                title = buildString {
                                    // The title keeps the first 80 characters of the trimmed
                                    // motivo, or the fixed text when it is blank. A 200-character
                                    // motivo gives those 80 characters plus " · Respuesta IA".
                                    // This runs after the request returns, so it uses motivo as it
                                    // is at that moment.
                                    append(motivo.trim().take(80).ifBlank { "Auxilio en expediente" })
                                    // The suffix is always appended, whether the title came from
                                    // motivo or from the fixed text.
                                    append(" · Respuesta IA")
                                },
                                preview = text,
                                detail = text
                            )
                        }
                    }
                },
                enabled = canSubmit,
                modifier = Modifier.fillMaxWidth()
            ) {
                // The spinner and label sit side by side inside the button's row content while the
                // request is running.
                if (loading) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                    Text(" Enviando...")
                } else {
                    Text("Pedir auxilio al modelo")
                }
            }
            // This toggles between local and remote mode; the choice applies to requests sent
            // after the flip.
            Button(
                onClick = { modeLocal = !modeLocal },
                modifier = Modifier.fillMaxWidth()
            ) {
                // The button label shows the mode the next submission will use.
                Text(if (modeLocal) "Modo: Local" else "Modo: Remoto")
            }
            // The panel exists only while result is non-null and holds either the reply text or
            // the error text.
            result?.let { text ->
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.surface,
                    tonalElevation = 2.dp
                ) {
                    Text(
                        text = text,
                        modifier = Modifier.padding(12.dp),
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
        }
    }
}

/** A titled list of a reply's items, or nothing when the list is empty. */
internal fun listSection(title: String, items: List<String>): String =
    if (items.isEmpty()) "" else items.joinToString("\n", prefix = "\n\n$title:\n") { "• $it" }
