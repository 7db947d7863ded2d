/*
 * Robolectric tests that call PaymentQueue, Supa, Session and UltimosPagos directly against the
 * SupabaseLocal server. They check the results in shared preferences, in the rows the server
 * stored, or in the messages of thrown exceptions.
 */
package pe.talvelix.app

import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pe.talvelix.stubs.SupabaseLocal

/** Las reglas en que se apoyan los trabajos: cola, Supa, sesión y caché de pagos. */
@RunWith(RobolectricTestRunner::class)
class ReglasTest : ConStandIn() {
    private val dueno get() = id("dueno@upay.pe")
    /**
     * One day in milliseconds; a capture moved by it falls on another day for deduplication.
     */
    private val dia = 86_400_000L

    @Test fun colaDeduplicaPorDiaYGuardaCincuenta() {
        // With the server stopped nothing uploads, so the pending count shows only the captures
        // the queue accepted.
        SupabaseLocal.detener()
        val t = System.currentTimeMillis()
        val texto = "Ana te envió un pago por S/ 3"
        assertTrue(PaymentQueue.capturar(ctx, null, texto, t, "k"))
        assertFalse(PaymentQueue.capturar(ctx, null, texto, t + 1000, "k"))
        assertTrue(PaymentQueue.capturar(ctx, null, texto, t + dia, "k"))
        assertTrue(PaymentQueue.capturar(ctx, null, texto, t, "otra"))
        for (i in 1..60) PaymentQueue.capturar(ctx, null, texto, t, "k$i")
        // Three of the first four captures plus 60 new keys give 63 pending, while the history
        // keeps 50.
        assertEquals(50, PaymentQueue.historial(ctx).length())
        assertEquals(63, PaymentQueue.pendientes(ctx))
    }

    @Test fun colaDescartaLoRechazadoYGuardaLoDemas() {
        ingresar("dueno@upay.pe", "dueno123")
        // Un pago que el servidor rechaza (400) se descarta; sin él, el siguiente sí se envía.
        ctx.getSharedPreferences("cola", 0).edit().putString("pendientes",
            JSONArray().put(JSONObject().put("dedup_key", "x").put("propina", 1)).toString()).commit()
        PaymentQueue.capturar(ctx, null, "Ana te envió un pago por S/ 3", System.currentTimeMillis(), "k")
        esperar { PaymentQueue.pendientes(ctx) == 0 }
        assertEquals(1, SupabaseLocal.pagosDe(dueno).size)
        assertFalse(SupabaseLocal.pagosDe(dueno).single().has("branch_id"))
        // Otra falla (403 aquí) lo deja pendiente.
        Session(ctx).userId = id("empleado@upay.pe")
        PaymentQueue.capturar(ctx, null, "Luis te envió un pago por S/ 4", System.currentTimeMillis(), "k2")
        enviarYEsperar()
        assertEquals(1, PaymentQueue.pendientes(ctx))
    }

    @Test fun supaTraduceLosErrores() {
        // traducir is private and is reached by reflection. An unknown message, as in the next
        // check, passes through unchanged.
        val traducir = Supa::class.java.getDeclaredMethod("traducir", String::class.java).apply { isAccessible = true }
        fun t(m: String) = traducir.invoke(Supa(ctx), m)
        assertEquals("Demasiados intentos. Espera un momento y vuelve a intentarlo.", t("Email rate limit exceeded"))
        assertEquals("No hay saldo", t("No hay saldo"))
        fun fallo(email: String, clave: String) = runCatching { ingresar(email, clave) }.exceptionOrNull()!!.message
        assertEquals("Correo o contraseña incorrectos.", fallo("empleado@upay.pe", "x"))
        assertEquals(Supa.SIN_ACCESO, fallo("bloqueado@upay.pe", "bloqueado123"))
        ingresar("empleado@upay.pe", "empleado123")
        // Deactivation removes the employee's refresh tokens, so the refresh gets 400
        // invalid_grant. That must surface as SESION_TERMINADA and count for sinAcceso, while a
        // 500 must not.
        SupabaseLocal.desactivar(id("empleado@upay.pe"))
        val e = runCatching { Supa(ctx).refrescarToken() }.exceptionOrNull()!!
        assertEquals(Supa.SESION_TERMINADA, e.message)
        assertTrue(Supa.sinAcceso(e))
        assertFalse(Supa.sinAcceso(Supa.ApiError("Error 500")))
    }

