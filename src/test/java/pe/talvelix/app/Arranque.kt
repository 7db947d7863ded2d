package pe.talvelix.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import com.google.android.material.textfield.TextInputEditText
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import pe.talvelix.stubs.SupabaseLocal

/**
 * Arranca la app aquí: el stand-in de Supabase con su semilla, LoginActivity como la abre el
 * launcher y, con -Demail y -Dclave, lo que escribe y toca el usuario. Sigue cada pantalla y
 * servicio que la app abre, imprime los textos de la última pantalla y la guarda en
 * target/pantalla.png. No es una prueba: `mvn -q test -Dtest=Arranque -Demail=… -Dclave=…`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Arranque {
    @Test fun arrancar() {
        SupabaseLocal.reiniciar()
        conInternet()
        var pantalla: Activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val email = System.getProperty("email")
        if (!email.isNullOrBlank()) {
            val campos = vistas(pantalla.window.decorView).filterIsInstance<TextInputEditText>()
            campos[0].setText(email); campos[1].setText(System.getProperty("clave") ?: "")
            tocar(pantalla.window.decorView, "Ingresar")
        }
        // Lo que el sistema haría: abrir cada actividad y servicio que la app pide.
        val fin = System.currentTimeMillis() + 6000
        while (System.currentTimeMillis() < fin) {
            esperar { true }
            shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).nextStartedService?.let { iniciarServicio(it) }
            // Solo las pantallas de la app; el diálogo de permisos y otras apps no se abren aquí.
            val siguiente: Intent? = shadowOf(pantalla).nextStartedActivity
            if (siguiente?.component != null) {
                @Suppress("UNCHECKED_CAST")
                val clase = Class.forName(siguiente.component!!.className) as Class<Activity>
                pantalla = Robolectric.buildActivity(clase, siguiente).setup().get()
            }
            Thread.sleep(50)
        }
        val raiz = pantalla.window.decorView
        println("── ${pantalla.javaClass.simpleName} ──")
        textos(raiz).filter { it.isNotBlank() }.forEach { println(it) }
        val bmp = Bitmap.createBitmap(raiz.width.coerceAtLeast(1), raiz.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        raiz.draw(Canvas(bmp))
        File("target/pantalla.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Pantalla guardada en target/pantalla.png")
    }

    private fun iniciarServicio(i: Intent) {
        if (i.component?.className == RealtimeService::class.java.name)
            Robolectric.buildService(RealtimeService::class.java, i).create().startCommand(0, 1)
    }
}

