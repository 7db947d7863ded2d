/*
 * Exercises MainActivity for several roles and states, BootReceiver and GraficoBarras's touch
 * handling, with payments inserted straight into SupabaseLocal. abrir logs in before building the
 * activity and passes the CAPTURA extra, so the owner's capture view can be chosen. Dialog flows
 * read the latest dialog, press one of its buttons and then drain the main looper. The boot test
 * checks that no service starts without a session, that the service starts once there is one, and
 * that a capture left pending while the server was down is uploaded after boot.
 */
package pe.talvelix.app

import android.content.Intent
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.google.android.material.materialswitch.MaterialSwitch
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import pe.talvelix.stubs.SupabaseLocal

/** MainActivity para cada rol, el arranque del celular y el gráfico. */
@RunWith(RobolectricTestRunner::class)
class PantallaTest : ConStandIn() {
    private val lima = ZoneId.of("America/Lima")
    private val dueno get() = id("dueno@upay.pe")

    private fun abrir(email: String, clave: String, captura: Boolean = false): MainActivity {
        ingresar(email, clave)
        val i = Intent(ctx, MainActivity::class.java).putExtra(DuenoActivity.CAPTURA, captura)
        return Robolectric.buildActivity(MainActivity::class.java, i).setup().get()
    }

    private fun raiz(a: MainActivity): View = a.window.decorView
    /**
     * Acts on the most recent dialog only, so it must be called right after that dialog opens.
     */
    private fun pulsar(boton: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(boton).performClick()
        esperar { true }
    }

    /**
     * One payment yesterday and two dated today, so today shows 2 payments totalling 10 + 25.5 =
     * 35.50 and yesterday shows 1 payment of 12.00.
     */
    private fun conPagos() {
        val hoy = LocalDate.now(lima)
        fun a(d: LocalDate, h: Int, p: org.json.JSONObject) =
            SupabaseLocal.insertarPago(p.put("received_at", d.atTime(h, 0).atZone(lima).toInstant().toString()))
        a(hoy.minusDays(1), 12, pago(dueno, 12.0, "Rosa Díaz"))
        a(hoy, 0, pago(dueno, 10.0, "Juan Pérez"))
        a(hoy, 0, pago(dueno, 25.5, "Ana Ríos", codigo = "482").put("received_at",
            java.time.Instant.now().minusSeconds(60).toString()))
    }

    @Test fun pantallaDelEmpleado() {
        conPagos()
        val a = abrir("empleado@upay.pe", "empleado123")
        // "Ayer" appears only after the loaded list includes yesterday's payment.
        esperar { textos(raiz(a)).contains("Ayer") }
        val t = textos(raiz(a))
        assertTrue(t.containsAll(listOf("Avisos detenidos", "Activar avisos", "ÚLTIMO PAGO", "S/ 25.50",
            "Hoy", "2 pagos · S/ 35.50", "1 pago · S/ 12.00")))
        tocar(raiz(a), "Ver detalle")
        // The security code is shown with its digits spaced apart.
        assertTrue(textos(ShadowDialog.getLatestDialog().window!!.decorView).contains("4  8  2"))
    }

    @Test fun empleadoSinPermisoNoVeTotales() {
        conPagos()
        // This employee's role hides totals: the payment count shows but the daily total does not.
        val a = abrir("cajero@upay.pe", "cajero123")
        esperar { textos(raiz(a)).contains("Ayer") }
        val t = textos(raiz(a))
        assertTrue(t.contains("2 pagos"))
        assertFalse(t.contains("Cobrado hoy"))
    }

    @Test fun apagarLaVozPidePermiso() {
        val a = abrir("empleado@upay.pe", "empleado123")
        val sw = vistas(raiz(a)).filterIsInstance<MaterialSwitch>().single()
        sw.performClick()
        // Cancelling the confirmation keeps both the switch and the saved voice setting on;
        // confirming turns both off.
        pulsar(AlertDialog.BUTTON_NEGATIVE)
        assertTrue(sw.isChecked); assertTrue(Session(ctx).voz)
        sw.performClick()
        pulsar(AlertDialog.BUTTON_POSITIVE)
        assertFalse(sw.isChecked); assertFalse(Session(ctx).voz)
    }

