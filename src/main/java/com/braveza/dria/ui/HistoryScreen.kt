/*
 * Shows the saved consultations of one patient, first as a list and then one at a time. The list
 * loads from `ConsultationHistoryStore` when the screen opens or the email changes. Tapping an
 * entry fetches that record again by id into `open`. A non-null `open` replaces the list with the
 * full detail and shows a "Volver" button that sets it back to null. List and detail share
 * `heading`, which labels the record type and formats its creation time.
 */
package com.braveza.dria.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.braveza.dria.data.ConsultationHistoryStore
import com.braveza.dria.data.ConsultationRecord
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Types missing from this map are shown under their raw type string.
 */
private val TYPE_LABELS = mapOf(
    ConsultationHistoryStore.TYPE_CHAT to "Chat",
    ConsultationHistoryStore.TYPE_EXP to "Expediente",
    ConsultationHistoryStore.TYPE_LAB to "Laboratorio",
)

/**
 * Built from the type label, a middle dot, and `createdAt` read as epoch milliseconds, formatted
 * day/month/year hour:minute in the device locale. A new formatter is made on each call.
 */
private fun heading(r: ConsultationRecord) =
    "${TYPE_LABELS[r.type] ?: r.type} · " + SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(Date(r.createdAt))

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HistoryScreen(email: String, historyStore: ConsultationHistoryStore) {
    // Null while the list loads.
    var records by remember { mutableStateOf<List<ConsultationRecord>?>(null) }
    // The record whose detail is open, or null for the list.
    var open by remember { mutableStateOf<ConsultationRecord?>(null) }
    val scope = rememberCoroutineScope()
    // Keyed on the email, so a change of patient reloads the list. Until it returns, `records` is
    // null and "Cargando…" shows.
    LaunchedEffect(email) { records = historyStore.listForEmail(email) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Historial") },
                navigationIcon = { if (open != null) TextButton(onClick = { open = null }) { Text("Volver") } }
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
            // Copying the delegated states into locals lets the `when` below smart-cast them to
            // non-null.
            val detail = open
            val list = records
            // An open detail takes priority, so the list is hidden, not discarded, and "Volver"
            // shows it again without reloading.
            when {
                detail != null -> {
                    Text(heading(detail), style = MaterialTheme.typography.labelLarge)
                    Text(detail.title, style = MaterialTheme.typography.titleMedium)
                    Text(detail.detail)
                }
                list == null -> Text("Cargando…")
                // An empty list and a list still loading are told apart only by null versus empty.
                list.isEmpty() -> Text("Sin consultas guardadas para este paciente.")
                else -> list.forEach { r ->
                    Surface(
                        onClick = { scope.launch { open = historyStore.get(email, r.id) } },
                        modifier = Modifier.fillMaxWidth(),
                        tonalElevation = 2.dp
                    ) {
                        // Tapping the surrounding `Surface` assigns whatever `get` returns for
                        // this id to `open`. A null result leaves the list showing.
                        Column(Modifier.padding(10.dp)) {
                            Text(heading(r), style = MaterialTheme.typography.labelLarge)
                            Text(r.title, style = MaterialTheme.typography.titleSmall)
                            // The preview is cut to three lines here. The full text is only in the
                            // detail.
                            Text(r.preview, maxLines = 3)
                        }
                    }
                }
            }
        }
    }
}
