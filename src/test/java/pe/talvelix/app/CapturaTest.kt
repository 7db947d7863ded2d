/*
 * Drives YapeNotificationListener directly with built notifications and checks, through
 * SupabaseLocal and PaymentQueue, what gets queued and uploaded. The first test covers a payment
 * reaching the server, a repeated notice adding no second row, and a payment that stays pending
 * while the server is stopped and uploads once it returns. The second test checks the filters: no
 * session, an employee session, an unsupported package and a group summary all leave the history
 * empty.
 */
package pe.talvelix.app

import android.app.Notification
import android.os.Process
import android.service.notification.StatusBarNotification
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import pe.talvelix.stubs.SupabaseLocal

/** Dueño: el aviso de Yape se captura y se sube al stand-in. */
@RunWith(RobolectricTestRunner::class)
class CapturaTest : ConStandIn() {
    private val dueno get() = id("dueno@upay.pe")
    /**
     * Built on first use rather than at construction.
     */
    private val listener by lazy { Robolectric.buildService(YapeNotificationListener::class.java).create().get() }

    /**
     * Fixed title plus the given text; id makes a later notice distinct, and resumen marks it as a
     * group summary.
     */
    private fun aviso(texto: String, pkg: String = YapeParser.YAPE_PACKAGE, resumen: Boolean = false, id: Int = 7) =
        StatusBarNotification(pkg, pkg, id, null, 0, 0, 0,
            Notification.Builder(ctx, "x").setContentTitle("Confirmación de Pago").setContentText(texto)
                .setGroup("g").setGroupSummary(resumen).build(),
            Process.myUserHandle(), System.currentTimeMillis())

    @Test fun avisoDeYapeTerminaGuardadoYSinDuplicar() {
        ingresar("dueno@upay.pe", "dueno123")
        val texto = "Juan Pérez te envió un pago por S/ 15.50. El cód. de seguridad es: 123"
        listener.onNotificationPosted(aviso(texto))
        // Waits for both the empty queue and the stored row, because the upload runs off the main
        // thread.
        esperar { PaymentQueue.pendientes(ctx) == 0 && SupabaseLocal.pagosDe(dueno).isNotEmpty() }
        val guardado = SupabaseLocal.pagosDe(dueno).single()
        assertEquals(15.5, guardado.getDouble("amount"), 0.0)
        assertEquals("Juan Pérez", guardado.getString("sender_name"))
        assertEquals("123", guardado.getString("security_code"))
        assertTrue(PaymentQueue.historial(ctx).getJSONObject(0).getBoolean("enviado"))

        // The same text and id again; the server must still hold one row.
        listener.onNotificationPosted(aviso(texto))
        enviarYEsperar()
        assertEquals(1, SupabaseLocal.pagosDe(dueno).size)

        // Sin servidor queda pendiente; al volver, enviar lo sube.
        SupabaseLocal.detener()
        // A different id and text, so this notice counts as a new payment.
        listener.onNotificationPosted(aviso("Ana te envió un pago por S/ 3", id = 8))
        enviarYEsperar()
        // With SupabaseLocal stopped, the send finishes but the payment stays queued.
        assertEquals(1, PaymentQueue.pendientes(ctx))
        SupabaseLocal.iniciar()
        enviarYEsperar()
        assertEquals(0, PaymentQueue.pendientes(ctx))
        assertEquals(2, SupabaseLocal.pagosDe(dueno).size)
    }

    @Test fun noSeEncolaLoQueNoEsDeUnaAppSoportadaNiUnResumenNiSinDueno() {
        val texto = "Juan te envió un pago por S/ 5"
        listener.onNotificationPosted(aviso(texto))
        ingresar("empleado@upay.pe", "empleado123")
        listener.onNotificationPosted(aviso(texto))
        Session(ctx).limpiar()
        ingresar("dueno@upay.pe", "dueno123")
        listener.onNotificationPosted(aviso(texto, pkg = "com.whatsapp"))
        listener.onNotificationPosted(aviso(texto, resumen = true))
        assertEquals(0, PaymentQueue.historial(ctx).length())
        // A supported package other than the default one is queued and tagged with its own source.
        listener.onNotificationPosted(aviso(texto, pkg = "com.bbva.nxt_peru"))
        assertEquals("bbva", PaymentQueue.historial(ctx).getJSONObject(0).getString("source_app"))
    }
}
