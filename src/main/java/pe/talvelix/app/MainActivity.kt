/*
 * Builds the main screen for a logged-in owner or employee entirely in code, sending everyone else
 * to the login or owner screens before any view exists. All content lives in one vertical
 * container that construir empties and refills whenever something changes: resume, inset changes,
 * permission results, callbacks from PaymentQueue and RealtimeService, or the end of background
 * fetches. Network work runs on a single-thread executor and returns to the UI thread through
 * runOnUiThread before touching views. The owner sees setup steps, capture actions and the local
 * history from PaymentQueue. The employee sees the connection state, the last payment, the voice
 * switch and the server list cached in UltimosPagos. Both share the daily grouping, the detail
 * sheet and the top-level formatting helpers.
 */
package pe.talvelix.app

import android.Manifest
import android.animation.ValueAnimator
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps no view references between rebuilds except the container. State that must survive a
 * rebuild lives in fields: the bar heights, the top payment key, the settings toggle and the
 * fetched subscription.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Assigned before the redirect checks in onCreate, so onResume can read it even on the paths
     * that finish early.
     */
    private lateinit var s: Session
    /**
     * Left uninitialized when onCreate redirects, which is why construir and onStop check
     * isInitialized before touching it.
     */
    private lateinit var cont: LinearLayout
    /**
     * Runs one task at a time in submission order, so the profile refresh queued in onCreate
     * finishes before cargarPagosServidor's fetch starts.
     */
    private val bg = Executors.newSingleThreadExecutor()
    /**
     * Stored once so onResume and onPause add and remove the same instance; a new lambda written
     * at each call would be a different object and would never be removed from the listener lists.
     */
    private val refrescar: () -> Unit = { construir() }

    // Alturas de las barras del sistema, para no montar el contenido debajo de ellas.
    private var barraArriba = 0
    /**
     * Added to the bottom padding of the body and of the detail sheet, and its partner to the
     * header's top padding, so content clears the system bars.
     */
    private var barraAbajo = 0

    // Clave del pago que estaba arriba, para resaltar uno nuevo.
    private var ultimoArriba: String? = null

    // Muestra los pasos de configuración aunque todo esté listo.
    private var verAjustes = false

    /**
     * Runs the redirects first, then creates views, asks for permissions, starts the background
     * refresh and starts the role-specific services.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read by every redirect below, so it must be created before them.
        s = Session(this)

        // These redirects happen before any view is created. The return skips the rest of
        // onCreate. An owner stays only when DuenoActivity opens this phone's capture screen.
        if (!s.logueado) { startActivity(Intent(this, LoginActivity::class.java)); finish(); return }
        // getBooleanExtra defaults to false, so an owner who launches the app normally always goes
        // to DuenoActivity.
        if (s.esDueno && !intent.getBooleanExtra(DuenoActivity.CAPTURA, false)) { startActivity(Intent(this, DuenoActivity::class.java)); finish(); return }

        // Pantalla completa.
        Ui.pantallaCompleta(this)

        // This container is the only parent that construir clears and refills; the ScrollView
        // around it is built once.
        cont = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val scroll = ScrollView(this).apply {
            setBackgroundColor(Ui.FONDO)
            overScrollMode = View.OVER_SCROLL_NEVER
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, with height following the
            // content so the ScrollView can scroll it.
            addView(cont, FrameLayout.LayoutParams(-1, -2))
        }
        // Rehace la pantalla cuando cambia la altura de las barras del sistema.
        ViewCompat.setOnApplyWindowInsetsListener(scroll) { _, ins ->
            val barras = ins.getInsets(WindowInsetsCompat.Type.systemBars())
            // Insets can be dispatched many times with the same values, so the screen is rebuilt
            // only when a height actually changes. For example, the first dispatch with a top of
            // 63 px differs from the initial 0 and triggers one rebuild.
            if (barras.top != barraArriba || barras.bottom != barraAbajo) {
                barraArriba = barras.top
                barraAbajo = barras.bottom
                construir()
            }
            // Returns the insets unchanged instead of consuming them.
            ins
        }
        // No content is built here; the first construir comes from the inset listener or from
        // onResume.
        setContentView(scroll)

        // Android 13+: pide permiso para mostrar notificaciones.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
            // Request code 1 is never checked; onRequestPermissionsResult rebuilds for any result,
            // so the notifications step updates either way.
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }

        // Refresca el perfil y la suscripción, para mostrar su estado.
        // Falla en silencio si no hay red: queda lo guardado.
        bg.execute {
            // Both calls share one runCatching, so a failed token refresh skips the profile load,
            // and error holds whichever exception came first.
            val error = runCatching { Supa(this).refrescarToken(); Supa(this).cargarPerfil() }.exceptionOrNull()
            // Si la sesión quedó sin acceso, sal ya.
            if (error != null && Supa.sinAcceso(error)) runOnUiThread { salir(error.message) }
            // Written on the executor thread and read on the UI thread by the rebuild posted next.
            // A failed fetch keeps the previous value, which may be null.
            runCatching { Supa(this).miSuscripcion() }.onSuccess { suscripcion = it }
            // Rebuilds even when every call failed, so cached data is shown.
            runOnUiThread { construir() }
        }

        // Owners attempt to send their queue once at creation; the Reintentar button calls the
        // same method again later.
        if (s.esDueno) PaymentQueue.enviar(this)
        else if (s.role == "employee") {
            RealtimeService.iniciar(this)   // recibe los pagos del negocio en vivo
            cargarPagosServidor()           // trae los últimos pagos del negocio
        }
    }

    /**
     * Re-registers the callbacks that onPause and onStop removed, then rebuilds, because onStop
     * emptied the container.
     */
    override fun onResume() {
        super.onResume()
        // The session can be cleared while the activity is in the background, so it is checked
        // again on every return.
        if (!s.logueado) { irAlLogin(null); return }
        // Expulsión por sesión revocada
        RealtimeService.alExpulsar = { aviso -> irAlLogin(aviso) }
        // Paired with the removals in onPause so the screen is not rebuilt for queue or service
        // events while it is paused.
        PaymentQueue.listeners.add(refrescar)
        RealtimeService.listeners.add(refrescar)
        // Al volver de ajustes (permiso concedido / batería) capturamos ya.
        if (s.esDueno && YapeNotificationListener.permisoActivo(this)) YapeNotificationListener.reconectar(this)
        // Always needed, because onStop removed every view.
        construir()
    }

    /**
     * Removes the same lambda instance that onResume added.
     */
    override fun onPause() {
        PaymentQueue.listeners.remove(refrescar)
        RealtimeService.listeners.remove(refrescar)
        super.onPause()
    }

    // Las tareas ya encoladas terminan; luego el hilo de bg se cierra.
    override fun onDestroy() { bg.shutdown(); super.onDestroy() }

    /**
     * Clears the whole task with these flags so Back cannot return to this screen. Unlike salir,
     * it does not stop services or erase local data.
     */
    private fun irAlLogin(aviso: String?) {
        startActivity(Intent(this, LoginActivity::class.java)
            .putExtra("aviso", aviso)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
        // Needed even with CLEAR_TASK so this instance ends at once.
        finish()
    }

    /**
     * Drops the expulsion callback and every built view when the screen is hidden; onResume
     * restores both.
     */
    override fun onStop() {
        RealtimeService.alExpulsar = null
        if (::cont.isInitialized) cont.removeAllViews() // suelta las vistas al salir
        super.onStop()
    }

    /**
     * Rebuilds after any permission answer so the setup card and the status reflect the new grant.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        construir()
    }

    // ============================ construcción ============================

    private fun construir() {
        // Returns when onCreate redirected before creating the container, or when salir or
        // irAlLogin already called finish.
        if (!::cont.isInitialized || isFinishing) return
        // Every card is rebuilt from scratch; nothing from the previous build is reused.
        cont.removeAllViews()

        // Both sources are JSONArrays read with the first element as the newest, which ultimoPago
        // and listaPagos rely on.
        val historial = if (s.esDueno) PaymentQueue.historial(this) else UltimosPagos.lista(this)

        // The header is added outside the padded body so its gradient reaches the screen edges.
        cont.addView(cabecera(historial))
        val cuerpo = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // The bottom padding adds barraAbajo so the footer can scroll clear of the navigation
            // bar.
            setPadding(
                Ui.dp(this@MainActivity, 16),
                Ui.dp(this@MainActivity, 18),
                Ui.dp(this@MainActivity, 16),
                Ui.dp(this@MainActivity, 24) + barraAbajo
            )
        }
        // Added before it is filled; the card helpers below append to it in call order, which sets
        // the on-screen order.
        cont.addView(cuerpo)

        // Superadmins get one informational card and the footer; the return skips the
        // subscription, setup and payment sections.
        if (s.role == "superadmin") {
            val t = Ui.tarjeta(this)
            t.addView(Ui.texto(this, "Cuenta de super admin", 18f, Ui.TINTA, typeface = Ui.BOLD, maxLines = 6))
            t.addView(Ui.texto(this,
                "La administración de negocios se hace desde la web (/admin). Esta app es para dueños y empleados.",
                14f, Ui.GRIS))
            cuerpo.addView(t)
            pie(cuerpo)
            return
        }

        // Comes first in the body so an expired or suspended subscription sits above everything
        // else.
        avisoSuscripcion(cuerpo)
        if (s.esDueno) {
            tarjetaAjustes(cuerpo)
            accionesDueno(cuerpo)
        } else {
            avisoConexion(cuerpo)
            // Employees see the setup card only while some step is missing, while owners always
            // see it, collapsed once everything is ready.
            if (ajustes().any { !it.ok }) tarjetaAjustes(cuerpo)
            ultimoPago(cuerpo, historial)
            tarjetaVoz(cuerpo)
        }
        // Shown for both roles, after the role-specific cards.
        listaPagos(cuerpo, historial)
        pie(cuerpo)
    }

    /**
     * Cabecera: saludo, botón de salida, estado del servicio (dueño) y
     * resumen del día.
     */
    private fun cabecera(historial: JSONArray): View {
        // Stacks the greeting row, the owner status box and today's totals on one gradient
        // background.
        val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        col.background = Ui.gradiente(this, intArrayOf(Ui.MORADO_OSC, Ui.MORADO, Ui.MORADO_CLARO), floatArrayOf(0f,0f, 0f,0f, 30f,30f, 30f,30f))
        // The top padding adds barraArriba so the gradient runs under the status bar while the
        // text stays below it.
        col.setPadding(Ui.dp(this, 20), Ui.dp(this, 14) + barraArriba, Ui.dp(this, 20), Ui.dp(this, 22))

        // Fila: avatar + nombre + botón salir
        val top = Ui.fila(this, 12)
        // The avatar falls back only when the name is null; the title below also replaces a blank
        // name, with a different fallback text.
        top.addView(Ui.avatar(this, s.businessName ?: "Negocio", 0xFFFFFFFF.toInt(),
            0x29FFFFFF, 46, 16f))
        val textos = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // A null or blank business name shows the Mi negocio fallback.
        textos.addView(Ui.texto(this, s.businessName?.takeIf { it.isNotBlank() } ?: "Mi negocio", 19f,
            0xFFFFFFFF.toInt(), typeface = Ui.BOLD, maxLines = 3).apply {
            // These assignments override the maxLines passed above, keeping the name on one
            // ellipsized line.
            maxLines = 1; ellipsize = android.text.TextUtils.TruncateAt.END
        })
        // Any role other than the two named ones, including null, is labeled as employee.
        val rol = when (s.role) { "owner" -> "Dueño"; "superadmin" -> "Super admin"; else -> "Empleado" }
        // Owners see their name or email followed by the role. Others see a greeting, plus the
        // branch name when sucursalNombre is not null.
        textos.addView(Ui.texto(this, if (s.esDueno) "${s.fullName?.takeIf{it.isNotBlank()} ?: s.email} · $rol"
            else "Hola, ${s.fullName?.takeIf{it.isNotBlank()} ?: s.email}" + (s.sucursalNombre?.let{" · $it"} ?: ""),
            13f, 0xCCFFFFFF.toInt()).apply { maxLines = 1; ellipsize = android.text.TextUtils.TruncateAt.END })
        Ui.agregar(top, textos, 0, -2, 1f)
        // Logout goes through confirmarSalida instead of leaving directly.
        top.addView(Ui.iconoCirculo(this, R.drawable.i_logout, 0xFFFFFFFF.toInt(), 0x1FFFFFFF, 40, 18).apply {
            contentDescription = "Cerrar sesión"
            isClickable = true
            foreground = ContextCompat.getDrawable(
                this@MainActivity, android.R.drawable.list_selector_background)
            setOnClickListener { confirmarSalida() }
        })
        // Added before the superadmin return so every role has the row.
        col.addView(top)

        // Superadmins get only the greeting row: no status box and no totals.
        if (s.role == "superadmin") return col

        // Estado del servicio (sólo el dueño)
        val (titulo, detalle, colorPunto) = estadoServicio()
        // estadoServicio runs for employees too, but only the owner's header shows its result;
        // employees see it through avisoConexion.
        if (s.esDueno) {
            val estado = Ui.fila(this, 10).apply {
                background = Ui.fondo(0x1AFFFFFF, 18, 0x1FFFFFFF, this@MainActivity)
                setPadding(Ui.dp(this@MainActivity, 12), Ui.dp(this@MainActivity, 12),
                    Ui.dp(this@MainActivity, 16), Ui.dp(this@MainActivity, 12))
            }
            estado.addView(Ui.puntoVivo(this, colorPunto, 10))
            val estTxt = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
            estTxt.addView(Ui.texto(this, titulo, 15.5f, 0xFFFFFFFF.toInt(), typeface = Ui.BOLD, maxLines = 2))
            estTxt.addView(Ui.texto(this, detalle, 12.5f, 0xBFFFFFFF.toInt()))
            Ui.agregar(estado, estTxt, 0, -2, 1f)
            col.addView(estado, LinearLayout.LayoutParams(-1, -2).apply {
                topMargin = Ui.dp(this@MainActivity, 20)
            })
        }

        // Resumen de hoy. Los pagos de prueba no entran a los totales.
        val hoy = LocalDate.now(lima)
        // Both totals cover the whole history, not just the 30 rows that listaPagos draws.
        var montoHoy = 0.0
        var pagosHoy = 0
        for (i in 0 until historial.length()) {
            val p = historial.getJSONObject(i)
            // Test payments are skipped for both the count and the amount.
            if (p.optString("source_app") == "prueba") continue
            // Timestamps that fail to parse give null, which never equals today, so those payments
            // are not counted.
            val f = runCatching {
                OffsetDateTime.parse(p.optString("received_at")).atZoneSameInstant(lima).toLocalDate()
            }.getOrNull()
            // A payment with a null amount still counts as a payment but adds nothing. Example:
            // three today with amounts 5.0, null and 2.5 give 3 pagos and S/ 7.50.
            if (f == hoy) { pagosHoy++; if (!p.isNull("amount")) montoHoy += p.optDouble("amount") }
        }
        // With verTotales off, today's count and amount are still computed but not shown.
        if (s.verTotales) {
            val stats = Ui.fila(this)
            Ui.agregar(stats, cifra("Cobrado hoy", soles(montoHoy)), 0, -2, 1.4f)
            val sep = View(this).apply { setBackgroundColor(0x33FFFFFF) }
            stats.addView(sep, LinearLayout.LayoutParams(Ui.dp(this, 1), Ui.dp(this, 40)).apply {
                marginEnd = Ui.dp(this@MainActivity, 18)
            })
            // Singular label only for exactly one payment; zero uses the plural.
            Ui.agregar(stats, cifra(if (pagosHoy == 1) "Pago hoy" else "Pagos hoy", pagosHoy.toString()), 0, -2, 1f)
            col.addView(stats, LinearLayout.LayoutParams(-1, -2).apply {
                // The margin is smaller for owners because their status box already sits above.
                topMargin = Ui.dp(this@MainActivity, if (s.esDueno) 18 else 24)
            })
        }
        return col
    }

    /**
     * Builds one label-over-value column for the header totals.
     */
    private fun cifra(titulo: String, valor: String): LinearLayout {
        val c = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        c.addView(Ui.texto(this, titulo, 12.5f, 0xB3FFFFFF.toInt(), maxLines = 4))
        c.addView(Ui.texto(this, valor, 26f, 0xFFFFFFFF.toInt(), typeface = Ui.BLACK).apply {
            letterSpacing = -0.01f
        })
        return c
    }

    /** Texto y color del estado del servicio según el rol. */
    private fun estadoServicio(): Triple<String, String, Int> {
        // Checks in priority order: a missing listener permission hides any pending count, and
        // pending items hide the capturing state. Example: pend 1 gives 1 pago por enviar, pend 3
        // gives 3 pagos por enviar.
        if (s.esDueno) {
            val escuchando = YapeNotificationListener.permisoActivo(this)
            val pend = PaymentQueue.pendientes(this)
            return when {
                !escuchando -> Triple("Captura detenida", "Falta el acceso a notificaciones", 0xFFFF8A9A.toInt())
                pend > 0 -> Triple("$pend pago${if (pend == 1) "" else "s"} por enviar",
                    "Se enviarán apenas haya internet", 0xFFFFC266.toInt())
                else -> Triple("Capturando pagos", "Tus empleados reciben cada pago al instante", 0xFF4CE3B0.toInt())
            }
        }
        // Matches the service's state text by prefix, except Detenido, which must match exactly.
        // Any text that matches nothing falls to the connecting state.
        val est = RealtimeService.estado
        return when {
            est.startsWith("En vivo") -> Triple("En vivo", "Recibirás cada pago del negocio al instante", 0xFF4CE3B0.toInt())
            est.startsWith("Sesión vencida") -> Triple("Sesión vencida", "Cierra sesión y vuelve a ingresar", 0xFFFF8A9A.toInt())
            est.startsWith("Sin internet") -> Triple("Sin internet", "Se reconecta sola cuando vuelva la señal", 0xFFFF8A9A.toInt())
            est == "Detenido" -> Triple("Avisos detenidos", "Toca «Activar avisos» para volver a escuchar", 0xFFFF8A9A.toInt())
            est.startsWith("Error") -> Triple("No se pudo conectar", "Reintentando automáticamente…", 0xFFFFC266.toInt())
            else -> Triple("Conectando…", "Preparando los avisos en tiempo real", 0xFFFFC266.toInt())
        }
    }

    // ----------------------------- avisos ---------------------------------

    /** Suscripción vencida/suspendida: avisa y permite renovar (al dueño) por WhatsApp. */
    private fun avisoSuscripcion(cuerpo: LinearLayout) {
        // Null before the fetch finishes or after it fails, so no card is shown then.
        val sub = suscripcion ?: return
        // optBoolean defaults to true, so a response without the activo key counts as active.
        if (sub.optBoolean("activo", true)) return   // activa o sin dato
        // Only the status suspended changes the title; any other inactive status reads as expired.
        val estado = sub.optString("status")
        val tarjeta = Ui.tarjeta(this).apply {
            background = Ui.fondo(Ui.ROJO_SUAVE, 20, 0xFFF8C9D0.toInt(), this@MainActivity)
            elevation = 0f
        }
        val fila = Ui.fila(this, 12)
        fila.addView(Ui.iconoCirculo(this, R.drawable.i_warn, Ui.ROJO, 0xFFFFFFFF.toInt(), 40, 19))
        val t = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        t.addView(Ui.texto(this,
            if (estado == "suspended") "Servicio suspendido" else "Suscripción vencida",
            15.5f, Ui.ROJO, typeface = Ui.BOLD, maxLines = 4))
        t.addView(Ui.texto(this,
            if (s.esDueno) "Los pagos se siguen capturando, pero tus empleados no recibirán avisos hasta renovar."
            else "El servicio del negocio no está vigente. Avisa al dueño.",
            13.5f, 0xFF7A2533.toInt()))
        Ui.agregar(fila, t, 0, -2, 1f)
        tarjeta.addView(fila)
        if (s.esDueno) {
            // Only owners get the renewal button; employees are told to contact the owner.
            tarjeta.addView(Ui.boton(this, "Renovar por WhatsApp", Ui.Estilo.PRIMARIO, sizeDp = 46) {
                val msg = "Hola, quiero renovar UPAY para ${s.businessName ?: "mi negocio"}."
                // Uri.encode escapes the message so its spaces and accented letters survive in the
                // query string.
                startActivity(Intent(Intent.ACTION_VIEW,
                    android.net.Uri.parse("https://wa.me/51900000000?text=${android.net.Uri.encode(msg)}")))
            }.apply { backgroundTintList = android.content.res.ColorStateList.valueOf(Ui.ROJO) })
        }
        // Added to the body with no margin of its own.
        cuerpo.addView(tarjeta)
    }

    // ------------------------------ ajustes -------------------------------

    private data class Ajuste(val ok: Boolean, val icono: Int, val titulo: String, val detalle: String,
                              val accion: String?, val click: (() -> Unit)?)

    /**
     * Builds the steps in a fixed order: two owner-only steps, the notifications step on Android
     * 13 and later, and the battery step always. The list is never empty.
     */
    private fun ajustes(): List<Ajuste> {
        val lista = mutableListOf<Ajuste>()
        if (s.esDueno) {
            // Apps de pago instaladas en este celular.
            val apps = YapeParser.PAQUETES.filterKeys { pkg ->
                runCatching { packageManager.getPackageInfo(pkg, 0); true }.getOrDefault(false)
            }.values.map { YapeParser.nombreFuente(it) }.distinct()
            // getPackageInfo throws for a package that is not installed, which runCatching turns
            // into false. distinct shows a name once even if several installed packages map to it.
            lista += Ajuste(apps.isNotEmpty(), R.drawable.i_store,
                if (apps.isEmpty()) "Apps de pago" else apps.joinToString(" · "),
                if (apps.isEmpty()) "Instala Yape, Interbank o BBVA en este celular: es el que recibe los pagos." else "Apps de pago detectadas",
                null, null)
            // The permission is read again on every rebuild, so returning from settings updates
            // the step through onResume.
            lista += Ajuste(YapeNotificationListener.permisoActivo(this), R.drawable.i_bell,
                "Acceso a notificaciones",
                "Necesario para leer los avisos de pago. Busca «UPAY» y actívalo.",
                "Activar", { startActivity(Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS")) })
        }
        /**
         * Before Android 13 notifications need no runtime grant, so the step is left out.
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val ok = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                    PackageManager.PERMISSION_GRANTED
            // The click opens this app's notification settings instead of asking again, since a
            // refused request may not show its dialog again.
            lista += Ajuste(ok, R.drawable.i_bell, "Mostrar notificaciones",
                "Para avisarte con sonido de cada pago.", "Permitir",
                { startActivity(Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, packageName)) })
        }
        /**
         * Whether the app is exempt from battery optimization decides the last step.
         */
        val pm = getSystemService(PowerManager::class.java)
        /**
         * This step is added for every role and every version, so lista.size is at least 1 in
         * tarjetaAjustes.
         */
        lista += Ajuste(pm.isIgnoringBatteryOptimizations(packageName), R.drawable.i_battery,
            "Funcionar en segundo plano",
            "Evita que Android cierre la app y se pierdan avisos. Consume muy poca batería.",
            "Permitir", { pedirBateria() })
        /**
         * Returns the list in the order added above.
         */
        return lista
    }

    /** Tarjeta plegable: estado general arriba, los pasos si hay algo que arreglar o si se piden ver. */
    private fun tarjetaAjustes(cuerpo: LinearLayout) {
        // Counts the finished steps. Example: 2 of 4 done shows 2 de 4 pasos listos.
        val lista = ajustes()
        val ok = lista.count { it.ok }
        val todoOk = ok == lista.size

        // Built without padding; each row below sets its own.
        val tarjeta = Ui.tarjeta(this, pad = 0)
        val cabecera = Ui.fila(this, 12).apply {
            setPadding(Ui.dp(this@MainActivity, 18), Ui.dp(this@MainActivity, 16),
                Ui.dp(this@MainActivity, 18), Ui.dp(this@MainActivity, 16))
        }
        cabecera.addView(Ui.iconoCirculo(this, if (todoOk) R.drawable.i_shield else R.drawable.i_tune,
            if (todoOk) Ui.VERDE else Ui.AMBAR,
            if (todoOk) Ui.VERDE_SUAVE else Ui.AMBAR_SUAVE, 40, 19))
        val textos = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        textos.addView(Ui.texto(this, if (todoOk) "Todo listo" else "Completa la configuración",
            15.5f, Ui.TINTA, typeface = Ui.BOLD, maxLines = 2))
        textos.addView(Ui.texto(this, if (todoOk) "La app funciona en segundo plano"
            else "$ok de ${lista.size} pasos listos", 13f, Ui.GRIS))
        Ui.agregar(cabecera, textos, 0, -2, 1f)
        // The Ver or Ocultar link appears only when everything is ready; otherwise the steps are
        // always shown.
        if (todoOk) {
            cabecera.addView(TextView(this).apply {
                text = if (verAjustes) "Ocultar" else "Ver"
                textSize = 13.5f; typeface = Ui.MEDIUM; setTextColor(Ui.MORADO)
                setPadding(Ui.dp(this@MainActivity, 10), Ui.dp(this@MainActivity, 8),
                    Ui.dp(this@MainActivity, 4), Ui.dp(this@MainActivity, 8))
            })
        }
        // Toggling only flips verAjustes and rebuilds; the flag lasts for the life of this
        // activity.
        if (todoOk) cabecera.setOnClickListener { verAjustes = !verAjustes; construir() }
        // The header row is added first, above the bar and the steps.
        tarjeta.addView(cabecera)

        // Barra de progreso chiquita
        if (!todoOk) {
            // The filled part is a child that starts at zero width.
            val barra = FrameLayout(this).apply {
                background = Ui.fondo(Ui.BORDE, 99, null, this@MainActivity)
            }
            val relleno = View(this).apply { background = Ui.fondo(Ui.AMBAR, 99, null, this@MainActivity) }
            // Width 0 at first, because the bar's width is known only after layout.
            val params = FrameLayout.LayoutParams(0, -1)
            // post runs after the bar has been measured. Integer math multiplies before dividing:
            // a 300 px bar with 2 of 4 done gives 600 / 4 = 150 px.
            barra.post {
                // lista.size is never zero because the battery step is always present.
                params.width = (barra.width * ok) / lista.size
                barra.requestLayout()
            }
            barra.addView(relleno, params)
            tarjeta.addView(barra, LinearLayout.LayoutParams(-1, Ui.dp(this@MainActivity, 5)).apply {
                setMargins(Ui.dp(this@MainActivity, 18), 0, Ui.dp(this@MainActivity, 18),
                    Ui.dp(this@MainActivity, 8))
            })
        }

        // Pending steps force the list open; with all done it follows the toggle.
        val mostrarPasos = !todoOk || verAjustes
        if (mostrarPasos) {
            // A divider goes before each row, and one more after the last.
            lista.forEach { a ->
                tarjeta.addView(Ui.divisor(this, 18))
                val fila = Ui.fila(this, 12).apply {
                    setPadding(Ui.dp(this@MainActivity, 18), Ui.dp(this@MainActivity, 14),
                        Ui.dp(this@MainActivity, 18), Ui.dp(this@MainActivity, 14))
                }
                // Finished steps show a check in green; pending ones keep their own icon in amber.
                fila.addView(Ui.iconoCirculo(this, if (a.ok) R.drawable.i_check else a.icono,
                    if (a.ok) Ui.VERDE else Ui.AMBAR,
                    if (a.ok) Ui.VERDE_SUAVE else Ui.AMBAR_SUAVE, 34, 17))
                val c = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
                c.addView(Ui.texto(this, a.titulo, 14.5f, Ui.TINTA, typeface = Ui.MEDIUM,
                    maxLines = if (a.ok) 0 else 3))
                // The explanation is shown only for pending steps.
                if (!a.ok) c.addView(Ui.texto(this, a.detalle, 12.5f, Ui.GRIS))
                Ui.agregar(fila, c, 0, -2, 1f)
                // A pending step gets a button only when it has both a label and a click; the
                // installed-apps step has neither, so it never gets one.
                if (!a.ok && a.accion != null && a.click != null) {
                    fila.addView(Ui.botonChico(this, a.accion) { a.click.invoke() })
                }
                tarjeta.addView(fila)
            }
            tarjeta.addView(Ui.divisor(this, 18))
            // Closing block with a manufacturer note and a link to the app's system details page.
            val avanzado = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(Ui.dp(this@MainActivity, 18), Ui.dp(this@MainActivity, 14),
                    Ui.dp(this@MainActivity, 18), Ui.dp(this@MainActivity, 16))
            }
            avanzado.addView(Ui.texto(this,
                "En Samsung, Xiaomi, Huawei, Oppo o Vivo permite también el «Inicio automático» y no limites la batería de la app.",
                12.5f, Ui.GRIS, maxLines = 2))
            // Opens the app's details page with a package: URI.
            avanzado.addView(Ui.boton(this, "Abrir ajustes de la app", Ui.Estilo.BORDE,
                R.drawable.i_tune, sizeDp = 44) {
                startActivity(Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    android.net.Uri.parse("package:$packageName")))
            }.apply { textSize = 14f })
            tarjeta.addView(avanzado)
        }
        // The whole card is added to the body last.
        cuerpo.addView(tarjeta)
    }

    /**
     * Asks for the exemption directly. If starting that screen throws, it opens the general
     * optimization list instead; that second call has no runCatching.
     */
    private fun pedirBateria() {
        runCatching {
            startActivity(Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                android.net.Uri.parse("package:$packageName")))
        }.onFailure {
            startActivity(Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
        }
    }

    // ------------------------------ acciones -----------------------------

    private fun accionesDueno(cuerpo: LinearLayout) {
        // Read once per build. The retry button appears only while items are pending and
        // disappears on the next rebuild after they are sent.
        val pend = PaymentQueue.pendientes(this)
        val fila = Ui.fila(this, 10)

        // Un pago de prueba para comprobar que todo está enganchado; no entra
        // a los totales.
        Ui.agregar(fila, Ui.boton(this, "Pago de prueba", Ui.Estilo.TONAL, R.drawable.i_send, sizeDp = 48) {
            // A random three-digit code and a key of prueba plus the current milliseconds make
            // each test capture distinct. Source prueba keeps it out of the totals and grays its
            // amount.
            val codigoFalso = (100..999).random()
            PaymentQueue.capturar(this, "Confirmación de Pago",
                "PRUEBA UPAY te envió un pago por S/ 0.10. El cód. de seguridad es: $codigoFalso",
                System.currentTimeMillis(), "prueba-${System.currentTimeMillis()}", "prueba")
        }, 0, Ui.dp(this, 48), 1f) { topMargin = 0 }
        // Shown only while something is pending, beside the test button.
        if (pend > 0) {
            Ui.agregar(fila, Ui.boton(this, "Reintentar", Ui.Estilo.PRIMARIO, R.drawable.i_refresh, sizeDp = 48) {
                PaymentQueue.enviar(this)
            }, 0, Ui.dp(this, 48), 1f) { topMargin = 0 }
        }
        cuerpo.addView(fila, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = Ui.dp(this@MainActivity, 8) })
    }

    /**
     * Employee-only banner built from the same service state text that estadoServicio reads.
     */
    private fun avisoConexion(cuerpo: LinearLayout) {
        val est = RealtimeService.estado
        // Red for stopped, expired or offline; any other state that is not live, such as an error
        // or connecting, is amber.
        val malo = est == "Detenido" || est.startsWith("Sesión vencida") || est.startsWith("Sin internet")
        // While the service reports live, no banner is added.
        if (est.startsWith("En vivo")) return // conectado: no hace falta aviso
        // Reuses estadoServicio's employee texts, since this is called only on the employee path.
        val (titulo, detalle) = estadoServicio()
        val color = if (malo) Ui.ROJO else Ui.AMBAR
        val tarjeta = Ui.tarjeta(this).apply {
            background = Ui.fondo(if (malo) Ui.ROJO_SUAVE else Ui.AMBAR_SUAVE,
                20, null, this@MainActivity)
            elevation = 0f
        }
        val fila = Ui.fila(this, 12)
        fila.addView(Ui.iconoCirculo(this,
            if (est.startsWith("Sin internet")) R.drawable.i_wifi_off else R.drawable.i_warn,
            color, 0xFFFFFFFF.toInt(), 40, 19))
        val t = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        t.addView(Ui.texto(this, titulo, 15f, color, typeface = Ui.BOLD, maxLines = 3))
        t.addView(Ui.texto(this, detalle, 13f, Ui.GRIS))
        Ui.agregar(fila, t, 0, -2, 1f)
        tarjeta.addView(fila)
        // Ofrecemos reconectar o volver a ingresar según el caso.
        if (est == "Detenido") {
            tarjeta.addView(Ui.boton(this, "Activar avisos", Ui.Estilo.PRIMARIO, R.drawable.i_bell, sizeDp = 46) {
                RealtimeService.iniciar(this)
            })
        } else if (est.startsWith("Sesión vencida")) {
            tarjeta.addView(Ui.boton(this, "Volver a ingresar", Ui.Estilo.PRIMARIO, sizeDp = 46) {
                // Goes through salir, which also erases local data, not through irAlLogin.
                salir()
            })
        }
        cuerpo.addView(tarjeta)
    }

    // ----------------------------- último pago ---------------------------

    private fun ultimoPago(cuerpo: LinearLayout, h: JSONArray) {
        // An empty history draws no card.
        if (h.length() == 0) return
        // Element 0 is taken as the newest payment.
        val p = h.getJSONObject(0)
        val fuente = fuenteDe(p)
        val color = Ui.colorFuente(fuente)

        val tarjeta = Ui.tarjeta(this, pad = 20)
        // Etiqueta + cuándo
        val head = Ui.fila(this).apply {
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = Ui.dp(this@MainActivity, 16) }
        }
        Ui.agregar(head, Ui.etiqueta(this, "Último pago"), 0, -2, 1f)
        // The pill shows relative time from hace, which is empty text if the timestamp fails to
        // parse.
        head.addView(Ui.pildora(this, hace(p.optString("received_at")), Ui.VERDE, Ui.VERDE_SUAVE))
        tarjeta.addView(head)

        tarjeta.addView(TextView(this).apply {
            text = montoDe(p)
            textSize = 34f; typeface = Ui.BLACK; letterSpacing = -0.02f
            setTextColor(Ui.TINTA); includeFontPadding = false
        })
        val quien = Ui.fila(this, 12).apply {
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = Ui.dp(this@MainActivity, 16) }
        }
        quien.addView(Ui.avatar(this, nombreDe(p), color, suave(color), 40, 14f))
        val tx = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        tx.addView(Ui.texto(this, nombreDe(p), 15f, Ui.TINTA, typeface = Ui.MEDIUM, maxLines = 2).apply {
            maxLines = 1; ellipsize = android.text.TextUtils.TruncateAt.END
        })
        // listOfNotNull drops a missing code. Example: source name, 14:05 and code 482 join as
        // name · 14:05 · Cód. 482.
        val sub = listOfNotNull(YapeParser.nombreFuente(fuente), hora(p.optString("received_at")),
            codigoDe(p)?.let { "Cód. $it" }).joinToString(" · ")
        tx.addView(Ui.texto(this, sub, 12.5f, Ui.GRIS))
        Ui.agregar(quien, tx, 0, -2, 1f)
        val ver = TextView(this).apply {
            text = "Ver detalle"; textSize = 13.5f; typeface = Ui.MEDIUM; setTextColor(Ui.MORADO)
        }
        quien.addView(ver)
        tarjeta.addView(quien)
        // The whole card opens the detail; the Ver detalle text has no listener of its own.
        tarjeta.isClickable = true
        tarjeta.foreground = ContextCompat.getDrawable(this, android.R.drawable.list_selector_background)
        tarjeta.setOnClickListener { detalle(p) }
        cuerpo.addView(tarjeta)
    }

    // ----------------------------- voz ----------------------------------

    private fun tarjetaVoz(cuerpo: LinearLayout) {
        // Built without padding so the row below controls the spacing.
        val tarjeta = Ui.tarjeta(this, pad = 0)
        val fila = Ui.fila(this, 12).apply {
            setPadding(Ui.dp(this@MainActivity, 18), Ui.dp(this@MainActivity, 14),
                Ui.dp(this@MainActivity, 14), Ui.dp(this@MainActivity, 14))
        }
        fila.addView(Ui.iconoCirculo(this, R.drawable.i_volume, Ui.MORADO, Ui.LILA, 40, 19))

        // The subtitle starts from the stored preference and is updated in place by the listener,
        // without a rebuild.
        val sub = Ui.texto(this,
            if (s.voz) "Dice el monto y quién pagó" else "Desactivado: solo sonará la notificación", 12.5f, Ui.GRIS)
        val textos = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        textos.addView(Ui.texto(this, "Leer pagos en voz alta", 15f, Ui.TINTA,
            typeface = Ui.MEDIUM, maxLines = 2))
        textos.addView(sub)
        Ui.agregar(fila, textos, 0, -2, 1f)

        val sw = com.google.android.material.materialswitch.MaterialSwitch(this).apply {
            isChecked = s.voz
        }
        // Desactivar la voz pide confirmación.
        var ponerInterno = false
        // Turning on takes effect at once; turning off goes through a dialog. The flag makes the
        // listener ignore the checked changes it makes itself.
        sw.setOnCheckedChangeListener { v, on ->
            if (ponerInterno) return@setOnCheckedChangeListener
            if (on) {
                s.voz = true
                sub.text = "Dice el monto y quién pagó"
                return@setOnCheckedChangeListener
            }
            // Vuelve a su sitio mientras se pide confirmación: el cambio sólo
            // cuenta si el usuario lo confirma.
            ponerInterno = true
            // Setting the switch back fires this listener again; ponerInterno makes that nested
            // call return at once.
            v.isChecked = true
            ponerInterno = false
            // Cancel leaves the switch on and s.voz true. Only the positive button writes the
            // preference.
            MaterialAlertDialogBuilder(this)
                .setTitle("¿Desactivar la voz?")
                .setMessage("Ya no se leerá en voz alta el monto ni quién pagó. Solo sonará la notificación.")
                .setPositiveButton("Desactivar") { _, _ ->
                    s.voz = false
                    // Same guard as above, so unchecking the switch here does not reopen the
                    // dialog.
                    ponerInterno = true
                    v.isChecked = false
                    ponerInterno = false
                    sub.text = "Desactivado: solo sonará la notificación"
                }
                .setNegativeButton("Cancelar", null)
                .show()
        }
        // The switch is the last child of the row.
        fila.addView(sw)
        // tocar la fila también alterna
        fila.setOnClickListener { sw.toggle() }
        // The row goes into its own card.
        tarjeta.addView(fila)
        cuerpo.addView(tarjeta)
    }

    // -------------------- pagos recibidos (empleado) ---------------------

    private fun cargarPagosServidor() {
        // Runs on the same executor as the profile refresh. A failed fetch is ignored and the
        // cached list stays.
        bg.execute {
            val r = runCatching { Supa(this).ultimosPagos() }
            r.onSuccess { arr ->
                UltimosPagos.guardar(this, arr)
                // Rebuilds only on success, after the cache has been written.
                runOnUiThread { construir() }
            }
        }
    }

    // ----------------------------- vistas -------------------------------

    private fun listaPagos(cuerpo: LinearLayout, h: JSONArray) {
        // An empty history shows a heading and a placeholder card, and nothing else.
        if (h.length() == 0) {
            cuerpo.addView(Ui.texto(this, if (s.esDueno) "Pagos capturados aquí" else "Pagos del negocio", 17f, Ui.TINTA,
                typeface = Ui.BOLD).apply {
                setPadding(Ui.dp(this@MainActivity, 4), Ui.dp(this@MainActivity, 10),
                    Ui.dp(this@MainActivity, 4), Ui.dp(this@MainActivity, 10))
            })
            val v = Ui.tarjeta(this, pad = 0)
            val cc = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
                setPadding(Ui.dp(this@MainActivity, 24), Ui.dp(this@MainActivity, 34),
                    Ui.dp(this@MainActivity, 24), Ui.dp(this@MainActivity, 34))
            }
            cc.addView(Ui.iconoCirculo(this, R.drawable.i_bell, Ui.MORADO, Ui.LILA, 56, 26).apply {
                (layoutParams as LinearLayout.LayoutParams).bottomMargin = Ui.dp(this@MainActivity, 14)
            })
            cc.addView(Ui.texto(this, "Aún no hay pagos", 16f, Ui.TINTA, typeface = Ui.BOLD,
                maxLines = 4).apply { gravity = Gravity.CENTER })
            cc.addView(Ui.texto(this,
                if (s.esDueno) "Cuando llegue un Yape, Interbank o BBVA a este celular aparecerá aquí y se avisará a tu equipo."
                else "Cuando el negocio reciba un pago te avisaremos con sonido y aparecerá aquí.",
                13.5f, Ui.GRIS).apply { gravity = Gravity.CENTER })
            v.addView(cc)
            cuerpo.addView(v)
            return
        }

        // Resalta el pago más nuevo si cambió desde la última vez que se pintó
        // la lista, comparando su clave con la del que estaba arriba.
        val p0 = h.getJSONObject(0)
        // Identifies the top payment by dedup_key, or by id when the key is blank.
        val idUltimo = p0.optString("dedup_key").let { if (it.isBlank()) p0.optString("id") else it }
        // The first build has no previous key, so nothing is highlighted. Later, key B replacing
        // key A at the top highlights the first row once.
        val resaltarUltimo = ultimoArriba != null && ultimoArriba != idUltimo
        // Updated on every build, so a rebuild with the same top payment does not highlight it
        // again.
        ultimoArriba = idUltimo

        // Agrupa por día, en el orden en que vienen (más nuevo primero).
        // Se pintan hasta 30 pagos.
        val visible = minOf(h.length(), 30)
        // LinkedHashMap keeps the groups in first-seen order. Unparseable dates share a null key,
        // shown as Sin fecha, and days that reappear later join their first group.
        val grupos = LinkedHashMap<LocalDate?, MutableList<JSONObject>>()
        for (i in 0 until visible) {
            val p = h.getJSONObject(i)
            grupos.getOrPut(diaDe(p)) { mutableListOf() }.add(p)
        }

        var primerPago = true
        grupos.forEach { (dia, items) ->
            // Subtítulo del grupo + resumen del día
            val sum = items.filter { fuenteDe(it) != "prueba" && !it.isNull("amount") }.sumOf { it.optDouble("amount") }
            val cab = Ui.fila(this)
            cab.setPadding(Ui.dp(this@MainActivity, 4), Ui.dp(this@MainActivity, 10),
                Ui.dp(this@MainActivity, 4), Ui.dp(this@MainActivity, 10))
            Ui.agregar(cab, Ui.texto(this, nombreDia(dia), 16f, Ui.TINTA, typeface = Ui.BOLD), 0, -2, 1f)
            cab.addView(TextView(this).apply {
                text = "${items.size} pago${if (items.size == 1) "" else "s"}" +
                    if (s.verTotales) " · ${soles(sum)}" else ""
                textSize = 12.5f; setTextColor(Ui.GRIS); typeface = Ui.MEDIUM
            })
            cuerpo.addView(cab)

            val tarjeta = Ui.tarjeta(this, pad = 0)
            items.forEachIndexed { idx, p ->
                if (idx > 0) tarjeta.addView(Ui.divisor(this, 72))
                val fila = filaPago(p)
                tarjeta.addView(fila)
                // primerPago is shared across groups, so only the very first row on screen can be
                // highlighted.
                if (primerPago && resaltarUltimo) resaltar(fila)
                primerPago = false
            }
            cuerpo.addView(tarjeta)
        }
    }

    /**
     * Builds one tappable row: avatar, name and detail line, with the amount and, for owners, the
     * send state on the right.
     */
    private fun filaPago(p: JSONObject): View {
        val fuente = fuenteDe(p)
        val color = Ui.colorFuente(fuente)
        val nombre = nombreDe(p)
        val fila = Ui.fila(this, 14).apply {
            setPadding(Ui.dp(this@MainActivity, 16), Ui.dp(this@MainActivity, 14),
                Ui.dp(this@MainActivity, 18), Ui.dp(this@MainActivity, 14))
            isClickable = true
            foreground = ContextCompat.getDrawable(
                this@MainActivity, android.R.drawable.list_selector_background)
            setOnClickListener { detalle(p) }
        }
        fila.addView(Ui.avatar(this, nombre, color, suave(color), 42, 14f))
        val mid = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        mid.addView(Ui.texto(this, nombre, 15f, Ui.TINTA, typeface = Ui.MEDIUM, maxLines = 3).apply {
            maxLines = 1; ellipsize = android.text.TextUtils.TruncateAt.END
        })
        val sub = listOfNotNull(YapeParser.nombreFuente(fuente), horaCorta(p.optString("received_at")),
            codigoDe(p)?.let { "Cód. $it" }).joinToString(" · ")
        mid.addView(Ui.texto(this, sub, 12.5f, Ui.GRIS))
        Ui.agregar(fila, mid, 0, -2, 1f)
        val derecha = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.END
        }
        derecha.addView(TextView(this).apply {
            text = montoDe(p); textSize = 16f; typeface = Ui.BOLD
            // Test payments show their amount in gray instead of green.
            setTextColor(if (fuente == "prueba") Ui.GRIS else Ui.VERDE)
        })
        // Only owners see the send state; a missing enviado flag reads as pending.
        if (s.esDueno) {
            val env = p.optBoolean("enviado")
            derecha.addView(TextView(this).apply {
                text = if (env) "Enviado ✓" else "Pendiente"
                textSize = 11.5f; setTextColor(if (env) Ui.GRIS_CLARO else Ui.AMBAR); typeface = Ui.MEDIUM
                setPadding(0, Ui.dp(this@MainActivity, 3), 0, 0)
            })
        }
        fila.addView(derecha)
        return fila
    }

    /** Detalle del pago: hoja inferior, con el código de seguridad bien grande. */
    private fun detalle(p: JSONObject) {
        val fuente = fuenteDe(p)
        // A new sheet is built on each tap.
        val dialog = BottomSheetDialog(this)
        // Local container for the sheet; it shadows the activity's cont field inside this method.
        val cont = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(this@MainActivity, 24), Ui.dp(this@MainActivity, 8),
                Ui.dp(this@MainActivity, 24), Ui.dp(this@MainActivity, 24) + barraAbajo)
        }

        // Encabezado: ícono ✓ + monto enorme
        val head = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
        }
        head.addView(Ui.iconoCirculo(this, R.drawable.i_check, Ui.VERDE, Ui.VERDE_SUAVE, 60, 30).apply {
            (layoutParams as LinearLayout.LayoutParams).bottomMargin = Ui.dp(this@MainActivity, 12)
        })
        head.addView(Ui.texto(this, "Pago recibido por ${YapeParser.nombreFuente(fuente)}", 14f, Ui.GRIS,
            typeface = Ui.MEDIUM, maxLines = 6).apply {
            gravity = Gravity.CENTER
        })
        head.addView(Ui.texto(this, montoDe(p), 38f, Ui.TINTA, typeface = Ui.BLACK,
            maxLines = 6).apply { gravity = Gravity.CENTER; letterSpacing = -0.02f })
        head.addView(Ui.texto(this, "de ${nombreDe(p)}", 15.5f, Ui.TINTA, typeface = Ui.MEDIUM)
            .apply { gravity = Gravity.CENTER })
        head.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 20))
        cont.addView(head)

        // Código de seguridad: el dato clave para validar el pago
        val cod = codigoDe(p)
        // The security code box is shown only when the payment has a code.
        if (cod != null) {
            val box = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
                background = Ui.fondo(Ui.LILA, 16, null, this@MainActivity)
                setPadding(Ui.dp(this@MainActivity, 16), Ui.dp(this@MainActivity, 14),
                    Ui.dp(this@MainActivity, 16), Ui.dp(this@MainActivity, 14))
            }
            box.addView(Ui.etiqueta(this, "Código de seguridad", Ui.MORADO).apply {
                gravity = Gravity.CENTER
            })
            // Spaces out each digit for reading aloud: 482 becomes 4  8  2.
            val digitos = cod.toCharArray().joinToString("  ")
            box.addView(Ui.texto(this, digitos, 28f, Ui.MORADO, typeface = Ui.BLACK).apply {
                gravity = Gravity.CENTER
                setPadding(0, Ui.dp(this@MainActivity, 6), 0, 0)
            })
            box.layoutParams = LinearLayout.LayoutParams(-1, -2).apply {
                bottomMargin = Ui.dp(this@MainActivity, 16)
            }
            cont.addView(box)
        }

        // Datos
        val datos = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = Ui.fondo(0xFFFFFFFF.toInt(), 16, Ui.BORDE, this@MainActivity)
        }
        // Null when the timestamp does not parse, in which case the Fecha and Hora rows are left
        // out.
        val enLima = runCatching {
            OffsetDateTime.parse(p.optString("received_at")).atZoneSameInstant(lima)
        }.getOrNull()
        // Adds a divider before every row except the first, using the current child count.
        fun dato(a: String, b: String) {
            if (datos.childCount > 0) datos.addView(Ui.divisor(this, 16))
            val f = Ui.fila(this, 12).apply {
                setPadding(Ui.dp(this@MainActivity, 16), Ui.dp(this@MainActivity, 13),
                    Ui.dp(this@MainActivity, 16), Ui.dp(this@MainActivity, 13))
            }
            Ui.agregar(f, Ui.texto(this, a, 13.5f, Ui.GRIS), 0, -2, 1f)
            f.addView(TextView(this).apply {
                text = b; textSize = 14f; setTextColor(Ui.TINTA); typeface = Ui.MEDIUM
                gravity = Gravity.END
            }, LinearLayout.LayoutParams(0, -2, 1.6f))
            datos.addView(f)
        }
        dato("Medio", YapeParser.nombreFuente(fuente))
        dato("Monto", montoDe(p))
        dato("Quién pagó", nombreDe(p))
        if (enLima != null) {
            // The Spanish weekday comes out in lowercase, so replaceFirstChar capitalizes it.
            val fecha = enLima.format(DateTimeFormatter.ofPattern("EEEE d 'de' MMMM yyyy", Locale("es", "PE")))
                .replaceFirstChar { it.uppercase() }
            dato("Fecha", fecha)
            // 12-hour clock with seconds and the locale's AM/PM marker.
            val hora = enLima.format(DateTimeFormatter.ofPattern("hh:mm:ss a", Locale("es", "PE")))
            dato("Hora", hora)
        }
        // Only owners see whether the payment reached the team.
        if (s.esDueno) dato("Envío", if (p.optBoolean("enviado")) "Enviado a tu equipo ✓" else "Pendiente (sin internet)")
        cont.addView(datos)

        // Both blank text and the literal text null are treated as missing; optString yields that
        // text for a stored JSON null.
        val rawText = p.optString("raw_text").takeIf { it.isNotBlank() && it != "null" }
        if (rawText != null) {
            cont.addView(Ui.etiqueta(this, "Notificación original").apply {
                (layoutParams as LinearLayout.LayoutParams).topMargin = Ui.dp(this@MainActivity, 18)
                (layoutParams as LinearLayout.LayoutParams).bottomMargin = Ui.dp(this@MainActivity, 8)
            })
            cont.addView(Ui.texto(this, rawText, 13.5f, Ui.GRIS).apply {
                background = Ui.fondo(Ui.FONDO, 14, null, this@MainActivity)
                setPadding(Ui.dp(this@MainActivity, 14), Ui.dp(this@MainActivity, 12),
                    Ui.dp(this@MainActivity, 14), Ui.dp(this@MainActivity, 12))
                setTextIsSelectable(true)
            })
        }
        cont.addView(Ui.boton(this, "Listo", Ui.Estilo.TONAL, sizeDp = 50) { dialog.dismiss() }
            .apply { (layoutParams as LinearLayout.LayoutParams).topMargin = Ui.dp(this@MainActivity, 20) })

        // The ScrollView lets a long notification text scroll inside the sheet.
        dialog.setContentView(ScrollView(this).apply { addView(cont) })
        // Opens fully expanded, and skipCollapsed makes a downward drag hide the sheet instead of
        // stopping halfway.
        dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        dialog.behavior.skipCollapsed = true
        dialog.show()
    }

    /**
     * Each call creates its own drawable so the fade changes only this row's background.
     */
    private fun resaltar(v: View) {
        val d = GradientDrawable().apply { setColor(Ui.VERDE_SUAVE) }
        v.background = d
        // Animación de entrada del pago nuevo; luego el fondo se desvanece
        Ui.aparecer(v, 0, -12)
        // Holds full green for 1.2 s, then fades the alpha from 255 to 0 over another 1.2 s.
        ValueAnimator.ofInt(255, 0).apply {
            startDelay = 1200; duration = 1200
            addUpdateListener { d.alpha = it.animatedValue as Int }
        }.start()
    }

    /**
     * Footer after all cards: an owner-only panel button and the version line.
     */
    private fun pie(cuerpo: LinearLayout) {
        cuerpo.addView(Ui.espacio(this, 6))
        val panelUrl = "https://panel.example"
        if (s.esDueno && panelUrl.isNotBlank()) {
            cuerpo.addView(Ui.boton(this, "Abrir panel web", Ui.Estilo.BORDE, R.drawable.i_open) {
                startActivity(Intent(Intent.ACTION_VIEW, android.net.Uri.parse(panelUrl)))
            })
        }
        // The version text is fixed here in the code.
        cuerpo.addView(Ui.texto(this, "UPAY v1.1.0", 12f, Ui.GRIS_CLARO).apply {
            gravity = Gravity.CENTER
            (layoutParams as LinearLayout.LayoutParams).topMargin = Ui.dp(this@MainActivity, 10)
        })
    }

    // ------------------------------ datos / formato --------------------------

    private var suscripcion: JSONObject? = null

    /**
     * A blank or null source falls back to the default source name, so every row gets a color and
     * a label.
     */
    private fun fuenteDe(p: JSONObject): String = p.optString("source_app").takeIf { it.isNotBlank() && it != "null" } ?: "yape"
    /**
     * Returns null for a missing code, which callers use to skip the Cód. part and the code box.
     */
    private fun codigoDe(p: JSONObject): String? =
        p.optString("security_code").takeIf { it.isNotBlank() && it != "null" }
    /**
     * A null amount shows a dash instead of 0.00.
     */
    private fun montoDe(p: JSONObject): String =
        if (p.isNull("amount")) "S/ —" else soles(p.optDouble("amount"))

    /**
     * Dates are compared in Lima time. null gives Sin fecha, today Hoy, the day before Ayer, and
     * any other day its capitalized weekday, day and month.
     */
    private fun nombreDia(d: LocalDate?): String {
        val hoy = LocalDate.now(lima)
        return when (d) {
            null -> "Sin fecha"
            hoy -> "Hoy"
            hoy.minusDays(1) -> "Ayer"
            else -> d.format(DateTimeFormatter.ofPattern("EEEE d 'de' MMMM", Locale("es", "PE")))
                .replaceFirstChar { it.uppercase() }
        }
    }

    /**
     * Short 12-hour time for list rows; empty text when parsing fails.
     */
    private fun horaCorta(iso: String): String = runCatching {
        OffsetDateTime.parse(iso).atZoneSameInstant(lima).format(DateTimeFormatter.ofPattern("hh:mm a", Locale("es", "PE")))
    }.getOrDefault("")

    /**
     * Today gives 14:05, the day before gives Ayer 14:05, and older days give day/month plus time.
     * A parse failure returns the raw text as received.
     */
    private fun hora(iso: String): String {
        return runCatching {
            val enLima = OffsetDateTime.parse(iso).atZoneSameInstant(lima)
            val hoy = LocalDate.now(lima)
            when (enLima.toLocalDate()) {
                hoy -> enLima.format(DateTimeFormatter.ofPattern("HH:mm"))
                hoy.minusDays(1) -> "Ayer ${enLima.format(DateTimeFormatter.ofPattern("HH:mm"))}"
                else -> enLima.format(DateTimeFormatter.ofPattern("dd/MM HH:mm"))
            }
        }.getOrDefault(iso)
    }

    /**
     * Whole minutes between the timestamp and now: 0 gives Ahora, 45 gives Hace 45 min, 130 gives
     * Hace 2 h and 3000 gives Hace 2 d. A future time gives a negative count, which also reads
     * Ahora.
     */
    private fun hace(iso: String): String = runCatching {
        val min = Duration.between(OffsetDateTime.parse(iso).toInstant(), Instant.now()).toMinutes()
        when {
            min < 1 -> "Ahora"
            min < 60 -> "Hace $min min"
            min < 1440 -> "Hace ${min / 60} h"
            else -> "Hace ${min / 1440} d"
        }
    }.getOrDefault("")

    /**
     * The warning text depends on the role: owners stop capturing, employees stop receiving.
     */
    private fun confirmarSalida() {
        val msg = if (s.esDueno) "Este celular dejará de capturar los pagos del negocio."
                  else "Dejarás de recibir los avisos de pago en este celular."
        MaterialAlertDialogBuilder(this)
            .setTitle("¿Cerrar sesión?")
            .setMessage(msg)
            .setPositiveButton("Cerrar sesión") { _, _ -> salir() }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    /**
     * Stops the service and clears the queue, the cached list and the session before opening
     * login. The login intent carries the optional aviso text and, unlike irAlLogin, no
     * task-clearing flags.
     */
    private fun salir(aviso: String? = null) {
        RealtimeService.detener(this)
        PaymentQueue.borrarTodo(this)
        // Writing an empty array makes the next account start with an empty list.
        UltimosPagos.guardar(this, JSONArray())
        s.limpiar()
        startActivity(Intent(this, LoginActivity::class.java).putExtra("aviso", aviso))
        finish()
    }

    /**
     * Keeps the RGB bits and sets alpha to 0x1F, about 12 percent. `and` and `or` apply left to
     * right: 0xFF7B2FF7 becomes 0x1F7B2FF7.
     */
    private fun suave(col: Int) = col and 0x00FFFFFF or 0x1F000000
}

// Datos y formato que también usa DuenoActivity.

internal val lima: ZoneId = ZoneId.of("America/Lima")

/**
 * Blank names and a stored JSON null both show as Sin nombre.
 */
internal fun nombreDe(p: JSONObject): String = p.optString("sender_name").takeIf { it.isNotBlank() && it != "null" } ?: "Sin nombre"

/**
 * Returns the Lima calendar day, or null when received_at does not parse; listaPagos groups those
 * under Sin fecha.
 */
internal fun diaDe(p: JSONObject): LocalDate? =
    runCatching { OffsetDateTime.parse(p.optString("received_at")).atZoneSameInstant(lima).toLocalDate() }.getOrNull()

/**
 * Locale.US fixes a comma for thousands and a dot for decimals whatever the device language:
 * 1234.5 becomes S/ 1,234.50.
 */
internal fun soles(v: Double) = "S/ ${String.format(Locale.US, "%,.2f", v)}"
