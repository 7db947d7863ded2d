package pe.talvelix.app

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import pe.talvelix.stubs.SupabaseLocal

/** Base de las pruebas: el stand-in de Supabase arranca con su semilla antes de cada prueba. */
abstract class ConStandIn {
    val ctx: Application get() = RuntimeEnvironment.getApplication()

    @Before fun arrancarStandIn() { SupabaseLocal.reiniciar(); conInternet() }

    /**
     * Espera a que acabe el trabajo de fondo de la app y corre lo que dejó para el hilo principal.
     * Si quedara en la cola, correría al arrancar la prueba siguiente, cuando Robolectric aún no
     * tiene ActivityThread, y un checkSelfPermission o startService fallaría allí. Las pantallas
     * que la prueba dejó abiertas dejan de escuchar: en la app no sobreviven al proceso.
     */
    @After fun esperarFondo() {
        PaymentQueue.listeners.clear(); RealtimeService.listeners.clear()
        var quieto = 0
        esperar { if (fondoOcupado() || !shadowOf(Looper.getMainLooper()).isIdle) quieto = 0 else quieto++; quieto >= 3 }
    }

    fun id(email: String): String = SupabaseLocal.usuario(email).getString("id")

    /** Inicia sesión con el código de la app, como lo hace LoginActivity. */
    fun ingresar(email: String, pass: String) = Supa(ctx).login(email, pass)
}

/** El celular simulado tiene red con internet (Robolectric la da sin esa capacidad). */
fun conInternet() {
    val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

/** Algún hilo distinto del principal corre código de la app. */
private fun fondoOcupado() = Thread.getAllStackTraces().any { (hilo, pila) ->
    hilo != Thread.currentThread() && pila.any { it.className.startsWith("pe.talvelix.app.") }
}

/** Corre el hilo principal hasta que [cond] se cumpla (el trabajo de red va en otros hilos). */
fun esperar(segundos: Int = 10, cond: () -> Boolean) {
    val fin = System.currentTimeMillis() + segundos * 1000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        check(System.currentTimeMillis() < fin) { "no ocurrió a tiempo" }
        Thread.sleep(20)
    }
}

/** PaymentQueue.enviar y espera a que termine: al acabar avisa a las pantallas. */
fun enviarYEsperar() {
    esperar { true }
    var listo = false
    val alAcabar = { listo = true }
    PaymentQueue.listeners.add(alAcabar)
    PaymentQueue.enviar(RuntimeEnvironment.getApplication())
    esperar { listo }
    PaymentQueue.listeners.remove(alAcabar)
}

fun vistas(v: View): List<View> =
    listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { vistas(v.getChildAt(it)) } else emptyList()

fun textos(v: View): List<String> = vistas(v).mapNotNull {
    when (it) { is TextInputLayout -> it.hint?.toString(); is TextView -> it.text.toString(); else -> null }
}

fun tocar(raiz: View, texto: String) {
    val v = vistas(raiz).first { it is TextView && it.text.toString() == texto }
    // El toque llega a la vista pulsable más cercana, como en la pantalla.
    var p: View = v
    while (!p.isClickable && p.parent is View) p = p.parent as View
    check(p.performClick())
}

/** Fila de pago como la guarda el stand-in; [haceMin] minutos atrás. */
fun pago(owner: String, monto: Double?, nombre: String?, haceMin: Long = 0, fuente: String = "yape",
         codigo: String? = null, sucursal: Long? = null): org.json.JSONObject = org.json.JSONObject()
    .put("owner_id", owner).put("amount", monto ?: org.json.JSONObject.NULL).put("sender_name", nombre ?: org.json.JSONObject.NULL)
    .put("source_app", fuente).put("security_code", codigo ?: org.json.JSONObject.NULL)
    .put("branch_id", sucursal ?: org.json.JSONObject.NULL).put("dedup_key", java.util.UUID.randomUUID().toString())
    .put("received_at", java.time.Instant.now().minusSeconds(haceMin * 60).toString())
