/*
 * Wraps HistoryScreen as a navigation destination: the constructor keeps an email and a
 * ConsultationHistoryStore, and the invoke extension renders the screen with both.
 */
package com.braveza.dria

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.braveza.dria.data.ConsultationHistoryStore
import com.braveza.dria.ui.HistoryScreen

internal class HistoryScreenDestination(
    private val email: String,
    private val historyStore: ConsultationHistoryStore
) {
    /**
     * As an operator extension on AnimatedContentScope, this can only be invoked where such a
     * scope is the receiver.
     */
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        HistoryScreen(email = email, historyStore = historyStore)
    }
}
