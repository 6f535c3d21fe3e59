/*
 * Runs the clinical chat. It checks the service once on entry and keeps the conversation in memory
 * as role/content pairs. Each question goes to `DriaApi.consultar` together with the earlier user
 * and assistant turns. The answer is appended and, for a non-blank email, saved to
 * `ConsultationHistoryStore` as a chat record. A toggle picks the local or remote mode sent with
 * every question, and `loading` keeps one request in flight at a time.
 */
package com.braveza.dria.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.braveza.dria.data.ConsultationHistoryStore
import com.braveza.dria.data.DriaApi
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(email: String, historyStore: ConsultationHistoryStore) {
    // The conversation as (role, content): "user" and "assistant" go with each question as its
    // history; "error" entries are shown only.
    val messages = remember { mutableStateListOf<Pair<String, String>>() }
    var query by remember { mutableStateOf("") }
    // Starts in local mode. `DriaApi.mode` turns this flag into the mode string sent, which is
    // "local" when the flag is true.
    var modeLocal by remember { mutableStateOf(true) }
    var loading by remember { mutableStateOf(false) }
    // Null until the health check returns.
    var online by remember { mutableStateOf<Boolean?>(null) }
    val scope = rememberCoroutineScope()
    // Keyed on `Unit`, so the check runs once each time the screen enters composition. `online`
    // stays null, shown as "Comprobando servicio…", until the check returns.
    LaunchedEffect(Unit) { online = DriaApi.health() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Chat clínico") },
                actions = {
                    Text(
                        when (online) {
                            null -> "Comprobando servicio…"
                            true -> "Servicio disponible"
                            false -> "Servicio sin conexión"
                        },
                        modifier = Modifier.padding(end = 12.dp),
                        style = MaterialTheme.typography.labelMedium
                    )
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Only "user" turns get the primary container colour. Assistant and error turns share
            // the surface colour, and error text is shown without a prefix.
            messages.forEach { (role, content) ->
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    tonalElevation = 2.dp,
                    color = if (role == "user") MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface
                ) {
                    Text(
                        when (role) {
                            "user" -> "Usted: $content"
                            "assistant" -> "Dra.IA: $content"
                            else -> content
                        },
                        modifier = Modifier.padding(10.dp)
                    )
                }
            }
            OutlinedTextField(query, { query = it }, label = { Text("Su pregunta") }, modifier = Modifier.fillMaxWidth(), minLines = 2)
            // The history is taken before the new question is added, so a question never appears
            // in its own history, and error entries are left out. Example: after "¿Fiebre?" has
            // been answered, asking "¿Dosis?" sends [user ¿Fiebre?, assistant Respuesta 1…].
            Button(
                onClick = {
                    val q = query.trim()
                    val history = messages.filter { it.first != "error" }
                    messages.add("user" to q)
                    query = ""
                    loading = true
                    scope.launch {
                        try {
                            // `consultar` keeps only the last 8 history entries, so long chats
                            // send just their recent turns.
                            val r = DriaApi.consultar(q, DriaApi.mode(modeLocal), history)
                            messages.add("assistant" to r.answer)
                            // The store refuses a blank email by throwing. This guard keeps such a
                            // failure from turning an answer already shown into an error entry as
                            // well.
                            if (email.isNotBlank()) {
                                // The record is titled with the question, previewed with the
                                // answer, and its detail is the question and answer separated by a
                                // blank line.
                                historyStore.add(email, ConsultationHistoryStore.TYPE_CHAT, q, r.answer, "$q\n\n${r.answer}")
                            }
                        } catch (e: Exception) {
                            // Any failure becomes an "error" turn. That turn is displayed but
                            // filtered out of later history, and `finally` re-enables the send
                            // button either way.
                            messages.add("error" to "Error: ${e.message}")
                        } finally { loading = false }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !loading && query.isNotBlank()
            ) { Text(if (loading) "Consultando…" else "Enviar") }
            // Switching modes affects only later questions. Answers already in the list keep
            // whatever mode they were asked in.
            Button(
                onClick = { modeLocal = !modeLocal },
                modifier = Modifier.fillMaxWidth()
            ) { Text(if (modeLocal) "Modo: Local" else "Modo: Remoto") }
        }
    }
}
