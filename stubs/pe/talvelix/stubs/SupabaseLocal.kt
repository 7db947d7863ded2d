/*
 * STAND-IN de Supabase para esta máquina: no es Supabase. Sirve, en https/wss://localhost con el
 * puerto de android/config.properties, solo las llamadas que hace la app (auth por contraseña y
 * refresh, REST de profiles/branches/payments, RPC mi_suscripcion y Realtime con el protocolo
 * Phoenix), calculando cada respuesta sobre los datos que guarda (semilla: stubs/semilla.json).
 * El servir HTTP y WebSocket lo hace MockWebServer de OkHttp.
 */
package pe.talvelix.stubs

import java.io.File
import java.security.KeyStore
import java.time.Instant
import java.time.OffsetDateTime
import java.util.Base64
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONArray
import org.json.JSONObject
import pe.talvelix.app.BuildConfig

object SupabaseLocal {
    private val base = BuildConfig.SUPABASE_URL.toHttpUrl()
    private val anon = BuildConfig.SUPABASE_ANON_KEY
    private val secreto = UUID.randomUUID().toString().toByteArray()
    private val columnasPago = setOf("id", "owner_id", "branch_id", "sender_name", "amount", "security_code",
        "source_app", "raw_title", "raw_text", "device_name", "dedup_key", "received_at", "created_at")
    private val requeridasPago = listOf("owner_id", "dedup_key", "source_app", "received_at")

    private var servidor: MockWebServer? = null
    private val certificados: HandshakeCertificates by lazy { confiarEnCertificado() }

    // Datos: se cargan de la semilla en cada reiniciar().
    private val usuarios = mutableListOf<JSONObject>()
    private val perfiles = mutableMapOf<String, JSONObject>()
    private val sucursales = mutableListOf<JSONObject>()
    private val suscripciones = mutableMapOf<String, JSONObject>()
    private val pagos = mutableListOf<JSONObject>()
    private val refresh = mutableMapOf<String, String>()   // refresh token vigente → id de usuario
    private var siguienteId = 1L
    private val canales = mutableListOf<Canal>()

    /** Vuelve a los datos de la semilla y deja el servidor escuchando. */
    @Synchronized fun reiniciar(semilla: File = File("stubs/semilla.json")) {
        val j = JSONObject(semilla.readText())
        usuarios.clear(); perfiles.clear(); sucursales.clear(); suscripciones.clear(); pagos.clear(); refresh.clear()
        canales.toList().forEach { it.ws.close(1000, "reinicio") }; canales.clear()
        siguienteId = 1
        val us = j.getJSONArray("usuarios")
        for (i in 0 until us.length()) {
            val u = us.getJSONObject(i); usuarios += u
            perfiles[u.getString("id")] = JSONObject(u.getJSONObject("perfil").toString()).put("id", u.getString("id"))
        }
        val su = j.getJSONArray("sucursales")
        for (i in 0 until su.length()) sucursales += su.getJSONObject(i)
        val sc = j.getJSONObject("suscripciones")
        sc.keys().forEach { suscripciones[it] = sc.getJSONObject(it) }
        iniciar()
    }

    @Synchronized fun iniciar() {
        if (servidor != null) return
        servidor = MockWebServer().apply {
            protocols = listOf(Protocol.HTTP_1_1)
            useHttps(certificados.sslSocketFactory(), false)
            dispatcher = Rutas
            start(base.port)
        }
    }

    /** Deja de escuchar (como un corte de red); los datos se conservan. shutdown() cierra los sockets
     *  abiertos, Realtime incluido; corre sin el candado, que piden los listeners de esos sockets. */
    fun detener() {
        synchronized(this) { canales.clear(); servidor.also { servidor = null } }?.shutdown()
    }

    /** Lo que hace el panel web: desactiva al usuario, revoca sus sesiones y avisa por su canal. */
    @Synchronized fun desactivar(userId: String) {
        perfiles[userId]?.put("active", false)
        refresh.values.removeAll { it == userId }
        val topic = "realtime:sesion:$userId"
        canales.filter { it.topic == topic }.forEach {
            it.ws.send(mensaje(topic, "broadcast", JSONObject().put("type", "broadcast").put("event", "sesion")
                .put("payload", JSONObject().put("motivo", "desactivado")), null))
        }
    }

    /** Cuántos sockets están unidos a [topic]: un aviso por un canal llega solo a quien ya se unió. */
    @Synchronized fun unidos(topic: String) = canales.count { it.topic == topic }

