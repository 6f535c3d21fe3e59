/*
 * Keeps a per-user history of consultation records as one JSON array file per normalized email
 * under the app's files directory. Both add and the read methods normalize the email, map it to a
 * file, and convert records to and from JSONObject on Dispatchers.IO. The stored array stays
 * newest-first and holds at most MAX_RECORDS entries.
 */
package com.braveza.dria.data

import android.content.Context
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Historial local de consultas por usuario (email), guardado en un fichero JSON por usuario.
 */
class ConsultationHistoryStore(private val context: Context) {

    companion object {
        const val TYPE_CHAT = "chat"
        const val TYPE_EXP = "expediente"
        const val TYPE_LAB = "laboratorio"
        private const val MAX_RECORDS = 200
    }

    suspend fun listForEmail(email: String): List<ConsultationRecord> = withContext(Dispatchers.IO) {
        val key = normalizeEmail(email)
        // A blank or whitespace-only email yields an empty list without touching the disk.
        if (key.isBlank()) return@withContext emptyList()
        val arr = readArray(key)
        // Entries that are not JSON objects are skipped, and the result is re-sorted by createdAt,
        // so its order does not depend on file order.
        buildList {
            for (i in 0 until arr.length()) {
                arr.optJSONObject(i)?.let { add(toRecord(it)) }
            }
        }.sortedByDescending { it.createdAt }
    }

    suspend fun add(
        email: String,
        type: String,
        title: String,
        preview: String,
        detail: String,
    ): ConsultationRecord = withContext(Dispatchers.IO) {
        val key = normalizeEmail(email)
        // Unlike the read path, a blank email here throws IllegalArgumentException instead of
        // returning quietly.
        require(key.isNotBlank()) { "Email requerido para historial" }
        // Text fields are cut to 120, 280 and 12,000 characters before storing, and the returned
        // record holds the cut values.
        val record = ConsultationRecord(
            id = UUID.randomUUID().toString(),
            email = key,
            type = type,
            title = title.take(120),
            preview = preview.take(280),
            detail = detail.take(12_000),
            createdAt = System.currentTimeMillis(),
        )
        val arr = readArray(key)
        // New record first, older entries after it, capped at MAX_RECORDS
        val next = JSONArray()
        next.put(toJson(record))
        for (i in 0 until arr.length()) {
            // With 200 stored entries, the new one plus the first 199 fill the array and the
            // oldest is dropped.
            if (next.length() >= MAX_RECORDS) break
            next.put(arr.opt(i))
        }
        writeArray(key, next)
        record
    }

    suspend fun get(email: String, id: String): ConsultationRecord? {
        return listForEmail(email).find { it.id == id }
    }

    private fun normalizeEmail(email: String): String = email.trim().lowercase()

    private fun fileFor(emailKey: String): File {
        val dir = File(context.filesDir, "history")
        if (!dir.exists()) dir.mkdirs()
        // Any character outside the allowed set becomes an underscore, so a space in "a b" gives
        // "a_b".
        val safe = emailKey.replace(Regex("[^a-z0-9@._+-]"), "_")
        return File(dir, "$safe.json")
    }

    private fun readArray(emailKey: String): JSONArray {
        val file = fileFor(emailKey)
        if (!file.exists()) return JSONArray()
        return try {
            JSONArray(file.readText())
        } catch (_: Exception) {
            // An unreadable file is moved aside, not dropped, so the next add cannot overwrite it.
            file.renameTo(File("${file.path}.${System.currentTimeMillis()}.bad"))
            JSONArray()
        }
    }

    private fun writeArray(emailKey: String, arr: JSONArray) {
        fileFor(emailKey).writeText(arr.toString())
    }

    private fun toJson(r: ConsultationRecord): JSONObject = JSONObject()
        .put("id", r.id)
        .put("email", r.email)
        .put("type", r.type)
        .put("title", r.title)
        .put("preview", r.preview)
        .put("detail", r.detail)
        .put("createdAt", r.createdAt)

    /**
     * Missing fields read back as empty strings and a missing createdAt as 0, which sorts such
     * records last.
     */
    private fun toRecord(o: JSONObject): ConsultationRecord = ConsultationRecord(
        id = o.optString("id"),
        email = o.optString("email"),
        type = o.optString("type"),
        title = o.optString("title"),
        preview = o.optString("preview"),
        detail = o.optString("detail"),
        createdAt = o.optLong("createdAt"),
    )
}
