/*
 * Builds the owner's home screen from this week's payments and the business's branches. onCreate
 * sends a user with no session to login and a non-owner to MainActivity before any view exists.
 * Otherwise it draws once with the data it already holds and starts cargar, which loads on a
 * single background thread and redraws through inicio on the UI thread. inicio clears and rebuilds
 * every view on each call, so it also refreshes the screen after a branch is chosen. pagos and
 * sucursales are only replaced on the UI thread, and a failed load leaves them as they were.
 */
package pe.talvelix.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.time.DayOfWeek
import java.time.LocalDate
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Inicio del dueño: lo cobrado hoy, el gráfico de la semana, los rankings del negocio,
 * la sucursal de este celular y el acceso a la captura de pagos (MainActivity).
 */
class DuenoActivity : AppCompatActivity() {

    companion object {
        /** Extra con el que MainActivity se queda abierta para el dueño (captura de este celular). */
        const val CAPTURA = "captura"
    }

    private lateinit var s: Session
    private lateinit var cont: LinearLayout
    /**
     * A single thread, so loads queued by cargar run one after another; it is shut down in
     * onDestroy.
     */
    private val bg = Executors.newSingleThreadExecutor()

    // Lo último que se pudo cargar; si una carga falla, se sigue mostrando esto.
    private var pagos = JSONArray()
    /**
     * Replaced only by a non-empty result, so an empty or failed branch load keeps the previous
     * list.
     */
    private var sucursales: List<JSONObject> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        s = Session(this)
        // The session check runs before the role check, and each one returns so no views are built
        // for an activity that is finishing.
        if (!s.logueado) { startActivity(Intent(this, LoginActivity::class.java)); finish(); return }
        if (!s.esDueno) { startActivity(Intent(this, MainActivity::class.java)); finish(); return }

