/*
 * Immutable value for one history entry, stored by ConsultationHistoryStore as JSON.
 */
package com.braveza.dria.data

data class ConsultationRecord(
    val id: String,
    val email: String,
    val type: String,
    val title: String,
    val preview: String,
    val detail: String,
    val createdAt: Long,
)
