/*
 * Wraps the HTTP calls the app makes to a Supabase backend and to a separate web panel, all
 * through one shared OkHttpClient. login posts the credentials, guardarToken stores the tokens in
 * Session, and cargarPerfil then loads role, owner and branch. Every authenticated request goes
 * through authed, which calls token() and refreshes the access token when it is close to expiring.
 * Non-2xx responses become ApiError with a translated message and the HTTP code, so a login must
 * succeed before any authed call can work.
 */
package pe.talvelix.app

import android.content.Context
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.TimeUnit

class Supa(ctx: Context) {
    val session = Session(ctx)

    companion object {
        // Tiempos máximos para que una llamada falle en vez de quedar colgada con la red caída.
        val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        // Ping periódico para mantener viva la conexión WebSocket.
        .pingInterval(20, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()
        const val SESION_TERMINADA = "Tu sesión terminó. Vuelve a ingresar."
    const val SIN_ACCESO = "No tienes acceso. Comunícate con el dueño del negocio."
    // Compares exact message text, so if any of these strings changes in traducir or cargarPerfil
    // it must change here too.
    fun sinAcceso(t: Throwable) = t.message == SIN_ACCESO || t.message == "Esta cuenta ya no existe." || t.message == SESION_TERMINADA
    // Trailing slash is trimmed because every path appended below starts with "/".
    val URL = BuildConfig.SUPABASE_URL.trimEnd('/')
        val ANON = BuildConfig.SUPABASE_ANON_KEY
        private val JSON: MediaType = "application/json".toMediaType()
        // A getter, so it is recomputed on each access; it needs an https URL and a non-blank key.
        val configurado get() = URL.startsWith("https://") && ANON.isNotBlank()
    }

    // Mensajes de error de Supabase → lenguaje humano.
    private fun traducir(m: String): String = when {
        // Matching is case-insensitive and the first matching branch wins; messages that match
        // nothing pass through unchanged.
        m.contains("banned", true) -> SIN_ACCESO
        m.contains("Invalid login", true) -> "Correo o contraseña incorrectos."
        m.contains("Email not confirmed", true) -> "Tu correo aún no está confirmado."
        m.contains("refresh token", true) -> SESION_TERMINADA
        m.contains("rate limit", true) || m.contains("too many", true) -> "Demasiados intentos. Espera un momento y vuelve a intentarlo."
        m.contains("User not found", true) -> "Esta cuenta ya no existe."
        else -> m
    }

    /**
     * code stays 0 for errors that did not come from an HTTP status, such as a missing profile.
     */
    class ApiError(msg: String, val code: Int = 0) : IOException(msg)

    private fun call(req: Request): String = http.newCall(req).execute().use { r ->
        val b = r.body?.string() ?: ""
        /**
         * Takes the first non-blank of error_description, msg and message, because optString gives
         * "" for absent keys; a non-JSON body or no usable field gives e.g. "Error 500".
         */
        if (!r.isSuccessful) {
            val msg = runCatching {
                val j = JSONObject(b)
                sequenceOf(j.optString("error_description"), j.optString("msg"), j.optString("message"))
                    .firstOrNull { !it.isNullOrBlank() }
            }.getOrNull() ?: "Error ${r.code}"
            throw ApiError(traducir(msg), r.code)
        }
        /**
         * On success the raw body is returned, which is "" when there is none.
         */
        b
    }

    // ── AUTH ──
    fun login(email: String, password: String) {
        val body = JSONObject().put("email", email).put("password", password).toString()
        val j = JSONObject(call(Request.Builder()
            .url("$URL/auth/v1/token?grant_type=password")
            .header("apikey", ANON).post(body.toRequestBody(JSON)).build()))
        // guardarToken must run first because it sets session.userId, which cargarPerfil's query
        // filters on.
        guardarToken(j)
        cargarPerfil()
    }

    private fun guardarToken(j: JSONObject) {
        session.accessToken = j.getString("access_token")
        session.refreshToken = j.getString("refresh_token")
        // Stored as an absolute time in milliseconds; expires_in 3600 gives now + 3,600,000 ms,
        // and 3600 is also the default when the field is missing.
        session.expiresAt = System.currentTimeMillis() + j.optLong("expires_in", 3600) * 1000
        // When the response has no user object, the previous userId and email are kept.
        j.optJSONObject("user")?.let {
            session.userId = it.getString("id")
            session.email = it.optString("email")
        }
    }

    /**
     * Only one thread at a time can check and refresh, so parallel callers wait for a single
     * refresh.
     */
    @Synchronized
    fun token(): String {
        // With no refresh token, for example before login, this fails with 401.
        val refresh = session.refreshToken ?: throw ApiError("Sesión cerrada", 401)
        // The cached token is reused only when more than 300,000 ms remain; with 4 minutes left,
        // it refreshes.
        if (session.accessToken != null && session.expiresAt - System.currentTimeMillis() > 5 * 60_000) {
            return session.accessToken!!
        }
        val body = JSONObject().put("refresh_token", refresh).toString()
        val j = JSONObject(call(Request.Builder()
            .url("$URL/auth/v1/token?grant_type=refresh_token")
            .header("apikey", ANON).post(body.toRequestBody(JSON)).build()))
        guardarToken(j)
        return session.accessToken!!
    }

    // Fuerza un token nuevo.
    fun refrescarToken() { session.expiresAt = 0; token() }

    /**
     * token() runs while the builder is created, so this may make a network refresh before the
     * caller's own request.
     */
    private fun authed(path: String) = Request.Builder().url("$URL$path")
        .header("apikey", ANON).header("Authorization", "Bearer ${token()}")

    fun cargarPerfil() {
        val arr = JSONArray(call(authed("/rest/v1/profiles?id=eq.${session.userId}&select=*").get().build()))
        if (arr.length() == 0) throw ApiError("Perfil no encontrado")
        val p = arr.getJSONObject(0)
        // A missing active field counts as active; false raises SIN_ACCESO with 403, which
        // sinAcceso recognises.
        if (!p.optBoolean("active", true)) throw ApiError(SIN_ACCESO, 403)
        session.role = p.getString("role")
        session.ownerId = p.getString("owner_id")
        session.fullName = p.optString("full_name")
        session.businessName = p.optString("business_name")
        // A null or missing branch_id becomes 0, and 0 means no branch and no name lookup.
        val caja = if (p.isNull("branch_id")) 0L else p.optLong("branch_id", 0)
        session.sucursalId = caja
        // A failed branch-name lookup leaves the name null instead of failing the whole profile
        // load.
        session.sucursalNombre = if (caja > 0) runCatching {
            JSONArray(call(authed("/rest/v1/branches?id=eq.$caja&select=name").get().build()))
                .optJSONObject(0)?.optString("name")
        }.getOrNull() else null
    }

    // Suscripción vigente (RPC mi_suscripcion); null si la respuesta no es un objeto JSON.
    fun miSuscripcion(): JSONObject? {
        val body = call(authed("/rest/v1/rpc/mi_suscripcion").post("{}".toRequestBody(JSON)).build())
        return runCatching { JSONObject(body) }.getOrNull()
    }

    // ── PAGOS ──
    // Si el servidor rechaza branch_id, reintenta una vez sin él.
    // 409 = el pago ya existe: se da por guardado.
    fun insertarPago(j: JSONObject) {
        // Copies j through its string form so the caller's object is not changed, then sets
        // owner_id to the current user.
        val payload = JSONObject(j.toString()).put("owner_id", session.userId)
        try {
            call(authed("/rest/v1/payments").header("Prefer", "return=minimal")
                .post(payload.toString().toRequestBody(JSON)).build())
        } catch (e: ApiError) {
            if (e.code == 409) return
            // The retry happens only when the error text mentions branch_id; a 409 on the retry is
            // also treated as saved.
            if (payload.has("branch_id") && e.message?.contains("branch_id") == true) {
                payload.remove("branch_id")
                try {
                    call(authed("/rest/v1/payments").header("Prefer", "return=minimal")
                        .post(payload.toString().toRequestBody(JSON)).build())
                } catch (e1: ApiError) {
                    if (e1.code != 409) throw e1
                }
                return
            }
            throw e
        }
    }

    /**
     * Newest first, and at most limite rows, 1000 by default.
     */
    fun pagosDesde(desdeIso: String, limite: Int = 1000): JSONArray = JSONArray(call(authed(
        "/rest/v1/payments?select=*&received_at=gte.$desdeIso&order=received_at.desc&limit=$limite"
    ).get().build()))

    // ── API DEL PANEL WEB — autenticada con el Bearer propio ──
    fun web(metodo: String, ruta: String, cuerpo: JSONObject? = null): JSONObject {
        val base = BuildConfig.WEB_URL.trimEnd('/')
        if (base.isBlank()) throw ApiError("Falta configurar WEB_URL")
        // GET and DELETE send no body; other methods send cuerpo, or "{}" when it is null.
        val body = if (metodo != "GET" && metodo != "DELETE") (cuerpo ?: JSONObject()).toString().toRequestBody(JSON) else null
        val req = Request.Builder().url("$base$ruta").header("Authorization", "Bearer ${token()}").method(metodo, body).build()
        http.newCall(req).execute().use { r ->
            val j = runCatching { JSONObject(r.body?.string() ?: "") }.getOrDefault(JSONObject())
            if (!r.isSuccessful) throw ApiError(j.optString("error").ifBlank { "Error ${r.code}" }, r.code)
            return j
        }
    }

    // ── SUCURSALES ──
    fun sucursales(): List<JSONObject> = runCatching {
        val a = JSONArray(call(authed("/rest/v1/branches?select=id,name,address,active,created_at&order=created_at.asc").get().build()))
        (0 until a.length()).map { a.getJSONObject(it) }
    }.getOrElse { emptyList() }

    fun ultimosPagos(limite: Int = 30): JSONArray = JSONArray(call(authed(
        "/rest/v1/payments?select=id,sender_name,amount,security_code,source_app,raw_text,received_at&order=received_at.desc&limit=$limite"
    ).get().build()))
}
