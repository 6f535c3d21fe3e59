/*
 * Decides at start-up which UI to show from the stored patient profile. While the profile is still
 * loading, nothing is drawn. An unregistered profile shows a registration form, and a registered
 * one shows a bar of four screens. The form and the top bar's "Cambiar paciente" button never
 * switch screens themselves: they only save or clear preferences, and the profile that
 * `profileFlow` then emits picks the branch. One `PatientPreferences` and one
 * `ConsultationHistoryStore`, built from the application context, are shared by every screen,
 * which reach them through the patient's email.
 */
package com.braveza.dria

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.braveza.dria.data.ConsultationHistoryStore
import com.braveza.dria.data.PatientPreferences
import com.braveza.dria.data.PatientProfile
import kotlinx.coroutines.launch

/** The app's start: registers the patient, then joins the four screens under a bottom bar. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both stores are built once in `onCreate` and handed down, so every screen reads and
        // writes the same instances.
        val prefs = PatientPreferences(applicationContext)
        val historyStore = ConsultationHistoryStore(applicationContext)
        setContent {
            MaterialTheme {
                // Null until the stored profile is read, so the form does not flash at start.
                val profile: PatientProfile? by prefs.profileFlow.collectAsState(null)
                // The `isRegistered` check is the only switch between the form and the app. Saving
                // or clearing the profile re-runs it when the flow emits.
                profile?.let { if (it.isRegistered) AppNavigation(it, prefs, historyStore) else RegisterForm(prefs) }
            }
        }
    }
}

@Composable
private fun RegisterForm(prefs: PatientPreferences) {
    // Form fields and the error text use `remember` only, so they last across recompositions but
    // are not saved state.
    var email by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Registro del paciente", style = MaterialTheme.typography.titleLarge)
        OutlinedTextField(email, { email = it }, label = { Text("Email") }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(name, { name = it }, label = { Text("Nombre") }, modifier = Modifier.fillMaxWidth())
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Button(
            onClick = {
                if (!PatientPreferences.isValidEmail(email)) error = "Email no válido"
                else scope.launch { prefs.save(email, name) }
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text("Registrar") }
    }
}

/**
 * Each pair is a route and its bar label. The routes must match the `composable` routes below, and
 * "chat" must also stay the start destination and the `popUpTo` target.
 */
private val SCREENS = listOf("chat" to "Chat", "expediente" to "Expediente", "laboratorio" to "Laboratorio", "historial" to "Historial")

@Composable
private fun AppNavigation(profile: PatientProfile, prefs: PatientPreferences, historyStore: ConsultationHistoryStore) {
    val nav = rememberNavController()
    // The current route, read as state, marks which bar item is selected and updates after each
    // navigation.
    val current = nav.currentBackStackEntryAsState().value?.destination?.route
    val scope = rememberCoroutineScope()
    Scaffold(
        topBar = {
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Paciente: ${profile.name} <${profile.email}>", Modifier.weight(1f))
                // Clearing the profile makes the flow emit an unregistered profile, so
                // `MainActivity` swaps this whole tree for `RegisterForm`.
                TextButton(onClick = { scope.launch { prefs.clear() } }) { Text("Cambiar paciente") }
            }
        },
        bottomBar = {
            NavigationBar {
                // Navigating pops back to "chat", so the back stack never holds more than chat
                // plus one screen. `launchSingleTop` stops a second copy of the screen already on
                // top.
                SCREENS.forEach { (route, label) ->
                    NavigationBarItem(
                        selected = current == route,
                        onClick = { nav.navigate(route) { popUpTo("chat"); launchSingleTop = true } },
                        icon = {},
                        label = { Text(label) }
                    )
                }
            }
        }
    ) { padding ->
        val chat = ChatScreenDestination(profile.email, historyStore)
        val expediente = ExpedienteScreenDestination(profile.email, historyStore)
        val laboratorio = LaboratorioScreenDestination(profile.email, historyStore)
        val historial = HistoryScreenDestination(profile.email, historyStore)
        // The four destinations are rebuilt with the patient's email and the shared store each
        // time this content recomposes. Each route then calls its destination's `invoke` with the
        // back stack entry.
        NavHost(nav, startDestination = "chat", modifier = Modifier.padding(padding)) {
            composable("chat") { with(chat) { invoke(it) } }
            composable("expediente") { with(expediente) { invoke(it) } }
            composable("laboratorio") { with(laboratorio) { invoke(it) } }
            composable("historial") { with(historial) { invoke(it) } }
        }
    }
}