        Ui.pantallaCompleta(this)
        cont = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        setContentView(ScrollView(this).apply {
            setBackgroundColor(Ui.FONDO)
            overScrollMode = View.OVER_SCROLL_NEVER
            addView(cont, FrameLayout.LayoutParams(-1, -2))
        })
        Ui.respetarBarras(cont, top = true, bottom = true)
        // Draws at once with empty data (zero totals and the "no payments" text) so the screen is
        // not blank while cargar runs.
        inicio()
        cargar()
    }

    override fun onResume() {
        super.onResume()
        // El dueño pudo cerrar sesión desde la pantalla de captura.
        if (::s.isInitialized && !s.logueado) {
            // CLEAR_TASK with NEW_TASK empties the back stack, so Back from login does not return
            // to this screen or the capture screen.
            startActivity(Intent(this, LoginActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
            finish()
        }
    }

    // Como en MainActivity: lo encolado termina y el hilo de bg se cierra.
    override fun onDestroy() { bg.shutdown(); super.onDestroy() }

    /** Pagos desde el lunes de esta semana (hora de Lima) y las sucursales del negocio. */
    private fun cargar() = bg.execute {
        // Monday at 00:00 in the lima zone, as an ISO-8601 instant. with(MONDAY) stays in the same
        // Monday-to-Sunday week, so a Wednesday goes back two days and a Sunday goes back six.
        val desde = LocalDate.now(lima).with(DayOfWeek.MONDAY).atStartOfDay(lima).toInstant().toString()
        val supa = Supa(this)
        // Only the payments call is wrapped, so a failure there keeps the old pagos and the screen
        // still redraws.
        val r = runCatching { supa.pagosDesde(desde) }
        val suc = supa.sucursales()
        // The fields are written on the UI thread, the same thread on which inicio reads them.
        runOnUiThread {
            r.onSuccess { pagos = it }
            if (suc.isNotEmpty()) sucursales = suc
            inicio()
        }
    }

    private fun inicio() {
        // A load that finishes after the activity has begun finishing does not rebuild views.
        if (isFinishing) return
        cont.removeAllViews()
        val hoy = LocalDate.now(lima)
        val lunes = hoy.with(DayOfWeek.MONDAY)
        // Los pagos de prueba no entran a ningún total.
        val lista = (0 until pagos.length()).map { pagos.getJSONObject(it) }
            .filter { it.optString("source_app") != "prueba" }
        // Keyed by the date diaDe returns; a day with no payments has no entry, hence the orEmpty
        // calls.
        val porDia = lista.groupBy { diaDe(it) }
        val deHoy = porDia[hoy].orEmpty()

        val cab = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = Ui.gradiente(this@DuenoActivity, intArrayOf(Ui.MORADO_OSC, Ui.MORADO, Ui.MORADO_CLARO),
                floatArrayOf(0f, 0f, 0f, 0f, 30f, 30f, 30f, 30f))
            setPadding(Ui.dp(this@DuenoActivity, 20), Ui.dp(this@DuenoActivity, 18),
                Ui.dp(this@DuenoActivity, 20), Ui.dp(this@DuenoActivity, 22))
        }
        // A missing or blank business name falls back to a fixed label.
        cab.addView(Ui.texto(this, s.businessName?.takeIf { it.isNotBlank() } ?: "Mi negocio", 21f,
            0xFFFFFFFF.toInt(), typeface = Ui.BOLD, abajo = 16))
        cab.addView(Ui.texto(this, "Cobrado hoy", 12.5f, 0xB3FFFFFF.toInt()))
        cab.addView(Ui.texto(this, soles(deHoy.sumOf { monto(it) }), 30f, 0xFFFFFFFF.toInt(), typeface = Ui.BLACK))
        // Singular only for exactly one payment, so zero reads "0 pagos".
        cab.addView(Ui.texto(this, "${deHoy.size} pago${if (deHoy.size == 1) "" else "s"} hoy", 13f, 0xCCFFFFFF.toInt()))
        cont.addView(cab)

        val cuerpo = Ui.columna(this)
        cont.addView(cuerpo)

        // Semana de lunes a domingo: una barra por día; los días que aún no llegan, tenues.
        val semana = Ui.tarjeta(this)
        semana.addView(Ui.etiqueta(this, "Esta semana"))
        val dias = listOf("Lu", "Ma", "Mi", "Ju", "Vi", "Sá", "Do")
        val barras = dias.mapIndexed { i, etiqueta ->
            val d = lunes.plusDays(i.toLong())
            // A day after today is flagged as future; on a Wednesday, Thursday to Sunday get true
            // and a zero total.
            GraficoBarras.Barra(etiqueta, porDia[d].orEmpty().sumOf { monto(it) }, d.isAfter(hoy))
        }
        // Today's index in the list: dayOfWeek.value runs from 1 (Monday) to 7 (Sunday), so
        // Wednesday gives 2.
        semana.addView(GraficoBarras(this).apply { fijar(barras, hoy.dayOfWeek.value - 1) },
            LinearLayout.LayoutParams(-1, Ui.dp(this, 170)))
        cuerpo.addView(semana)

        // Maps branch id to name. optLong gives 0 when branch_id is missing, so such a payment, or
        // one whose branch is not in the list, falls under "Sin sucursal".
        val nombres = sucursales.associate { it.optLong("id") to it.optString("name") }
        // Each ranking groups the same filtered week list and is sorted by total, highest first.
        ranking(cuerpo, "Quién pagó más", agrupar(lista) { nombreDe(it) }.sortedWith(TotalDescendente()))
        ranking(cuerpo, "Por app de pago", agrupar(lista) { YapeParser.nombreFuente(it.optString("source_app")) }
            .sortedWith(TotalDescendente()))
        ranking(cuerpo, "Por sucursal", agrupar(lista) { nombres[it.optLong("branch_id")] ?: "Sin sucursal" }
            .sortedWith(TotalDescendente()))

        tarjetaSucursal(cuerpo)
        cuerpo.addView(Ui.boton(this, "Captura de este celular", Ui.Estilo.PRIMARIO, R.drawable.i_bell) {
            // The CAPTURA extra set to true asks MainActivity to stay open for the owner.
            startActivity(Intent(this, MainActivity::class.java).putExtra(CAPTURA, true))
        })
    }

    /** (nombre, total, cantidad) por cada valor de [clave]. */
    private fun agrupar(lista: List<JSONObject>, clave: (JSONObject) -> String): List<Triple<String, Double, Int>> =
        lista.groupBy(clave).map { (k, v) -> Triple(k, v.sumOf { monto(it) }, v.size) }

    private fun ranking(cuerpo: LinearLayout, titulo: String, filas: List<Triple<String, Double, Int>>) {
        val t = Ui.tarjeta(this)
        t.addView(Ui.etiqueta(this, titulo))
        // With no groups, one placeholder line stands in for the rows.
        if (filas.isEmpty()) t.addView(Ui.texto(this, "Aún no hay pagos esta semana", 13.5f, Ui.GRIS))
        filas.forEach { (nombre, total, cuantos) ->
            val f = Ui.fila(this, 12).apply { setPadding(0, Ui.dp(this@DuenoActivity, 10), 0, 0) }
            val c = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
            c.addView(Ui.texto(this, nombre, 15f, Ui.TINTA, typeface = Ui.MEDIUM, maxLines = 1))
            c.addView(Ui.texto(this, "$cuantos pago${if (cuantos == 1) "" else "s"}", 12.5f, Ui.GRIS))
            // Width 0 with weight 1 lets the name column take the free space, which pushes the
            // total to the right edge.
            Ui.agregar(f, c, 0, -2, 1f)
            f.addView(TextView(this).apply {
                text = soles(total); textSize = 15f; typeface = Ui.BOLD; setTextColor(Ui.VERDE)
            })
            t.addView(f)
        }
        cuerpo.addView(t)
    }

    /** Sucursal con la que se suben los pagos que capture este celular. */
    private fun tarjetaSucursal(cuerpo: LinearLayout) {
        val t = Ui.tarjeta(this)
        t.addView(Ui.etiqueta(this, "Sucursal de este celular"))
        t.addView(Ui.texto(this, s.sucursalCelularNombre ?: "Ninguna elegida", 16f, Ui.TINTA, typeface = Ui.BOLD))
        // A branch with no "active" field counts as active; only active branches are offered.
        val activas = sucursales.filter { it.optBoolean("active", true) }
        // With no active branches, the card shows only the current choice and no button.
        if (activas.isNotEmpty()) t.addView(Ui.boton(this, "Elegir sucursal", Ui.Estilo.TONAL, R.drawable.i_store) {
            MaterialAlertDialogBuilder(this)
                .setTitle("Sucursal de este celular")
                .setItems(activas.map { it.optString("name") }.toTypedArray()) { _, i ->
                    s.sucursalCelularId = activas[i].optLong("id")
                    s.sucursalCelularNombre = activas[i].optString("name")
                    // Redraws so the card shows the new name at once.
                    inicio()
                }
                .setNegativeButton("Cancelar", null)
                .show()
        })
        cuerpo.addView(t)
    }

    /**
     * A missing or JSON-null amount counts as zero, so such a payment still counts as a payment
     * but adds nothing to the totals.
     */
    private fun monto(p: JSONObject): Double = if (p.isNull("amount")) 0.0 else p.optDouble("amount")
}
