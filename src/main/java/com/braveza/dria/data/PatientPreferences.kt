/*
 * Stores one patient's email and name in a preferences DataStore and exposes them as a flow and as
 * one-shot reads. Missing keys read as empty strings, so an empty store yields an unregistered
 * profile. save rewrites both keys in one edit, and clear removes every key; neither runs
 * isValidEmail.
 */
package com.braveza.dria.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Top-level delegate, so every PatientPreferences instance shares one DataStore for this file.
 */
internal val Context.patientDataStore: DataStore<Preferences> by preferencesDataStore(name = "patient_profile")

/**
 * Persists the patient's identity (email + display name).
 *
 * Single-profile assumption: each installation represents one patient.
 *
 * Emails are trimmed and normalized to lowercase before they are written.
 */
class PatientPreferences(private val context: Context) {

    private val emailKey = stringPreferencesKey("patient_email")
    private val nameKey  = stringPreferencesKey("patient_name")

    val profileFlow: Flow<PatientProfile> =
        context.patientDataStore.data.map { prefs ->
            PatientProfile(
                email = prefs[emailKey] ?: "",
                name  = prefs[nameKey] ?: "",
            )
        }

    // Suspends until the store emits, then returns that snapshot.
    suspend fun getProfile(): PatientProfile = profileFlow.first()

    suspend fun save(email: String, name: String = "") {
        context.patientDataStore.edit { prefs ->
            prefs[emailKey] = email.trim().lowercase()
            // Omitting name stores an empty string, erasing any earlier name.
            prefs[nameKey]  = name.trim()
        }
    }

    suspend fun clear() {
        context.patientDataStore.edit { it.clear() }
    }

    companion object {
        private val EMAIL_REGEX = Regex("^[A-Za-z0-9+_.-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$")

        fun isValidEmail(email: String) = EMAIL_REGEX.matches(email.trim())
    }
}
