/*
 * Robolectric tests that start RealtimeService as the employee account, insert payments into the
 * SupabaseLocal server and check what the service produces: notification titles, the UltimosPagos
 * cache, spoken text and the status in RealtimeService.estado. They also cover reconnection after
 * the server stops and logout when the account is deactivated. Most tests go through iniciar, and
 * parar destroys whatever service was started.
 */
package pe.talvelix.app

import android.app.NotificationManager
import android.os.Looper
import android.speech.tts.TextToSpeech
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowTextToSpeech
import java.time.Duration
import pe.talvelix.stubs.SupabaseLocal

@RunWith(RobolectricTestRunner::class)
class RealtimeTest : ConStandIn() {
    private var svc: ServiceController<RealtimeService>? = null
    /**
     * Payments are stored under the owner's id; the server sends one on the employee's channel
     * only when that channel's owner filter and the employee's business both equal that id.
     */
    private val dueno get() = id("dueno@upay.pe")

    private fun iniciar(): RealtimeService {
        ingresar("empleado@upay.pe", "empleado123")
        svc = Robolectric.buildService(RealtimeService::class.java).create().startCommand(0, 1)
        // A timeout in esperar comes out as IllegalStateException; rethrowing it as an
        // AssertionError that carries the current status shows where the connection got stuck.
        try { esperar { RealtimeService.estado.startsWith("En vivo") } } catch (e: IllegalStateException) { throw AssertionError(RealtimeService.estado) }
        // "En vivo" llega con la unión al canal de pagos; la del canal de sesión puede ir detrás.
        esperar { SupabaseLocal.unidos("realtime:sesion:${id("empleado@upay.pe")}") == 1 }
        return svc!!.get()
    }

    @After fun parar() { svc?.destroy() }

    private fun titulos() = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications
        .map { it.extras.getString("android.title") }

    @Test fun empleadoRecibeCadaPagoEnVivo() {
        iniciar()
        assertEquals("En vivo ✓ esperando pagos", RealtimeService.estado)
        SupabaseLocal.insertarPago(pago(dueno, 25.5, "Juan Pérez", codigo = "482"))
        esperar { "Yape recibido · S/ 25.50" in titulos() }
        assertTrue(UltimosPagos.ya(ctx, 1))
        esperar { ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The test itself reports the speech engine ready by calling onInit with SUCCESS. Only
        // after that is the spoken text expected, with 25.5 read as 25 soles and 50 céntimos.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        esperar { tts.lastSpokenText != null }
        assertEquals("Yape recibido. 25 soles con 50 céntimos de Juan Pérez", tts.lastSpokenText)
    }

    @Test fun pagosPerdidosSeAnuncianSoloSiSonRecientes() {
        // Payment 1, two hours old, is cached as already seen. Payments 2 (3 minutes old) and 3
        // (40 minutes old) arrive while the service is off. On start both are cached, but only the
        // 3-minute one is notified, and the last id moves to 3.
        val viejo = SupabaseLocal.insertarPago(pago(dueno, 5.0, "Antes", haceMin = 120))
        UltimosPagos.guardar(ctx, JSONArray().put(viejo))
        SupabaseLocal.insertarPago(pago(dueno, 12.0, "Reciente", haceMin = 3))
        SupabaseLocal.insertarPago(pago(dueno, 30.0, "Tardío", haceMin = 40))
        iniciar()
        esperar { UltimosPagos.ya(ctx, 2) && UltimosPagos.ya(ctx, 3) }
        assertEquals(listOf("Yape recibido · S/ 12.00"), titulos().filter { it!!.startsWith("Yape") })
        assertEquals(3L, UltimosPagos.ultimoId(ctx))
    }

    @Test fun trasUnCorteSeReconectaYAnunciaLoPerdido() {
        iniciar()
        SupabaseLocal.insertarPago(pago(dueno, 10.0, "Antes"))
        esperar { UltimosPagos.ya(ctx, 1) }
        // Stopping the server closes the Realtime socket. Payment 2 is inserted while the server
        // is down and must be picked up after reconnecting.
        SupabaseLocal.detener()
        esperar { RealtimeService.estado == "Sin conexión, reintentando…" }
        SupabaseLocal.insertarPago(pago(dueno, 14.0, "Durante"))
        SupabaseLocal.iniciar()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))   // espera del primer reintento
        esperar { RealtimeService.estado == "En vivo ✓ esperando pagos" && UltimosPagos.ya(ctx, 2) }
        assertTrue("Yape recibido · S/ 14.00" in titulos())
    }

    @Test fun detenidoMientrasPideElTokenNoAbreConexion() {
        ingresar("empleado@upay.pe", "empleado123")
        Session(ctx).expiresAt = 0   // conectar() renueva el token por la red
        val c = Robolectric.buildService(RealtimeService::class.java).create()
        // Rutas answers HTTP only while holding the SupabaseLocal lock, so the token refresh
        // started here cannot complete until the service has been destroyed.
        synchronized(SupabaseLocal) { c.startCommand(0, 1); c.destroy() }   // el stand-in no responde aún
        // About one second of main-looper idling lets the late refresh answer reach the service;
        // the status must still read Detenido.
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertEquals("Detenido", RealtimeService.estado)
    }

    @Test fun pagoDeOtroNegocioNoLlega() {
        iniciar()
        SupabaseLocal.insertarPago(pago(id("suspendido@upay.pe"), 8.0, "Ajeno"))
        SupabaseLocal.insertarPago(pago(dueno, 9.0, "Propio"))
        // Waiting for id 2 gives payment 1, which belongs to another business, time to arrive had
        // it been sent.
        esperar { UltimosPagos.ya(ctx, 2) }
        assertFalse(UltimosPagos.ya(ctx, 1))
    }

    @Test fun expulsionCierraLaSesionYDetieneElServicio() {
        val s = iniciar()
        var motivo: String? = null
        RealtimeService.alExpulsar = { motivo = it }
        // desactivar revokes the employee's refresh tokens and broadcasts a sesion event on the
        // session channel, which is why iniciar waits for that channel to be joined.
        SupabaseLocal.desactivar(id("empleado@upay.pe"))
        esperar { motivo != null }
        assertEquals(Supa.SESION_TERMINADA, motivo)
        assertTrue("Se cerró tu sesión en UPAY" in titulos())
        assertFalse(Session(ctx).logueado)
        assertTrue(shadowOf(s).isStoppedBySelf)
        RealtimeService.alExpulsar = null
    }
}
