/*
 * Smoke tests under Robolectric, with SupabaseLocal reseeded by ConStandIn: the login screen shows
 * its fields and button, and the app registers its two notification channels at the expected
 * importance levels.
 */
package pe.talvelix.app

import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ArranqueAppTest : ConStandIn() {
    @Test fun loginMuestraSuFormulario() {
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val t = textos(a.window.decorView)
        assertTrue(t.toString(), t.containsAll(listOf("Correo electrónico", "Contraseña", "Ingresar")))
    }

    @Test fun appCreaSusCanales() {
        // No activity is started here; the channels must already exist once the application has
        // been created.
        val nm = ctx.getSystemService(NotificationManager::class.java)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel(App.CANAL_PAGOS).importance)
        assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel(App.CANAL_SERVICIO).importance)
    }
}