    @Test fun servicioSuspendidoYRenovacion() {
        // Opened with CAPTURA so the capture view runs for a suspended account.
        val a = abrir("suspendido@upay.pe", "suspendido123", captura = true)
        esperar { textos(raiz(a)).contains("Servicio suspendido") }
        tocar(raiz(a), "Renovar por WhatsApp")
        val i = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("wa.me", i.data!!.host)
    }

    @Test fun superAdminSoloVeSuTarjeta() {
        val a = abrir("admin@upay.pe", "admin123")
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val t = textos(raiz(a))
        assertTrue(t.containsAll(listOf("Cuenta de super admin", "UPAY v1.1.0")))
        // The super admin gets only the account card, with no payments card and no totals.
        assertFalse(t.contains("Pagos del negocio"))
        assertFalse(t.contains("Cobrado hoy"))
    }

    @Test fun cerrarSesionLimpiaTodo() {
        val a = abrir("empleado@upay.pe", "empleado123")
        // Voice is set off and one recent payment is stored before logout, so the checks below
        // show the state logout leaves.
        Session(ctx).voz = false
        UltimosPagos.guardar(ctx, org.json.JSONArray().put(pago(dueno, 1.0, "X").put("id", 5)))
        vistas(raiz(a)).first { it.contentDescription == "Cerrar sesión" }.performClick()
        pulsar(AlertDialog.BUTTON_POSITIVE)
        assertFalse(Session(ctx).logueado)
        assertFalse(Session(ctx).voz)
        assertEquals(0, UltimosPagos.lista(ctx).length())
        assertEquals(0, PaymentQueue.historial(ctx).length())
        assertEquals(RealtimeService::class.java.name, shadowOf(a).nextStoppedService.component!!.className)
        // Drains every started activity, since logout may start more than one.
        val abiertas = generateSequence { shadowOf(a).nextStartedActivity }.mapNotNull { it.component?.className }
        assertTrue(LoginActivity::class.java.name in abiertas.toList())
    }

    @Test fun alEncenderElCelular() {
        val app = shadowOf(ctx)
        BootReceiver().onReceive(ctx, Intent(Intent.ACTION_BOOT_COMPLETED))
        // Without a session, the boot broadcast starts no service.
        assertNull(app.nextStartedService)
        ingresar("empleado@upay.pe", "empleado123")
        BootReceiver().onReceive(ctx, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(RealtimeService::class.java.name, app.nextStartedService.component!!.className)
        Session(ctx).limpiar()
        ingresar("dueno@upay.pe", "dueno123")
        // The capture happens while SupabaseLocal is stopped, so it stays pending until the boot
        // broadcast uploads it.
        SupabaseLocal.detener()
        PaymentQueue.capturar(ctx, null, "Ana te envió un pago por S/ 8", System.currentTimeMillis(), "k")
        SupabaseLocal.iniciar()
        BootReceiver().onReceive(ctx, Intent(Intent.ACTION_BOOT_COMPLETED))
        esperar { PaymentQueue.pendientes(ctx) == 0 }
        assertEquals(1, SupabaseLocal.pagosDe(dueno).size)
    }

    @Test fun tocarElGraficoSeleccionaLaBarra() {
        val g = GraficoBarras(ctx)
        g.fijar(listOf(GraficoBarras.Barra("Lu", 5.0), GraficoBarras.Barra("Ma", 8.0),
            GraficoBarras.Barra("Mi", 0.0, futuro = true)), 0)
        g.layout(0, 0, 300, 200)
        // seleccion is private, so it is read through reflection.
        val sel = GraficoBarras::class.java.getDeclaredField("seleccion").apply { isAccessible = true }
        fun tocar(x: Float) = g.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 50f, 0))
        // Over a 300-pixel width, x = 150 is expected to select index 1, and the touch at x = 250,
        // with the third bar marked future, is expected to leave it at 1.
        tocar(150f); assertEquals(1, sel.get(g))
        tocar(250f); assertEquals(1, sel.get(g))
    }
}