    @Test fun insertarPagoToleraDuplicadoYSucursalAjena() {
        ingresar("dueno@upay.pe", "dueno123")
        val supa = Supa(ctx)
        val p = JSONObject().put("dedup_key", "d1").put("source_app", "yape").put("amount", 5)
            .put("received_at", "2026-12-01T15:00:00Z").put("branch_id", 4)
        // Branch 4 is not among the owner's branches, so the server answers 400 with the
        // foreign-key error. The row still ends up stored without branch_id, and the repeat with
        // the same dedup_key meets 409 without an exception.
        supa.insertarPago(p)
        supa.insertarPago(p)
        val guardado = SupabaseLocal.pagosDe(dueno).single()
        assertFalse(guardado.has("branch_id"))
        // This row lacks source_app and received_at, which the server rejects with 400 as a
        // not-null violation; that error reaches the caller as ApiError.
        val e = runCatching { supa.insertarPago(JSONObject().put("dedup_key", "d2")) }.exceptionOrNull()
        assertEquals(400, (e as Supa.ApiError).code)
    }

    @Test fun tokenSeRenuevaCincoMinutosAntesDeVencer() {
        ingresar("empleado@upay.pe", "empleado123")
        val s = Session(ctx)
        val t0 = s.accessToken
        // Six minutes left keeps the current token. Four minutes left triggers a refresh, and
        // since the server issues a new refresh token each time, the stored one changes.
        s.expiresAt = System.currentTimeMillis() + 6 * 60_000
        assertEquals(t0, Supa(ctx).token())
        val r0 = s.refreshToken
        s.expiresAt = System.currentTimeMillis() + 4 * 60_000
        Supa(ctx).token()
        assertNotEquals(r0, s.refreshToken)
    }

    @Test fun sesionVerTotalesYLimpiar() {
        val s = Session(ctx)
        s.role = "employee"
        // Only the middle part is a real base64url JSON payload; the outer parts are filler, so
        // Session reads the payload without checking any signature.
        fun token(meta: String) = "x." + Base64.encodeToString(meta.toByteArray(),
            Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING) + ".y"
        s.accessToken = token("""{"app_metadata":{"ver_totales":true}}"""); assertTrue(s.verTotales)
        s.accessToken = token("""{"app_metadata":{}}"""); assertFalse(s.verTotales)
        s.accessToken = "ilegible"; assertFalse(s.verTotales)
        s.role = "owner"; assertTrue(s.verTotales)
        s.voz = false
        s.limpiar()
        assertFalse(s.voz); assertEquals(null, s.role)
    }

    @Test fun ultimosPagosReglas() {
        fun r(id: Long) = JSONObject().put("id", id).put("amount", id)
        // agregar puts a row first; a row whose id is already present replaces it and moves to the
        // front, hence 2, 4, 3 with amount 20.
        UltimosPagos.guardar(ctx, JSONArray().put(r(3)).put(r(2)))
        assertTrue(UltimosPagos.ya(ctx, 2)); assertFalse(UltimosPagos.ya(ctx, 9))
        UltimosPagos.agregar(ctx, r(4))
        UltimosPagos.agregar(ctx, r(2).put("amount", 20))
        val l = UltimosPagos.lista(ctx)
        assertEquals(listOf(2L, 4L, 3L), (0 until l.length()).map { l.getJSONObject(it).getLong("id") })
        assertEquals(20, l.getJSONObject(0).getInt("amount"))
        for (i in 100L..160L) UltimosPagos.agregar(ctx, r(i))
        // Three rows plus 61 more give 64, of which 50 are kept.
        assertEquals(50, UltimosPagos.lista(ctx).length())
        UltimosPagos.guardar(ctx, JSONArray().put(r(7)))
        // ultimoId stays at 160 when the list is replaced by one with a lower id, but an empty
        // list resets it to 0.
        assertEquals(160L, UltimosPagos.ultimoId(ctx))
        UltimosPagos.guardar(ctx, JSONArray())
        assertEquals(0L, UltimosPagos.ultimoId(ctx))
    }
}
