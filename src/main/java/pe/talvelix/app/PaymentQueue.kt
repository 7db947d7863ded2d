/*
 * Keeps two JSON arrays in SharedPreferences. "pendientes" is a FIFO of payments awaiting upload.
 * "historial" is a newest-first log capped at 50 entries. capturar parses a notification, skips
 * any whose content hash is already in the history, appends it to both arrays, then notifies
 * listeners and calls enviar. enviar drains the queue from its head on a single background thread.
 * All array reads and writes go through lock.
 */
package pe.talvelix.app

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors

import org.json.JSONArray
import org.json.JSONObject

/**
 * Cola local de pagos capturados: se guardan en prefs ("cola") y se envían a
 * Supabase con Supa.insertarPago.
 */
object PaymentQueue {
    private const val TAG = "TalveLix"
    /**
     * A single thread runs sends one at a time in call order, so two enviar calls never upload the
     * same head item at once.
     */
    private val exec = Executors.newSingleThreadExecutor()
    /**
     * Guards each read-modify-write of the arrays. apply() updates the in-memory prefs at once, so
     * the next read under the lock sees the change.
     */
    private val lock = Any()
    private fun prefs(ctx: Context) = ctx.applicationContext.getSharedPreferences("cola", Context.MODE_PRIVATE)
    /**
     * A missing key reads as an empty array.
     */
    private fun leer(ctx: Context, k: String) = JSONArray(prefs(ctx).getString(k, "[]"))
    private fun escribir(ctx: Context, k: String, a: JSONArray) { prefs(ctx).edit().putString(k, a.toString()).apply() }

    fun pendientes(ctx: Context): Int = synchronized(lock) { leer(ctx, "pendientes").length() }
    fun historial(ctx: Context): JSONArray = synchronized(lock) { leer(ctx, "historial") }

    /** Clave fija por contenido para deduplicar re-avisos del mismo aviso. */
    private fun sha256(s: String): String =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    /**
     * A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe. In UTC
     * the XXX pattern prints "Z".
     */
    private fun iso(ms: Long) = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(ms))

    /** Día en hora de Lima: parte del dedup_key. */
    private fun diaLima(ms: Long) = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("America/Lima") }.format(Date(ms))

    /** Encola un aviso parseado. [fuente] identifica la app de origen. */
    fun capturar(ctx: Context, titulo: String?, texto: String, postTime: Long, claveNotif: String, fuente: String = "yape"): Boolean {
        // Returns false and stores nothing when the parser does not recognise the text.
        val parsed = YapeParser.parse(titulo, texto) ?: return false
        // The same notification key and text on the same Lima calendar day hash the same. The
        // identical text on another day gets a new key.
        val dedup = sha256("$claveNotif|$texto|${diaLima(postTime)}")
        val item = JSONObject()
            .put("sender_name", parsed.remitente ?: JSONObject.NULL).put("amount", parsed.monto ?: JSONObject.NULL)
            .put("security_code", parsed.codigoSeguridad ?: JSONObject.NULL).put("source_app", fuente)
            .put("raw_title", titulo ?: JSONObject.NULL).put("raw_text", texto)
            .put("device_name", Build.MANUFACTURER + " " + Build.MODEL)
            .put("dedup_key", dedup).put("received_at", iso(postTime))
        // Sucursal asignada a este celular; solo se envía si es válida
        val sucId = Session(ctx).sucursalCelularId.takeIf { it > 0 }
        if (sucId != null) item.put("branch_id", sucId)
        synchronized(lock) {
            val hist = leer(ctx, "historial")
            // Duplicates are checked only against the history, which holds at most 50 entries. An
            // older repeat that has fallen out is accepted again.
            for (i in 0 until hist.length()) if (hist.getJSONObject(i).optString("dedup_key") == dedup) return false
            escribir(ctx, "pendientes", leer(ctx, "pendientes").put(item))
            // Copying through toString keeps the "enviado" flag out of the item already placed in
            // pendientes.
            val nuevoHist = JSONArray().put(JSONObject(item.toString()).put("enviado", false))
            // The new entry plus at most 49 older ones keeps the history at 50, dropping the
            // oldest.
            for (i in 0 until minOf(hist.length(), 49)) nuevoHist.put(hist.get(i))
            escribir(ctx, "historial", nuevoHist)
        }
        Log.i(TAG, "Pago capturado [$fuente]: ${parsed.remitente} S/ ${parsed.monto}")
        avisarUi(); enviar(ctx); return true
    }

    fun enviar(ctx: Context) {
        val app = ctx.applicationContext
        exec.execute {
            val sb = Supa(app)
            // Unless logged in as owner with configuration present, nothing is sent and items stay
            // pending for a later call.
            if (!sb.session.logueado || !sb.session.esDueno || !Supa.configurado) return@execute
            while (true) {
                // The head is read under the lock but sent outside it, so capturar is not blocked
                // during the network call.
                val item = synchronized(lock) { val p = leer(app, "pendientes"); if (p.length() == 0) null else p.getJSONObject(0) } ?: break
                try { sb.insertarPago(item) } catch (e: Exception) {
                    Log.w(TAG, "No se pudo enviar, se reintentará: ${e.message}")
                    // 400/422: el servidor rechaza el pago; se descarta en vez de reintentar
                    if ((e as? Supa.ApiError)?.code in listOf(400, 422)) { quitarPrimero(app, item, false); continue }
                    // Any other failure stops the loop with the item still at the head. It is
                    // retried on the next enviar.
                    break
                }
                quitarPrimero(app, item, true)
            }
            avisarUi()
        }
    }

    /**
     * Drops index 0 only when it is still item (same dedup_key); borrarTodo may have emptied the
     * queue during the send, and a payment captured after that must stay pending.
     */
    private fun quitarPrimero(ctx: Context, item: JSONObject, enviado: Boolean) = synchronized(lock) {
        val pend = leer(ctx, "pendientes")
        val desde = if (pend.optJSONObject(0)?.optString("dedup_key") == item.optString("dedup_key")) 1 else 0
        val nuevo = JSONArray(); for (i in desde until pend.length()) nuevo.put(pend.get(i))
        escribir(ctx, "pendientes", nuevo)
        // Items discarded after a 400/422 are removed from pendientes but keep enviado false in
        // the history.
        if (enviado) {
            val hist = leer(ctx, "historial")
            for (i in 0 until hist.length()) {
                val h = hist.getJSONObject(i); if (h.optString("dedup_key") == item.optString("dedup_key")) h.put("enviado", true)
            }
            escribir(ctx, "historial", hist)
        }
    }

    val listeners = mutableSetOf<() -> Unit>()
    /**
     * Listeners run on the main thread. Iterating a copy lets a listener add or remove itself
     * during the call.
     */
    private fun avisarUi() = Handler(Looper.getMainLooper()).post { listeners.toList().forEach { it() } }
    /**
     * Clears both arrays and every other key in the "cola" prefs.
     */
    fun borrarTodo(ctx: Context) = synchronized(lock) { prefs(ctx).edit().clear().apply() }
}