    /** Guarda un pago como lo haría un POST /rest/v1/payments del dueño y lo emite por Realtime. */
    @Synchronized fun insertarPago(fila: JSONObject): JSONObject {
        val r = JSONObject(fila.toString()).put("id", siguienteId++).put("created_at", Instant.now().toString())
        pagos += r
        // Delivery here depends only on an owner_id=eq filter; the event and table named in the
        // join config are not checked. A channel without that filter gets nothing here, whereas
        // Supabase sends a subscribed table's changes without a filter, subject to row-level
        // security.
        for (c in canales) if (c.filtroOwner == r.optString("owner_id") && negocioDe(c.userId) == r.optString("owner_id")) {
            c.ws.send(mensaje(c.topic, "postgres_changes", JSONObject().put("ids", JSONArray().put(r.getLong("id")))
                .put("data", JSONObject().put("type", "INSERT").put("schema", "public").put("table", "payments")
                    .put("commit_timestamp", r.getString("created_at")).put("record", r)), null))
        }
        return r
    }

    @Synchronized fun pagosDe(ownerId: String): List<JSONObject> = pagos.filter { it.optString("owner_id") == ownerId }

    fun usuario(email: String): JSONObject = usuarios.first { it.getString("email") == email }

    // ── Certificado: HTTPS para localhost, de confianza para la JVM de pruebas y el arranque ──
    private fun confiarEnCertificado(): HandshakeCertificates {
        // El mismo certificado para todos los cargadores de clases de esta JVM.
        val pem = System.getProperty("upay.stub.cert") ?: HeldCertificate.Builder()
            .addSubjectAlternativeName("localhost").build()
            .let { it.certificatePem() + it.privateKeyPkcs8Pem() }
            .also { System.setProperty("upay.stub.cert", it) }
        val held = HeldCertificate.decode(pem)
        val almacen = File("target/stub-truststore.p12")
        if (System.getProperty("javax.net.ssl.trustStore") != almacen.absolutePath) {
            almacen.parentFile.mkdirs()
            KeyStore.getInstance("PKCS12").apply {
                load(null, null)
                setCertificateEntry("supabase-local", held.certificate)
                almacen.outputStream().use { store(it, "upay-local".toCharArray()) }
            }
            System.setProperty("javax.net.ssl.trustStore", almacen.absolutePath)
            System.setProperty("javax.net.ssl.trustStorePassword", "upay-local")
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        }
        return HandshakeCertificates.Builder().heldCertificate(held).build()
    }

