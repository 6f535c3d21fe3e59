/*
 * Wraps the DRIA HTTP service in blocking OkHttp calls run on Dispatchers.IO, building JSON bodies
 * with org.json and mapping replies onto small result classes. Each analysis call builds a request
 * object, sends it through postJson and reads the reply with optString defaults, so missing keys
 * never throw. Non-2xx replies and unparsable bodies do throw, and callers must catch them. Only
 * health swallows failures. Every request reads the base address again, so changing the property
 * takes effect on the next call.
 */
package com.braveza.dria.data

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** Cliente de la API DRIA. Sin SDK: OkHttp + org.json. */
object DriaApi {
    /** Base address: the JVM system property dria.api.base, read on each call, or the service's. */
    private val BASE: String get() = System.getProperty("dria.api.base", "https://dria-api.example")
    /**
     * Media type for every POST body; postJson also sets the Content-Type and Accept headers
     * explicitly.
     */
    private val JSON = "application/json; charset=utf-8".toMediaType()
    /**
     * One client is shared by all calls. A stalled connect fails after 20 s, and a stalled read or
     * write fails after 90 s, as an exception from execute.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .writeTimeout(90, TimeUnit.SECONDS)
        .build()

    /** The mode string that each screen's local/remote switch gives. */
    fun mode(local: Boolean): String = if (local) "local" else "remoto"

    /**
     * The mode field holds the mode the server reports, or the requested mode when the reply has
     * none.
     */
    data class ChatResult(val answer: String, val mode: String)
    data class LabResult(val orientacion: String, val nota: String, val acciones: List<String>, val mode: String)
    data class ExpResult(
        val orientacion: String, val alertas: List<String>, val acciones: List<String>,
        val diagnosticos: List<String>, val mode: String
    )

    /**
     * Returns true only for a 2xx reply to GET /health; any exception, such as a timeout or an
     * unreachable host, yields false instead of propagating.
     */
    suspend fun health(): Boolean = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder().url("$BASE/health").get().build()
            client.newCall(req).execute().use { it.isSuccessful }
        } catch (e: Exception) {
            false
        }
    }

    /** Chat clínico. history: mensajes previos como (rol, contenido); se envían los 8 últimos. */
    suspend fun consultar(query: String, mode: String, history: List<Pair<String, String>>): ChatResult =
        withContext(Dispatchers.IO) {
            val hist = JSONArray()
            // Keeps only the newest eight pairs: with 10 messages, items 3 to 10 are sent, oldest
            // first.
            history.takeLast(8).forEach { (role, content) ->
                hist.put(JSONObject().put("role", role).put("content", content))
            }
            val body = JSONObject()
                .put("query", query)
                .put("mode", mode)
                .put("api_provider", "kimi")
                .put("top_k", 7)
                .put("history", hist)
            // Throws on a non-2xx reply, so the fallback answer below covers only a successful
            // reply that lacks "answer".
            val obj = postJson("/api/consultar", body)
            ChatResult(
                answer = obj.optString("answer", "No recibí respuesta. Intente de nuevo."),
                mode = obj.optString("mode", mode)
            )
        }

    suspend fun analizarLaboratorio(
        texto: String, edad: String, sexo: String, sintomas: String, mode: String
    ): LabResult = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("texto_laboratorio", texto)
            .put("edad", edad)
            .put("sexo", sexo)
            .put("sintomas", sintomas)
            .put("mode", mode)
        val obj = postJson("/api/laboratorio/analizar", body)
        // optString gives "" for a missing key, so orientacion falls back to "analisis", and then
        // to the fixed text when both are absent or blank.
        LabResult(
            orientacion = obj.optString("orientacion").ifBlank { obj.optString("analisis", "Sin orientación.") },
            nota = obj.optString("nota", "Orientación según laboratorio."),
            acciones = obj.optJSONArray("acciones").toStringList(),
            mode = obj.optString("mode", mode)
        )
    }

    suspend fun analizarExpediente(
        rol: String, edad: String, sexo: String, alergias: String, cronicas: String,
        motivo: String, signosVitales: String, exploracion: String, medicamentos: String,
        textoLibre: String, mode: String
    ): ExpResult = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("rol", rol)
            .put("edad", edad)
            .put("sexo", sexo)
            .put("alergias", alergias)
            .put("cronicas", cronicas)
            .put("motivo", motivo)
            .put("signos_vitales", signosVitales)
            .put("exploracion", exploracion)
            .put("medicamentos", medicamentos)
            .put("texto_libre", textoLibre)
            .put("top_k", 5)
            .put("mode", mode)
            .put("api_provider", "kimi")
        val obj = postJson("/api/expediente/analizar", body)
        // diagnosticos: puede venir como [{ "diagnostico": "..." }, ...] o lista de strings
        val dx = mutableListOf<String>()
        // A missing or non-array "diagnosticos" leaves the list empty.
        val arr = obj.optJSONArray("diagnosticos")
        if (arr != null) {
            for (i in 0 until arr.length()) {
                val item = arr.optJSONObject(i)
                // Object items contribute their "diagnostico" value; plain items are kept only
                // when non-blank. For [{"diagnostico":"X"},"Y",""] the result is [X, Y].
                if (item != null) dx.add(item.optString("diagnostico"))
                else arr.optString(i).takeIf { it.isNotBlank() }?.let(dx::add)
            }
        }
        ExpResult(
            orientacion = obj.optString("orientacion").ifBlank { obj.optString("analisis", "Sin orientación.") },
            alertas = obj.optJSONArray("alertas").toStringList(),
            acciones = obj.optJSONArray("acciones").toStringList(),
            diagnosticos = dx,
            mode = obj.optString("mode", mode)
        )
    }

    /**
     * Blocks the calling thread, so it is only reached from inside the withContext(Dispatchers.IO)
     * blocks above.
     */
    private fun postJson(path: String, body: JSONObject): JSONObject {
        val req = Request.Builder()
            .url(BASE + path)
            .post(body.toString().toRequestBody(JSON))
            .header("Accept", "application/json")
            .header("Content-Type", "application/json")
            .build()
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // Throws IllegalStateException carrying the status code and at most the first 200
            // characters of the body.
            if (!resp.isSuccessful) error("Error ${resp.code}: ${text.take(200)}")
            // A blank success body becomes an empty object, so callers fall through to their
            // defaults. Non-JSON text throws JSONException.
            return if (text.isBlank()) JSONObject() else JSONObject(text)
        }
    }

    /**
     * Null maps to an empty list, and blank entries are dropped. optString turns non-string
     * entries into text, so ["a","",3] gives ["a","3"].
     */
    private fun JSONArray?.toStringList(): List<String> {
        if (this == null) return emptyList()
        val list = mutableListOf<String>()
        for (i in 0 until length()) optString(i).takeIf { it.isNotBlank() }?.let(list::add)
        return list
    }
}
