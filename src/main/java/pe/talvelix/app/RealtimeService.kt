package pe.talvelix.app

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.speech.tts.TextToSpeech
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import java.time.OffsetDateTime
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONArray
import org.json.JSONObject

/**
 * Servicio en primer plano del celular secundario: mantiene la conexión Realtime.
 * - Abre un WebSocket a Supabase Realtime.
 * - Suscribe a postgres_changes INSERT en public.payments filtrado por owner_id.
 * - Al recibir un pago: fuerza un wakeLock breve (para que el teléfono despierte),
 *   dispara la notificación y recita el aviso con TTS.
 * - Se reconecta solo si cae la conexión.
 *
 * El estado legible para la pantalla está en `estado`; los `listeners` se avisan
 * en el hilo principal.
 */
class RealtimeService : Service() {

    companion object {
        private const val TAG = "TalveLix"
        private const val NOTIF_ID = 1

        /** Arranca el servicio en primer plano. */
        fun iniciar(ctx: Context) {
            ContextCompat.startForegroundService(ctx, Intent(ctx, RealtimeService::class.java))
        }

        /** Detiene el servicio. */
        fun detener(ctx: Context) {
            ctx.stopService(Intent(ctx, RealtimeService::class.java))
        }

        // ---- Estado visible por la UI (se publica al hilo principal) ----
        @Volatile var estado: String = "Detenido"
            private set
        /**
         * Listeners run on the main thread over a copy, so a listener can remove itself while
         * being called.
         */
        val listeners = mutableSetOf<() -> Unit>()

        // ---- Cliente WebSocket (canales de pagos y de sesión) ----
        // Derivado de Supa.http: comparte pool y Dispatcher con él.
        //
        // pingInterval(0): sin keepalive del cliente. La conexión la mantienen los
        // latidos de Phoenix cada 30 s, que es lo que Realtime de Supabase espera ver.
        private val wsHttp: OkHttpClient by lazy {
            Supa.http.newBuilder()
                .pingInterval(0, TimeUnit.SECONDS)
                .build()
        }
        private const val LATIDO_MS = 30_000L

        /** Se invoca en el hilo principal cuando la sesión se cierra por expulsión. */
        var alExpulsar: ((String) -> Unit)? = null
    }

    private val main = Handler(Looper.getMainLooper())
    // Trabajo de red (síncrono): nunca en el hilo principal.
    private val bg: ExecutorService = Executors.newSingleThreadExecutor()

    private var activo = false
    @Volatile private var ws: WebSocket? = null
    private var conectando = false
    private var ref = 0
    private var intentos = 0
    private var redCallback: ConnectivityManager.NetworkCallback? = null

    // TTS perezoso: se crea al primer aviso y se libera tras 2 min sin uso (liberarVoz).
    private var tts: TextToSpeech? = null
    private var ttsListo = false
    private val porDecir = mutableListOf<Pair<String, String>>()

    private val topic = "realtime:pagos"
    // Canal de sesión propio de este usuario (avisos sobre su acceso).
    private val topicSesion: String by lazy { "realtime:sesion:${Session(this).userId}" }

    // Acciones SOLO de UI: corren siempre en el hilo principal.
    private val reconectarTarea = Runnable { conectar() }
    /**
     * Resetting ttsListo makes the next decir create a new engine.
     */
    private val liberarVoz = Runnable { tts?.shutdown(); tts = null; ttsListo = false }