    // ── JWT (HS256) ──
    private fun b64(b: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(b)
    private fun firma(s: String) = b64(Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secreto, "HmacSHA256")) }
        .doFinal(s.toByteArray()))

    private fun jwt(u: JSONObject, exp: Long): String {
        val cab = b64("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val cuerpo = b64(JSONObject().put("sub", u.getString("id")).put("email", u.getString("email"))
            .put("role", "authenticated").put("exp", exp)
            .put("app_metadata", JSONObject().put("ver_totales", u.optBoolean("ver_totales"))).toString().toByteArray())
        return "$cab.$cuerpo.${firma("$cab.$cuerpo")}"
    }

    /** Id del usuario de un access token con firma válida y sin vencer; null si no sirve. */
    private fun usuarioDeToken(t: String?): String? {
        val p = t?.split(".")?.takeIf { it.size == 3 } ?: return null
        if (firma("${p[0]}.${p[1]}") != p[2]) return null
        val j = runCatching { JSONObject(String(Base64.getUrlDecoder().decode(p[1]))) }.getOrNull() ?: return null
        return j.optString("sub").takeIf { j.optLong("exp") > Instant.now().epochSecond && perfiles.containsKey(it) }
    }

    private fun negocioDe(userId: String?) = perfiles[userId]?.optString("owner_id")

    private fun sesionNueva(u: JSONObject): JSONObject {
        val rt = UUID.randomUUID().toString().replace("-", "")
        refresh[rt] = u.getString("id")
        return JSONObject().put("access_token", jwt(u, Instant.now().epochSecond + 3600)).put("token_type", "bearer")
            .put("expires_in", 3600).put("refresh_token", rt)
            .put("user", JSONObject().put("id", u.getString("id")).put("email", u.getString("email")))
    }

    // ── HTTP ──
    private fun json(codigo: Int, cuerpo: Any) = MockResponse().setResponseCode(codigo)
        .setHeader("Content-Type", "application/json").setBody(cuerpo.toString())

    private fun error(codigo: Int, clave: String, msg: String) = json(codigo, JSONObject().put(clave, msg))

    private object Rutas : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse = synchronized(SupabaseLocal) {
            runCatching { atender(request) }.getOrElse { error(500, "message", it.toString()) }
        }
    }

    private fun atender(r: RecordedRequest): MockResponse {
        val url = r.requestUrl!!
        val ruta = url.encodedPath
        if (ruta == "/realtime/v1/websocket") {
            if (url.queryParameter("apikey") != anon) return error(401, "message", "Invalid API key")
            return MockResponse().withWebSocketUpgrade(Canal.Escucha())
        }
        if (r.getHeader("apikey") != anon) return error(401, "message", "No API key found in request")
        if (ruta == "/auth/v1/token") return token(url.queryParameter("grant_type"), JSONObject(r.body.readUtf8()))
        if (!ruta.startsWith("/rest/v1/")) return error(404, "message", "Not found")
        // PostgREST runs a request without a token as the anon role and reports a bad signature
        // differently from expiry. Here any missing, forged, expired or unknown-user token gives
        // 401 "JWT expired".
        val uid = usuarioDeToken(r.getHeader("Authorization")?.removePrefix("Bearer "))
            ?: return error(401, "message", "JWT expired")
        val negocio = negocioDe(uid)
        return when (ruta.removePrefix("/rest/v1/") to r.method) {
            "profiles" to "GET" -> json(200, consultar(perfiles.values.filter { it.getString("id") == uid ||
                it.optString("owner_id") == uid }, url))
            "branches" to "GET" -> json(200, consultar(sucursales.filter { it.optString("owner_id") == negocio }, url))
            "payments" to "GET" -> json(200, consultar(pagos.filter { it.optString("owner_id") == negocio }, url))
            "payments" to "POST" -> guardarPago(uid, JSONObject(r.body.readUtf8()))
            "rpc/mi_suscripcion" to "POST" -> json(200, suscripciones[negocio] ?: JSONObject().put("activo", false)
                .put("status", "none"))
            else -> error(404, "message", "Not found")
        }
    }

    private fun token(tipo: String?, cuerpo: JSONObject): MockResponse = when (tipo) {
        "password" -> {
            val u = usuarios.firstOrNull { it.getString("email").equals(cuerpo.optString("email"), true) &&
                it.getString("password") == cuerpo.optString("password") }
            when {
                u == null -> json(400, JSONObject().put("error", "invalid_grant").put("error_description", "Invalid login credentials"))
                u.optBoolean("banned") -> json(400, JSONObject().put("error", "user_banned").put("error_description", "User is banned"))
                else -> json(200, sesionNueva(u))
            }
        }
        "refresh_token" -> {
            // Cada refresh token sirve una sola vez.
            val uid = refresh.remove(cuerpo.optString("refresh_token"))
            val u = usuarios.firstOrNull { it.getString("id") == uid }
            if (u == null) json(400, JSONObject().put("error", "invalid_grant")
                .put("error_description", "Invalid Refresh Token: Refresh Token Not Found"))
            else json(200, sesionNueva(u))
        }
        else -> error(400, "error_description", "Unsupported grant type")
    }

    private fun guardarPago(uid: String, p: JSONObject): MockResponse {
        if (perfiles[uid]?.optString("role") != "owner" || p.optString("owner_id") != uid)
            return error(403, "message", "new row violates row-level security policy for table \"payments\"")
        p.keys().forEach { if (it !in columnasPago) return error(400, "message", "Could not find the '$it' column of 'payments' in the schema cache") }
        requeridasPago.firstOrNull { p.isNull(it) }?.let {
            return error(400, "message", "null value in column \"$it\" of relation \"payments\" violates not-null constraint")
        }
        if (!p.isNull("branch_id") && sucursales.none { it.optLong("id") == p.optLong("branch_id") && it.optString("owner_id") == uid })
            return error(400, "message", "insert or update on table \"payments\" violates foreign key constraint \"payments_branch_id_fkey\"")
        if (pagos.any { it.optString("owner_id") == uid && it.optString("dedup_key") == p.optString("dedup_key") })
            return error(409, "message", "duplicate key value violates unique constraint \"payments_owner_id_dedup_key_key\"")
        insertarPago(p)
        // The Prefer header is ignored here, so the answer is always 201 with no body, whereas
        // PostgREST returns the inserted row when the request asks for return=representation.
        return MockResponse().setResponseCode(201)
    }

    /** Filtros col=eq.X / col=gte.X, order=col.asc|desc, limit y select, como PostgREST. */
    private fun consultar(filas: List<JSONObject>, url: HttpUrl): JSONArray {
        var r = filas
        for (k in url.queryParameterNames - setOf("select", "order", "limit")) {
            val (op, v) = url.queryParameter(k)!!.split(".", limit = 2)
            // Any operator other than eq is applied as gte here, so lt, neq or like would filter
            // as greater-or-equal; PostgREST applies each as named.
            r = r.filter { f -> val c = comparar(f.opt(k), v); if (op == "eq") c == 0 else c >= 0 }
        }
        // An order value without a direction, such as order=created_at, fails to destructure here
        // and the request ends in 500; PostgREST sorts ascending by default.
        url.queryParameter("order")?.split(".")?.let { (col, dir) ->
            r = r.sortedWith { a, b -> comparar(a.opt(col), b.opt(col)?.toString()) }.let { if (dir == "desc") it.reversed() else it }
        }
        url.queryParameter("limit")?.toInt()?.let { r = r.take(it) }
        val cols = url.queryParameter("select")?.takeIf { it != "*" }?.split(",")
        // Columns in select that a row lacks come back as null here, where PostgREST answers 400.
        // Renames and embedded resources in select are not supported.
        return JSONArray(r.map { f -> if (cols == null) f else JSONObject().also { o -> cols.forEach { o.put(it, f.opt(it) ?: JSONObject.NULL) } } })
    }

    private fun comparar(a: Any?, b: String?): Int {
        if (a == null || a == JSONObject.NULL || b == null) return if (a == null || a == JSONObject.NULL) -1 else 1
        val fechas = runCatching { OffsetDateTime.parse(a.toString()).toInstant().compareTo(OffsetDateTime.parse(b).toInstant()) }
        if (fechas.isSuccess) return fechas.getOrThrow()
        val x = a.toString().toDoubleOrNull(); val y = b.toDoubleOrNull()
        return if (x != null && y != null) x.compareTo(y) else a.toString().compareTo(b)
    }

    private fun mensaje(topic: String, evento: String, payload: JSONObject, ref: String?) = JSONObject()
        .put("topic", topic).put("event", evento).put("payload", payload).put("ref", ref ?: JSONObject.NULL).toString()

    /** Un canal Phoenix unido en un socket: su topic, el dueño de su filtro y el usuario de su token. */
    private class Canal(val ws: WebSocket, val topic: String, var userId: String?, val filtroOwner: String?) {

        class Escucha : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) { synchronized(SupabaseLocal) { atender(webSocket, text) } }

            private fun atender(webSocket: WebSocket, text: String) {
                val m = JSONObject(text)
                val topic = m.optString("topic"); val ref = m.optString("ref")
                val payload = m.optJSONObject("payload") ?: JSONObject()
                fun responder(estado: String, resp: JSONObject) { webSocket.send(mensaje(topic, "phx_reply",
                    JSONObject().put("status", estado).put("response", resp), ref)) }
                when (m.optString("event")) {
                    "heartbeat" -> responder("ok", JSONObject())
                    "phx_join" -> {
                        val uid = usuarioDeToken(payload.optString("access_token"))
                            ?: return responder("error", JSONObject().put("reason", "Invalid JWT"))
                        val cambios = payload.optJSONObject("config")?.optJSONArray("postgres_changes") ?: JSONArray()
                        val filtro = (0 until cambios.length()).map { cambios.getJSONObject(it).optString("filter") }
                            .firstOrNull { it.startsWith("owner_id=eq.") }?.removePrefix("owner_id=eq.")
                        canales.removeAll { it.ws === webSocket && it.topic == topic }
                        canales += Canal(webSocket, topic, uid, filtro)
                        responder("ok", JSONObject().put("postgres_changes", cambios))
                    }
                    "access_token" -> canales.filter { it.ws === webSocket && it.topic == topic }
                        .forEach { it.userId = usuarioDeToken(payload.optString("access_token")) ?: it.userId }
                    "phx_leave" -> { canales.removeAll { it.ws === webSocket && it.topic == topic }; responder("ok", JSONObject()) }
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                synchronized(SupabaseLocal) { canales.removeAll { it.ws === webSocket } }
                webSocket.close(1000, null)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                synchronized(SupabaseLocal) { canales.removeAll { it.ws === webSocket } }
            }
        }
    }
}
