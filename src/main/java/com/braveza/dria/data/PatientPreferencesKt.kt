@file:JvmName("PatientPreferencesKt")

package com.braveza.dria.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate shares one DataStore per process for this file name.
 */
internal val Context.patientDataStore: DataStore<Preferences> by preferencesDataStore(name = "patient_profile")