    override fun onCreate() {
        super.onCreate()
        // Al volver el internet se reconecta al instante en vez de esperar el backoff.
        val cm = getSystemService(ConnectivityManager::class.java)
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                main.post {
                    // onAvailable runs on a system thread. Posting to main keeps activo,
                    // conectando and intentos on one thread. It also restarts the backoff at 2 s.
                    if (activo && !conectando) {
                        main.removeCallbacks(reconectarTarea)
                        intentos = 0
                        conectar()
                    }
                }
            }
        }
        // If registration fails, there is no instant reconnect, but the backoff still works.
        runCatching { cm.registerDefaultNetworkCallback(cb) }
        redCallback = cb
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Keeps the current state text unless the service was stopped.
        val texto = estado.takeUnless { it == "Detenido" } ?: "Conectando…"
        val notif = notifServicio(texto)
        // Android requires a service started with startForegroundService to call startForeground
        // promptly, even when it is about to stop itself below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Android 14+: tipo de servicio en primer plano specialUse.
            startForeground(NOTIF_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(NOTIF_ID, notif)
        }
        val session = Session(this)
        // Solo el celular SECUNDARIO (no el dueño) escucha pagos.
        if (!session.logueado || session.esDueno) {
            stopSelf()
            return START_NOT_STICKY
        }
        // A repeated start command must not open a second connection.
        if (!activo) {
            activo = true
            conectar()
        }
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        activo = false
        // Removes every pending task, including reconnect, heartbeat, renewal and voice release.
        main.removeCallbacksAndMessages(null)
        redCallback?.let {
            runCatching { getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(it) }
        }
        redCallback = null
        // 1000 is a normal close. cerrado then sees ws as null and does not retry.
        ws?.close(1000, "fin")
        ws = null
        conectando = false
        tts?.shutdown()
        bg.shutdown()
        cambiarEstado("Detenido")
        super.onDestroy()
    }

    private fun cambiarEstado(e: String) {
        // The same text causes neither listener calls nor a notification update.
        if (e == estado) return
        estado = e
        main.post {
            for (l in listeners.toList()) l()
            // After onDestroy the foreground notification is not re-posted with "Detenido".
            if (activo) try {
                NotificationManagerCompat.from(this).notify(NOTIF_ID, notifServicio(e))
            } catch (_: Throwable) {}
        }
    }

    /** Notificación del servicio: título "Avisos de pago activos" y `texto` como contenido. */
    private fun notifServicio(texto: String) = NotificationCompat.Builder(this, App.CANAL_SERVICIO)
        .setSmallIcon(R.drawable.ic_stat).setColor(Ui.MORADO)
        .setContentTitle("Avisos de pago activos")
        .setContentText(texto)
        .setOngoing(true).setShowWhen(false)
        .setContentIntent(
            PendingIntent.getActivity(
                this, 0, Intent(this, LoginActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE
            )
        )
        .setPriority(NotificationCompat.PRIORITY_MIN)
        .build()

    /** ¿Hay internet ahora? Con esto se evita intentar conectar sin red. */
    private fun hayRed(): Boolean = try {
        val cm = getSystemService(ConnectivityManager::class.java)
        val caps = cm.getNetworkCapabilities(cm.activeNetwork)
        caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    } catch (_: Throwable) {
        // If the network cannot be checked, connecting is attempted anyway.
        true // ante la duda, intenta
    }

    private fun conectar() {
        if (!activo || conectando) return
        if (!hayRed()) { // sin internet: NO gasta intentos ni red; espera al callback
            cambiarEstado("Sin internet, esperando conexión"); return
        }
        // Set before the background work so the network callback cannot start a parallel
        // connection until this one closes or fails.
        conectando = true
        main.removeCallbacks(reconectarTarea)
        cambiarEstado("Conectando…")
        bg.execute {
            // El token usa la red: fuera del hilo principal.
            val supa = Supa(this)
            val token = try {
                supa.token()
            } catch (e: Exception) {
                Log.w(TAG, "Token: ${e.message}")
                main.post { conectando = false }
                // Sin acceso: se cierra la sesión de este celular.
                if (Supa.sinAcceso(e)) {
                    main.post { expulsar(e.message!!) }
                    return@execute
                }
                val falloApi = e as? Supa.ApiError
                // 400 and 401 do not schedule a retry; the state stays on the message until the
                // service is started again.
                if (falloApi?.code == 400 || falloApi?.code == 401) {
                    cambiarEstado("Sesión vencida: vuelve a ingresar")
                } else main.post { reintentar() }
                return@execute
            }
            // Same host as the REST API, with https turned into wss.
            val url = Supa.URL.replaceFirst("https://", "wss://") +
                "/realtime/v1/websocket?apikey=${Supa.ANON}&vsn=1.0.0"
            // Cliente compartido sin keepalive de OkHttp: la conexión la mantiene el latido
            // de Phoenix (ver wsHttp). Se abre en el hilo principal y solo si el servicio sigue activo.
            main.post { if (activo) ws = wsHttp.newWebSocket(Request.Builder().url(url).build(), Escucha(token, supa.session.ownerId!!)) }
        }
    }

    private fun reintentar() {
        if (!activo) return
        main.removeCallbacks(reconectarTarea)
        if (!hayRed()) { // sin red: no programa reintento (lo dispara el callback al volver)
            cambiarEstado("Sin internet, esperando conexión"); return
        }
        intentos++
        val espera = minOf(60_000L, 1000L * (1 shl minOf(intentos, 6)))
        cambiarEstado("Sin conexión, reintentando…")
        main.postDelayed(reconectarTarea, espera)
    }

    // ---- Mensajes Phoenix: { topic, event, payload, ref, join_ref } ----------
    @Synchronized private fun enviar(ws: WebSocket, topic: String, event: String, payload: JSONObject) {
        // ref keeps growing across reconnections and is never reset.
        ref++
        val msg = JSONObject()
            .put("topic", topic)
            .put("event", event)
            .put("payload", payload)
            .put("ref", ref.toString())
            .put("join_ref", when (topic) {
                // join_ref is fixed per channel: "1" for payments and "2" for session. Heartbeats
                // go to "phoenix" and carry null.
                this.topic -> "1"
                topicSesion -> "2"
                else -> JSONObject.NULL
            })
        ws.send(msg.toString())
    }

    // ---- Aviso en el canal de sesión ----------------------------------------
    // Revalida token y perfil; si el acceso fue revocado, cierra la sesión.
    private fun verificarAcceso() = bg.execute {
        val error = runCatching {
            val supa = Supa(this); supa.refrescarToken(); supa.cargarPerfil()
        }.exceptionOrNull()
        if (error != null && Supa.sinAcceso(error)) main.post { expulsar(error.message!!) }
    }

    // ---- Pagos que entraron mientras no había conexión -----------------------
    private fun recuperarPerdidos() = bg.execute {
        val desde = UltimosPagos.ultimoId(this)
        // Si no se pudo consultar, no se toca nada.
        val recientes = runCatching { Supa(this).ultimosPagos(15) }.getOrNull() ?: return@execute
        // With no stored id, old payments are only saved, so the first connection does not read
        // out history.
        if (desde == 0L) { // primera vez: solo se guarda, no se anuncian pagos viejos
            UltimosPagos.guardar(this, recientes); return@execute
        }
        // Solo se anuncian los pagos de los últimos 15 minutos; los más viejos solo se guardan.
        val tope = System.currentTimeMillis() - 15 * 60 * 1000L
        for (r in (0 until recientes.length()).map { recientes.getJSONObject(it) }
            // Del más antiguo al más nuevo: se anuncian en orden de llegada.
            .filter { it.optLong("id") > desde }.sortedBy { it.optLong("id") }) {
            // An unparseable received_at counts as 0, so that payment is only stored and never
            // announced.
            val fresco = runCatching {
                OffsetDateTime.parse(r.optString("received_at")).toInstant().toEpochMilli()
            }.getOrDefault(0L) >= tope
            if (fresco) {
                // Announced payments are stored by avisarPago itself; old ones are stored here
                // without notice or voice, also on the main thread so the two never overwrite
                // each other's list.
                main.post { avisarPago(r) }
            } else main.post { UltimosPagos.agregar(this, r) }
        }
    }

    // ---- Voz (espera a que onInit termine) ------------------------------------
    private fun decir(texto: String, id: String) {
        // Each phrase pushes the TTS release back to 2 min after the latest one.
        main.removeCallbacks(liberarVoz)
        main.postDelayed(liberarVoz, 120_000)
        if (ttsListo) {
            tts?.speak(texto, TextToSpeech.QUEUE_ADD, null, id)
        } else {
            porDecir.add(texto to id)
            // Phrases wait in porDecir until onInit; only one engine is created while it
            // initialises.
            if (tts == null) tts = TextToSpeech(this) { status ->
                main.post {
                    if (status == TextToSpeech.SUCCESS) {
                        tts?.language = Locale("es", "PE")
                        ttsListo = true
                        porDecir.forEach { tts?.speak(it.first, TextToSpeech.QUEUE_ADD, null, it.second) }
                    }
                    // If initialisation fails, the queued phrases are dropped.
                    porDecir.clear()
                }
            }
        }
    }

    /** Pago entrante → notificación + voz. Siempre en el hilo principal. */
    private fun avisarPago(r: JSONObject) {
        val id = r.optLong("id")
        // Evita avisar dos veces el mismo pago.
        if (UltimosPagos.ya(this, id)) return

        // optString gives the text "null" for a JSON null, so that is treated like a blank name.
        val nombre = r.optString("sender_name").takeUnless { it.isBlank() || it == "null" } ?: "alguien"
        // optDouble would give NaN for a null amount; that case becomes null and shows "S/ —".
        val monto = r.optDouble("amount").takeUnless { r.isNull("amount") }
        // With Locale.US and grouping, 1234.5 is shown as "S/ 1,234.50".
        val montoTxt = monto?.let { "S/ " + String.format(Locale.US, "%,.2f", it) } ?: "S/ —"
        val codigo = r.optString("security_code").takeUnless { it.isBlank() || it == "null" }

        val fuente = YapeParser.nombreFuente(r.optString("source_app"))
        try {
            val pm = getSystemService(PowerManager::class.java)
            @Suppress("DEPRECATION")
            pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "talvelix:pago").acquire(5_000)
        } catch (_: Throwable) {}

        val notif = NotificationCompat.Builder(this, App.CANAL_PAGOS)
            .setSmallIcon(R.drawable.ic_stat).setColor(Ui.MORADO)
            .setContentTitle("$fuente recibido · $montoTxt")
            .setContentText("de $nombre" + (codigo?.let { " · Cód. $it" } ?: ""))
            .setStyle(NotificationCompat.BigTextStyle().bigText(r.optString("raw_text")
                .takeUnless { it.isBlank() || it == "null" } ?: "de $nombre"))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(
                this, 1, Intent(this, LoginActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE))
            .build()
        try {
            NotificationManagerCompat.from(this)
                .notify(100 + (id % 1_000_000L).toInt(), notif)
        } catch (_: Throwable) {}

        if (Session(this).voz) {
            // 12.5 is read as "12 soles con 50 céntimos" and 12.0 as "12 soles".
            val montoVoz = monto?.let { val s = it.toLong(); val c = Math.round((it - s) * 100)
                if (c > 0) "$s soles con $c céntimos" else "$s soles" } ?: ""
            decir("$fuente recibido. $montoVoz de $nombre", "pago-$id")
        }

        // Memoriza el pago ya avisado.
        UltimosPagos.agregar(this, r)
    }

    /**
     * Listener del WebSocket Realtime (protocolo Phoenix): une los canales de pagos y de
     * sesión, mantiene el latido y renueva el token.
     */
    private inner class Escucha(private val token: String, private val ownerId: String) : WebSocketListener() {

        private val latido = object : Runnable {
            override fun run() {
                val s = ws ?: return
                // The heartbeat reschedules itself every 30 s and stops once ws is null.
                enviar(s, "phoenix", "heartbeat", JSONObject())
                main.postDelayed(this, LATIDO_MS)
            }
        }

        // Cada 20 min renueva el access_token en ambos canales.
        private val renovar = object : Runnable {
            override fun run() {
                val s = ws ?: return
                // token() puede usar la red: fuera del hilo principal.
                bg.execute {
                    val resultado = runCatching { Supa(this@RealtimeService).token() }
                    resultado.onSuccess { t ->
                        enviar(s, topic, "access_token", JSONObject().put("access_token", t))
                        enviar(s, topicSesion, "access_token", JSONObject().put("access_token", t))
                    }
                    val error = resultado.exceptionOrNull()
                    if (error != null && Supa.sinAcceso(error)) main.post { expulsar(error.message!!) }
                }
                // Reschedules even when the token fails, so renewal keeps trying every 20 min.
                main.postDelayed(this, 20 * 60_000L)
            }
        }

        override fun onOpen(webSocket: WebSocket, response: Response) {
            enviar(webSocket, topic, "phx_join", JSONObject()
                .put("config", JSONObject()
                    .put("broadcast", JSONObject().put("self", false))
                    .put("presence", JSONObject().put("key", ""))
                    .put("postgres_changes", JSONArray()
                        .put(JSONObject().put("event", "INSERT").put("schema", "public")
                            .put("table", "payments").put("filter", "owner_id=eq.$ownerId"))))
                .put("access_token", token))
            enviar(webSocket, topicSesion, "phx_join", JSONObject()
                .put("config", JSONObject()
                    .put("broadcast", JSONObject().put("self", false))
                    .put("presence", JSONObject().put("key", ""))
                    .put("postgres_changes", JSONArray()))
                .put("access_token", token))
            // The first heartbeat goes out 30 s after opening.
            main.postDelayed(latido, LATIDO_MS)
            main.postDelayed(renovar, 20 * 60_000L)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val msg = runCatching { JSONObject(text) }.getOrNull() ?: return
            when (msg.optString("event")) {
                "phx_close", "phx_error" ->
                    if (msg.optString("topic") == topic) webSocket.close(1000, null)
                "phx_reply" -> {
                    // Only the payments channel reply sets the state. Replies on the session
                    // channel and heartbeat replies on "phoenix" are ignored.
                    if (msg.optString("topic") != topic) return
                    val st = msg.optJSONObject("payload")?.optString("status")
                    // Attempts are reset only after a successful join, not on open, so a socket
                    // that opens but is rejected keeps backing off.
                    if (st == "ok") { intentos = 0; cambiarEstado("En vivo ✓ esperando pagos")
                        // Runs after every successful join, because INSERTs made while
                        // disconnected never reach the socket.
                        recuperarPerdidos() // lo que entró mientras no había conexión
                    } else { Log.w(TAG, "Join error: $text"); cambiarEstado("Error al suscribirse") }
                }
                "broadcast" -> {
                    // Any broadcast on the session channel triggers a recheck; its content is not
                    // read.
                    if (msg.optString("topic") != topicSesion) return
                    verificarAcceso()
                }
                "system" -> Log.d(TAG, "system: $text")
                "postgres_changes" -> {
                    val rec = msg.optJSONObject("payload")?.optJSONObject("data")
                        ?.optJSONObject("record") ?: return
                    // OkHttp calls this on its own thread. avisarPago checks UltimosPagos.ya, so a
                    // payment that arrives both live and through recuperarPerdidos is announced
                    // only once.
                    main.post { avisarPago(rec) }
                }
            }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            Log.w(TAG, "WS fallo: ${t.message}"); cerrado(webSocket)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = cerrado(webSocket)

        // Limpieza en el hilo principal; solo reintenta si el socket cerrado es el actual.
        private fun cerrado(webSocket: WebSocket) {
            main.post {
                // Only this listener's own heartbeat and renewal runnables are removed; a newer
                // Escucha keeps its own.
                main.removeCallbacks(latido); main.removeCallbacks(renovar)
                // Identity check: a late close or failure from an older socket must not clear the
                // current one or start a second reconnect.
                if (ws === webSocket) { ws = null; conectando = false; reintentar() }
            }
        }
    }

    /** Acceso revocado: limpia la sesión, avisa con una notificación que abre el login
     *  con el motivo (extra "aviso") y detiene el servicio. Hilo principal. */
    private fun expulsar(motivo: String) {
        // activo is already false after the first expulsion, so the notice and stopSelf happen
        // only once.
        if (!activo) return // ya se expulsó: evita avisos repetidos
        Log.i(TAG, "Sesión cerrada: $motivo")
        activo = false
        // Borra los últimos pagos guardados y la sesión.
        UltimosPagos.guardar(this, JSONArray())
        Session(this).limpiar()
        // Notificación en el canal de pagos; al tocarla lleva al login y muestra el motivo.
        val toque = PendingIntent.getActivity(
            this, 2,
            Intent(this, LoginActivity::class.java).putExtra("aviso", motivo)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        runCatching {
            NotificationManagerCompat.from(this).notify(3, NotificationCompat.Builder(this, App.CANAL_PAGOS)
                .setSmallIcon(R.drawable.ic_stat).setColor(Ui.MORADO)
                .setContentTitle("Se cerró tu sesión en UPAY").setContentText(motivo)
                .setContentIntent(toque).setAutoCancel(true).build())
        }
        alExpulsar?.invoke(motivo)
        stopSelf() // el servicio de pagos ya no debe correr
    }
}
