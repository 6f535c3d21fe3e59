/*
 * Wraps LaboratorioScreen as a navigation destination: the constructor keeps an email and a
 * ConsultationHistoryStore, and the invoke extension renders the screen with both.
 */
package com.braveza.dria

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.braveza.dria.data.ConsultationHistoryStore
import com.braveza.dria.ui.LaboratorioScreen

internal class LaboratorioScreenDestination(
    private val email: String,
    private val historyStore: ConsultationHistoryStore
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // The stored email goes to the screen's patientEmail parameter.
        LaboratorioScreen(patientEmail = email, historyStore = historyStore)
    }
}
