package pe.talvelix.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject

// Últimos pagos registrados en el celular, guardados localmente.
object UltimosPagos {
    private fun p(ctx: Context) = ctx.applicationContext.getSharedPreferences("ultimos", Context.MODE_PRIVATE)

    fun lista(ctx: Context): JSONArray = JSONArray(p(ctx).getString("", "[]"))

    // Mayor ID ya visto; se conserva aunque el pago salga de la lista.
    fun ultimoId(ctx: Context): Long = p(ctx).getLong("max", 0)
    // ¿Este pago ya está en la lista? Se compara por ID.
    fun ya(ctx: Context, id: Long): Boolean {
        val l = lista(ctx)
        for (i in 0 until l.length()) if (l.getJSONObject(i).optLong("id") == id) return true
        return false
    }

    fun guardar(ctx: Context, a: JSONArray) {
        val maxId = maxOf(ultimoId(ctx), (0 until a.length()).maxOfOrNull { a.getJSONObject(it).optLong("id") } ?: 0L)
        p(ctx).edit().putString("", a.toString()).putLong("max", if (a.length() == 0) 0L else maxId).apply()
    }

    fun agregar(ctx: Context, r: JSONObject) {
        val l = lista(ctx)
        val n = JSONArray().put(r)
        for (i in 0 until minOf(l.length(), 49)) {
            val v = l.getJSONObject(i)
            if (v.optLong("id") != r.optLong("id")) n.put(l.get(i))
        }
        guardar(ctx, n)
        // Avisa a las pantallas vivas que se registró un pago.
        Handler(Looper.getMainLooper()).post {
            RealtimeService.listeners.toList().forEach { it() }
        }
    }

}
