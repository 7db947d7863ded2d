/*
 * Keeps the signed-in user's session in private SharedPreferences named "sesion", exposing each
 * value as a property that reads on get and writes at once with apply() on set. String values go
 * through the str delegate, and unset numbers read as 0. Login and owner status come from the
 * stored role and refresh token, while verTotales reads a flag from inside the access token.
 */
package pe.talvelix.app

import android.content.Context
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** Guarda el token y datos del usuario logueado. */
class Session(ctx: Context) {
    private val p = ctx.applicationContext.getSharedPreferences("sesion", Context.MODE_PRIVATE)

    var accessToken: String? by str("access_token")
    var refreshToken: String? by str("refresh_token")
    var expiresAt: Long
        get() = p.getLong("expires_at", 0)
        set(v) = p.edit().putLong("expires_at", v).apply()
    var userId: String? by str("user_id")
    var email: String? by str("email")
    var fullName: String? by str("full_name")
    var role: String? by str("role")
    var ownerId: String? by str("owner_id")
    var businessName: String? by str("business_name")
    var sucursalId: Long
        get() = p.getLong("sucursal_id", 0)
        set(v) = p.edit().putLong("sucursal_id", v).apply()
    var sucursalNombre: String? by str("sucursal_nombre")
    var sucursalCelularId: Long
        get() = p.getLong("sucursal_celular_id", 0)
        set(v) = p.edit().putLong("sucursal_celular_id", v).apply()
    var sucursalCelularNombre: String? by str("sucursal_celular_nombre")
    /**
     * Only the refresh token and role are checked, so a null access token still counts as logged
     * in.
     */
    val logueado get() = refreshToken != null && role != null
    val esDueno get() = role == "owner"
    /** Si puede ver totales: todos los dueños, y los demás usuarios con el permiso ver_totales. */
    val verTotales: Boolean get() {
        if (esDueno) return true
        // Revisa dentro del token qué permisos tiene (app_metadata → ver_totales).
        return try {
            // The middle dot-separated segment is the token payload; a null token or one without a
            // dot throws here, and the catch returns false.
            val payload = accessToken!!.split(".")[1]
            val json = String(android.util.Base64.decode(payload, android.util.Base64.URL_SAFE or android.util.Base64.NO_WRAP or android.util.Base64.NO_PADDING))
            val perms = org.json.JSONObject(json).optJSONObject("app_metadata")
            // Comparing to true turns a missing app_metadata object into false.
            perms?.optBoolean("ver_totales", false) == true
        } catch (e: Throwable) { false }
    }

    /** Si la voz está encendida. */
    var voz: Boolean
        get() = p.getBoolean("voz", true)
        set(v) = p.edit().putBoolean("voz", v).apply()

    /**
     * Voz is read first because clear() would make it fall back to its default true, so a stored
     * false would be lost.
     */
    fun limpiar() { val v = voz; p.edit().clear().apply(); voz = v /* conserva el interruptor de voz */ }

    /**
     * Writing null through this delegate removes the key, so the getter then returns null again.
     */
    private fun str(key: String) = object : ReadWriteProperty<Any?, String?> {
        override fun getValue(thisRef: Any?, property: KProperty<*>) = p.getString(key, null)
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: String?) {
            p.edit().putString(key, value).apply()
        }
    }
}
