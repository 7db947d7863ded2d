/*
 * Opens DuenoActivity over seeded SupabaseLocal data and checks the weekly chart, today's total,
 * the three rankings, choosing this phone's branch, opening capture and the return to login. abrir
 * waits for the "Elegir sucursal" button, which appears only once active branches are loaded, so
 * the checks run on loaded data.
 */
package pe.talvelix.app

import android.app.Dialog
import androidx.appcompat.app.AlertDialog
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import pe.talvelix.stubs.SupabaseLocal

@RunWith(RobolectricTestRunner::class)
class DuenoTest : ConStandIn() {
    private val lima = ZoneId.of("America/Lima")
    private val dueno get() = id("dueno@upay.pe")

    private fun abrir(): DuenoActivity {
        ingresar("dueno@upay.pe", "dueno123")
        val a = Robolectric.buildActivity(DuenoActivity::class.java).setup().get()
        esperar { textos(a.window.decorView).contains("Elegir sucursal") }
        return a
    }

    /**
     * Noon in the lima zone keeps each payment on its intended date whatever the machine's time
     * zone.
     */
    private fun alMediodia(d: LocalDate, p: org.json.JSONObject) =
        p.put("received_at", d.atTime(12, 0).atZone(lima).toInstant().toString())

    @Test fun tableroDeLaSemanaYRankings() {
        val hoy = LocalDate.now(lima)
        val lunes = hoy.with(DayOfWeek.MONDAY)
        SupabaseLocal.insertarPago(alMediodia(lunes, pago(dueno, 10.0, "Juan", sucursal = 1)))
        SupabaseLocal.insertarPago(alMediodia(hoy, pago(dueno, 50.0, "Ana", fuente = "interbank", sucursal = 2)))
        SupabaseLocal.insertarPago(alMediodia(hoy, pago(dueno, 20.0, "Juan")))
        // A payment with the "prueba" source must stay out of every total and ranking.
        SupabaseLocal.insertarPago(alMediodia(hoy, pago(dueno, 0.10, "PRUEBA UPAY", fuente = "prueba")))
        val a = abrir()
        val grafico = vistas(a.window.decorView).filterIsInstance<GraficoBarras>().single()
        // The first draw has no payments, so this waits for the redraw after the load.
        esperar { grafico.barras.sumOf { it.valor } > 0 }
        // Monday holds 10 and today 70 (50 + 20); when today is Monday, both fall on the same bar
        // and give 80.
        val esperado = (0..6L).map { lunes.plusDays(it) }.map { d ->
            (if (d == lunes) 10.0 else 0.0) + (if (d == hoy) 70.0 else 0.0) to d.isAfter(hoy)
        }
        assertEquals(esperado, grafico.barras.map { it.valor to it.futuro })
        val t = textos(a.window.decorView)
        // Today's total is 70, or 80 when today is Monday, because the Monday payment then also
        // counts as today's.
        assertEquals(if (hoy == lunes) "S/ 80.00" else "S/ 70.00", t[t.indexOf("Cobrado hoy") + 1])
        // The title is expected upper-cased among the texts, followed by three texts per row, so
        // six texts cover the first two rows.
        fun ranking(titulo: String) = t.subList(t.indexOf(titulo.uppercase()) + 1, t.indexOf(titulo.uppercase()) + 7)
        assertEquals(listOf("Ana", "1 pago", "S/ 50.00", "Juan", "2 pagos", "S/ 30.00"), ranking("Quién pagó más"))
        assertEquals(listOf("Interbank", "1 pago", "S/ 50.00", "Yape", "2 pagos", "S/ 30.00"), ranking("Por app de pago"))
        // The branch-2 payment is named from the loaded branches and the one without a branch
        // falls under "Sin sucursal"; branch 1's 10.0 is the third row, beyond the six texts
        // checked.
        assertEquals(listOf("Mercado Central", "1 pago", "S/ 50.00", "Sin sucursal", "1 pago", "S/ 20.00"), ranking("Por sucursal"))
    }

    @Test fun sucursalElegidaViajaConElSiguientePago() {
        val a = abrir()
        tocar(a.window.decorView, "Elegir sucursal")
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        // Solo las sucursales activas del negocio.
        assertEquals(2, d.listView.adapter.count)
        // Picks the second entry, which must be the branch with id 2.
        shadowOf(d.listView).performItemClick(1)
        assertEquals(2L, Session(ctx).sucursalCelularId)
        assertTrue(textos(a.window.decorView).contains("Mercado Central"))
        // A capture made after the choice must carry the chosen branch id to the server.
        PaymentQueue.capturar(ctx, null, "Ana te envió un pago por S/ 8", System.currentTimeMillis(), "k1")
        esperar { SupabaseLocal.pagosDe(dueno).isNotEmpty() }
        assertEquals(2L, SupabaseLocal.pagosDe(dueno).single().getLong("branch_id"))
    }

    @Test fun botonAbreLaCapturaDelDueno() {
        val a = abrir()
        tocar(a.window.decorView, "Captura de este celular")
        // Starts MainActivity with the very intent the button sent, so the CAPTURA extra is
        // included.
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
        assertFalse(main.isFinishing)
        val raiz = main.window.decorView
        assertTrue(textos(raiz).containsAll(listOf("Pagos capturados aquí", "Abrir panel web", "Captura detenida")))
        tocar(raiz, "Pago de prueba")
        esperar { SupabaseLocal.pagosDe(dueno).any { it.getString("source_app") == "prueba" } }
        esperar { textos(raiz).contains("PRUEBA UPAY") }
    }

    @Test fun sinSesionVuelveAlLogin() {
        // The controller is built before login and set up after it, so onCreate finds a session.
        val c = Robolectric.buildActivity(DuenoActivity::class.java)
        ingresar("dueno@upay.pe", "dueno123")
        val a = c.setup().get()
        Session(ctx).limpiar()
        // Pause and resume runs onResume, which now finds the cleared session.
        c.pause().resume()
        assertEquals(LoginActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }
}
