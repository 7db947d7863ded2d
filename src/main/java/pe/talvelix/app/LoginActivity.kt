/*
 * Builds the sign-in screen in code, checks the email and password fields, runs Supa login on a
 * background thread, and opens MainActivity on success. If Session already reports a login,
 * onCreate skips all of this. Errors appear in one red banner through mostrarError. That banner is
 * also fed by an optional "aviso" intent extra and by a missing-configuration check. The submit
 * button and the keyboard's Done action both go through ingresar.
 */
package pe.talvelix.app

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.animation.OvershootInterpolator
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.Executors

class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Returns before any view is built, so the rest of onCreate only runs for users who are
        // signed out.
        if (Session(this).logueado) { abrirPrincipal(); return }
        Ui.pantallaCompleta(this, dark = true)

        // Mancha radial de color que se desvanece hacia transparente en el borde
        fun brillo(size: Int, x: Int, y: Int, color: Int) = View(this).apply {
            background = GradientDrawable().apply {
                gradientType = GradientDrawable.RADIAL_GRADIENT
                // A radius of half the view's size makes the fade reach full transparency at the
                // view's edge.
                gradientRadius = Ui.dp(this@LoginActivity, size) / 2f
                // The end colour keeps the RGB but clears the alpha byte. The gradient therefore
                // fades to the same hue fully transparent, not to transparent black.
                colors = intArrayOf(color, color and 0x00FFFFFF)
            }
            layoutParams = FrameLayout.LayoutParams(Ui.dp(this@LoginActivity, size), Ui.dp(this@LoginActivity, size)).apply {
                // Negative offsets, such as the -150 top margin below, push the spot partly off
                // the frame.
                leftMargin = Ui.dp(this@LoginActivity, x); topMargin = Ui.dp(this@LoginActivity, y)
            }
        }
        val fondo = FrameLayout(this).apply {
            background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(0xFFF4EAF8.toInt(), 0xFFFFFFFF.toInt(), 0xFFFFFFFF.toInt()))
            addView(brillo(340, 150, -150, 0x33B23CD0))
            addView(brillo(260, -120, 40, 0x2600C3B3))
        }
        val cont = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(this@LoginActivity, 26), 0, Ui.dp(this@LoginActivity, 26), Ui.dp(this@LoginActivity, 24))
        }
        Ui.respetarBarras(cont, top = true, bottom = true)
        // The -1 width is MATCH_PARENT with zero height. This spacer (weight 0.55) and the one
        // after the card (weight 1) split leftover height 0.55:1. For example, 310px of spare
        // height gives about 110px above and 200px below, so the content sits above centre.
        cont.addView(View(this), LinearLayout.LayoutParams(-1, 0, 0.55f))

        val logo = ImageView(this).apply {
            setImageResource(R.drawable.logo_upay); adjustViewBounds = true
            contentDescription = "UPAY, pagos en tiempo real"
        }
        // The -2 height is WRAP_CONTENT. With adjustViewBounds the logo's height follows the
        // image's aspect ratio at the fixed 230dp width.
        cont.addView(logo, LinearLayout.LayoutParams(Ui.dp(this, 230), -2).apply {
            gravity = Gravity.CENTER_HORIZONTAL; topMargin = Ui.dp(this@LoginActivity, 36); bottomMargin = Ui.dp(this@LoginActivity, 40)
        })

        val card = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        card.addView(Ui.texto(this, "¡Hola de nuevo!", 26f, Ui.TINTA, typeface = Ui.BLACK, abajo = 4).apply {
            letterSpacing = -0.01f
        })
        card.addView(Ui.texto(this, "Ingresa a tu cuenta para ver tus pagos al instante.", 14.5f, Ui.GRIS, abajo = 6))

        // The first element of each pair receives validation errors in ingresar. The second holds
        // the typed text.
        val (fMail, etMail) = Ui.campo(this, "Correo electrónico", R.drawable.i_mail)
        val (fPass, etPass) = Ui.campo(this, "Contraseña", R.drawable.i_lock, true)
        // NEXT moves focus from email to password. DONE on the password field is caught by the
        // editor listener further down to submit.
        etMail.imeOptions = EditorInfo.IME_ACTION_NEXT; etPass.imeOptions = EditorInfo.IME_ACTION_DONE
        card.addView(fMail)
        card.addView(fPass)

        val tvError = TextView(this).apply {
            textSize = 13.5f
            setTextColor(Ui.ROJO)
            typeface = Ui.MEDIUM
        }
        val avisoFila = Ui.fila(this, 10).apply {
            background = Ui.fondo(Ui.ROJO_SUAVE, 12, null, this@LoginActivity)
            setPadding(Ui.dp(this@LoginActivity, 14), Ui.dp(this@LoginActivity, 12), Ui.dp(this@LoginActivity, 14), Ui.dp(this@LoginActivity, 12))
            addView(Ui.icono(this@LoginActivity, R.drawable.i_warn, Ui.ROJO, 18))
            // Zero width with weight 1 lets the message take the rest of the row beside the icon
            // and wrap there.
            Ui.agregar(this, tvError, 0, -2, 1f)
            visibility = View.GONE
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = Ui.dp(this@LoginActivity, 14) }
        }
        card.addView(avisoFila)

        // A null or blank message hides the banner. Any other text shows it and replays a shake:
        // it starts 10dp to the right and overshoots back to 0 over 320 ms.
        fun mostrarError(msg: String?) {
            tvError.text = msg
            avisoFila.visibility = if (msg.isNullOrBlank()) View.GONE else View.VISIBLE
            if (!msg.isNullOrBlank()) {
                avisoFila.translationX = Ui.dp(this, 10).toFloat()
                avisoFila.animate().translationX(0f).setDuration(320).setInterpolator(OvershootInterpolator(8f)).start()
            }
        }

        val aviso = intent.getStringExtra("aviso")
        if (aviso != null) mostrarError(aviso)
        // This runs after the aviso, so when both apply, the configuration message replaces it.
        if (!Supa.configurado) mostrarError("Falta configurar Supabase (android/config.properties) y recompilar.")

        // The click handler is attached further down, once ingresar exists.
        val btn = Ui.boton(this, "Ingresar", sizeDp = 56) { }.apply {
            (layoutParams as LinearLayout.LayoutParams).topMargin = Ui.dp(this@LoginActivity, 22)
        }
        card.addView(btn)

        // The email is trimmed but the password is not, so spaces in a password are kept. Old
        // field errors are cleared first. An empty email returns before the password is checked,
        // so only one field error shows at a time.
        fun ingresar() {
            val mail = etMail.text.toString().trim()
            val pass = etPass.text.toString()
            fMail.error = null; fPass.error = null
            if (mail.isEmpty()) { fMail.error = "Escribe tu correo"; return }
            if (pass.isEmpty()) { fPass.error = "Escribe tu contraseña"; return }
            // Hides the keyboard so the banner and button stay visible during the request.
            getSystemService(InputMethodManager::class.java)
                .hideSoftInputFromWindow(etPass.windowToken, 0)
            // Disabling the button stops a second tap or Done from starting a parallel login while
            // this one runs.
            btn.isEnabled = false; btn.text = "Ingresando…"; mostrarError(null)

            // shutdown() lets this one login finish and then ends the thread.
            Executors.newSingleThreadExecutor().apply { execute {
                // runCatching turns any exception from login into a failed Result, so the worker
                // thread does not crash.
                val res = runCatching { Supa(this@LoginActivity).login(mail, pass) }
                // View changes must happen on the main thread.
                runOnUiThread {
                    btn.isEnabled = true; btn.text = "Ingresar"
                    res.onSuccess { abrirPrincipal() }
                    // Unknown-host and timeout errors map to a connectivity message. Any other
                    // exception shows its own message, or a generic one if it has none.
                    res.onFailure { e ->
                        Session(this@LoginActivity).limpiar()
                        mostrarError(when (e) {
                            is UnknownHostException, is SocketTimeoutException -> "Sin conexión a internet. Revisa tus datos o Wi-Fi."
                            else -> e.message ?: "No se pudo ingresar. Inténtalo de nuevo."
                        })
                    }
                }
            } }.shutdown()
        }
        btn.setOnClickListener { ingresar() }
        // Only DONE is consumed by returning true. Other actions fall through to default handling.
        etPass.setOnEditorActionListener { _, id, _ -> if (id == EditorInfo.IME_ACTION_DONE) { ingresar(); true } else false }
        cont.addView(card, LinearLayout.LayoutParams(-1, -2))
        // This weighted spacer pushes the version label to the bottom when the content is shorter
        // than the screen.
        cont.addView(View(this), LinearLayout.LayoutParams(-1, 0, 1f))
        cont.addView(Ui.texto(this, "UPAY · v1.1.0", 12f, Ui.GRIS_CLARO).apply {
            gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(-1, -2))

        val scroll = ScrollView(this).apply {
            // Stretches the content to screen height so the weighted spacers have room. Taller
            // content, such as when the keyboard is up, scrolls instead.
            isFillViewport = true
            overScrollMode = View.OVER_SCROLL_NEVER
            addView(cont, FrameLayout.LayoutParams(-1, -2))
        }
        fondo.addView(scroll, FrameLayout.LayoutParams(-1, -1))
        setContentView(fondo)

        Ui.aparecer(logo, 0, 16); Ui.aparecer(card, 120, 30)
    }

    /**
     * Finishing keeps the login screen off the back stack, so Back from the main screen does not
     * return here.
     */
    private fun abrirPrincipal() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
