/*
 * Fills LoginActivity's two text fields, taps the button, then checks which screen starts and what
 * Session holds. An employee goes to MainActivity with user id, role and branch stored. The owner
 * also goes to MainActivity, which forwards to DuenoActivity. A wrong password shows the error and
 * stores no token, an empty email is rejected without a call, and a stored session skips the form.
 */
package pe.talvelix.app

import android.content.Intent
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginTest : ConStandIn() {
    /**
     * Fields are taken in view order: the first is the email and the second the password.
     */
    private fun intentar(email: String, pass: String): LoginActivity {
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val campos = vistas(a.window.decorView).filterIsInstance<TextInputEditText>()
        campos[0].setText(email); campos[1].setText(pass)
        tocar(a.window.decorView, "Ingresar")
        return a
    }

    private fun siguiente(a: LoginActivity): Intent? = shadowOf(a).nextStartedActivity

    @Test fun empleadoEntraAPantallaPrincipalConSuSesion() {
        val a = intentar("empleado@upay.pe", "empleado123")
        var i: Intent? = null
        // The login call finishes off the main thread, so this polls until an activity has been
        // started.
        esperar { i = siguiente(a); i != null }
        assertEquals(MainActivity::class.java.name, i!!.component!!.className)
        val s = Session(ctx)
        assertEquals(id("empleado@upay.pe"), s.userId)
        assertEquals("employee", s.role)
        assertEquals("Principal", s.sucursalNombre)
    }

    @Test fun duenoPasaAlInicioDelDueno() {
        val a = intentar("dueno@upay.pe", "dueno123")
        var i: Intent? = null
        esperar { i = siguiente(a); i != null }
        val main = Robolectric.buildActivity(MainActivity::class.java, i).setup().get()
        // MainActivity itself sends the owner on to DuenoActivity.
        assertEquals(DuenoActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test fun claveErradaMuestraElErrorYSeQueda() {
        val a = intentar("empleado@upay.pe", "otra")
        esperar { textos(a.window.decorView).contains("Correo o contraseña incorrectos.") }
        assertNull(siguiente(a))
        assertNull(Session(ctx).refreshToken)
    }

    @Test fun sinCorreoPideCorreoYNoLlama() {
        val a = intentar("", "empleado123")
        val campos = vistas(a.window.decorView).filterIsInstance<TextInputLayout>()
        assertEquals("Escribe tu correo", campos[0].error)
        assertEquals("Ingresar", textos(a.window.decorView).last { it.startsWith("Ingres") })
        assertNull(Session(ctx).accessToken)
    }

    @Test fun sesionGuardadaSaltaElFormulario() {
        // Logs in through Supa directly, so the form finds a session as soon as it is created.
        ingresar("empleado@upay.pe", "empleado123")
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, siguiente(a)!!.component!!.className)
        assertTrue(a.isFinishing)
    }
}
