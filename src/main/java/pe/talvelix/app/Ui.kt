package pe.talvelix.app

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/**
 * Kit de UI construido por código: paleta, tipografía por peso
 * (medium/bold/black), formas, tarjetas, botones, campos de texto y
 * animaciones sutiles.
 */
object Ui {

    // ─── Paleta (accesible desde código) ───
    const val MORADO = 0xFF742284.toInt()
    /**
     * Like MORADO above, each color is written as a Long hex literal because the alpha byte FF
     * pushes it past Int's positive range; toInt() keeps the same 32-bit ARGB pattern, so the
     * value works anywhere an Android color int is expected.
     */
    const val MORADO_OSC = 0xFF3B0D47.toInt()
    const val MORADO_MED = 0xFF5A1A6A.toInt()
    const val MORADO_CLARO = 0xFF9B3AAE.toInt()
    const val LILA = 0xFFF3E8F6.toInt()
    const val TINTA = 0xFF1D1424.toInt()
    const val GRIS = 0xFF6E6476.toInt()
    const val GRIS_CLARO = 0xFF9A90A1.toInt()
    const val FONDO = 0xFFF6F3F8.toInt()
    const val BORDE = 0xFFECE5F0.toInt()
    const val VERDE = 0xFF0A8A5B.toInt()
    const val VERDE_SUAVE = 0xFFE5F6EE.toInt()
    const val ROJO = 0xFFC92A42.toInt()
    const val ROJO_SUAVE = 0xFFFDECEE.toInt()
    const val AMBAR = 0xFFB45309.toInt()
    const val AMBAR_SUAVE = 0xFFFEF3E2.toInt()
    const val TURQUESA = 0xFF00C3B3.toInt()

    // ─── Tipos de fuente por peso (sans-serif de sistema) ───
    val MEDIUM: Typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    /**
     * MEDIUM and BLACK come from named system families with the NORMAL style, while BOLD asks for
     * the base family with the BOLD style flag. All three are created once, when Ui is first
     * touched, and every view built here shares them.
     */
    val BOLD: Typeface = Typeface.create("sans-serif", Typeface.BOLD)
    val BLACK: Typeface = Typeface.create("sans-serif-black", Typeface.NORMAL)

    /** Color de acento asociado a cada fuente/banco. */
    fun colorFuente(f: String?): Int = when (f) {
        "interbank" -> 0xFF00A94F.toInt()
        "bbva"      -> 0xFF0A4FA6.toInt()
        "prueba"    -> 0xFF8A8093.toInt()
        else        -> MORADO
    }

    // ─── Conversión de unidades ───
    fun dp(ctx: Context, v: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), ctx.resources.displayMetrics).toInt()

    /**
     * dp truncates through toInt(): at density 2.625, dp(ctx, 1) gives 2.625 px, cut to 2. dpf
     * keeps the fraction, so radii, elevation and translations use it instead.
     */
    fun dpf(ctx: Context, v: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, ctx.resources.displayMetrics)

    // ─── Fondos / formas ───
    fun fondo(color: Int, radio: Int, borde: Int? = null, ctx: Context): GradientDrawable =
        GradientDrawable().apply {
            // The radius arrives in dp and is converted here. The stroke is always 1 dp wide and
            // is drawn only when borde is non-null, so passing null means no outline at all.
            setColor(color)
            cornerRadius = dpf(ctx, radio.toFloat())
            if (borde != null) setStroke(dp(ctx, 1), borde)
        }

    /** Degradado con radios por esquina (px derivados de dp vía [radios]). */
    fun gradiente(
        ctx: Context,
        colores: IntArray,
        radios: FloatArray? = null,
        orient: GradientDrawable.Orientation = GradientDrawable.Orientation.TL_BR
    ): GradientDrawable = GradientDrawable(orient, colores).apply {
        // GradientDrawable reads cornerRadii as x/y pairs per corner, starting at top-left and
        // going clockwise, and needs eight values. Each dp entry is converted to px one by one,
        // and the array keeps the caller's length.
        if (radios != null) cornerRadii = FloatArray(radios.size) { dpf(ctx, radios[it]) }
    }

    /**
     * An OVAL fills the view's bounds, so it looks round only on a square view. Each caller in
     * this object (the chip dot, iconoCirculo, avatar, puntoVivo) gives equal width and height.
     */
    fun circulo(color: Int): GradientDrawable = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(color)
    }

    // ─── Layout base ───
    fun columna(ctx: Context, pad: Int = 16): LinearLayout = LinearLayout(ctx).apply {
        // The same dp padding goes on all four sides, 16 dp by default, and tarjeta builds on it.
        orientation = LinearLayout.VERTICAL
        setPadding(dp(ctx, pad), dp(ctx, pad), dp(ctx, pad), dp(ctx, pad))
    }

    fun fila(ctx: Context, gap: Int = 0): LinearLayout = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // The divider has no color, so it draws nothing and only adds gap dp of space between
        // children, never before the first or after the last. A gap of 0 or less adds no divider.
        if (gap > 0) {
            showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
            dividerDrawable = GradientDrawable().apply { setSize(dp(ctx, gap), 1) }
        }
    }

    /** Tarjeta blanca con borde sutil. */
    fun tarjeta(ctx: Context, pad: Int = 18, margen: Int = 14): LinearLayout =
        columna(ctx, pad).apply {
            // The card reuses columna, so its pad becomes inner padding, and it draws a white
            // shape with 20 dp corners and the BORDE outline.
            background = fondo(Color.WHITE, 20, BORDE, ctx)
            elevation = dpf(ctx, 1.5f)
            // The shadow color properties exist only from API 28. Older devices keep the default
            // shadow color with the same 1.5 dp elevation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) outlineSpotShadowColor = MORADO
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) outlineAmbientShadowColor = MORADO
            // The bottom margin spaces stacked cards. Since these are LinearLayout params, the
            // margin takes effect only when the parent is a LinearLayout.
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = dp(ctx, margen) }
        }

    fun espacio(ctx: Context, alto: Int): View = View(ctx).apply {
        // The width is 1 raw pixel and only the height is converted from dp, so this spacer is
        // meant for vertical stacks.
        layoutParams = LinearLayout.LayoutParams(1, dp(ctx, alto))
    }

    fun divisor(ctx: Context, izq: Int = 0): View = View(ctx).apply {
        setBackgroundColor(BORDE)
        // marginStart indents from the leading side, so with izq > 0 the line starts after that
        // inset and mirrors in right-to-left layouts.
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(ctx, 1))
            .apply { marginStart = dp(ctx, izq) }
    }

    // ─── Tipografía ───
    fun texto(
        ctx: Context,
        t: CharSequence,
        size: Float = 15f,
        color: Int = TINTA,
        bold: Boolean = false,
        typeface: Typeface? = null,
        abajo: Int = 0,
        maxLines: Int = 0
    ): TextView = TextView(ctx).apply {
        // setTextSize(Float) uses sp, so size follows the user's font scale, unlike the dp sizes
        // used elsewhere.
        text = t
        setTextSize(size)
        setTextColor(color)
        // An explicit typeface takes precedence over bold. maxLines 0 leaves the lines unlimited.
        this.typeface = typeface ?: (if (bold) BOLD else Typeface.DEFAULT)
        if (maxLines > 0) this.maxLines = maxLines
        // The 1.12 multiplier opens the line height a little. With font padding turned off, the
        // abajo margin is the real gap below the text.
        setLineSpacing(0f, 1.12f)
        includeFontPadding = false
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { bottomMargin = dp(ctx, abajo) }
    }

    fun etiqueta(ctx: Context, t: String, color: Int = GRIS): TextView =
        texto(ctx, t.uppercase(), 11.5f, color, typeface = MEDIUM).apply {
            letterSpacing = 0.08f
        }

    // ─── Píldora (chip de estado) ───
    fun pildora(ctx: Context, t: String, fg: Int, bg: Int, punto: Boolean = true): LinearLayout =
        fila(ctx).apply {
            // GradientDrawable clamps a corner radius to half the shorter side, so 99 dp gives
            // fully rounded ends for a chip of this height. Horizontal padding is 10 dp at the
            // start and 11 dp at the end.
            background = fondo(bg, 99, null, ctx)
            setPadding(dp(ctx, 10), dp(ctx, 5), dp(ctx, 11), dp(ctx, 5))
            // The optional 7 dp dot takes the text color fg and sits 6 dp before the label.
            if (punto) addView(View(ctx).apply {
                background = circulo(fg)
                layoutParams = LinearLayout.LayoutParams(dp(ctx, 7), dp(ctx, 7)).apply { marginEnd = dp(ctx, 6) }
            })
            addView(TextView(ctx).apply {
                text = t; setTextSize(12f); setTextColor(fg); typeface = MEDIUM
                includeFontPadding = false
            })
            // Wrap-content params make the chip hug its text instead of stretching like texto
            // does.
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

    // ─── Iconos ───
    fun icono(ctx: Context, res: Int, color: Int, size: Int = 22): ImageView = ImageView(ctx).apply {
        setImageResource(res)
        // The tint replaces every opaque pixel of the resource with one color, so the drawable's
        // own colors do not show.
        imageTintList = ColorStateList.valueOf(color)
        layoutParams = LinearLayout.LayoutParams(dp(ctx, size), dp(ctx, size))
    }

    /** Icono contenido en un círculo de color. */
    fun iconoCirculo(ctx: Context, res: Int, fg: Int, bg: Int, size: Int = 42, icono: Int = 20): FrameLayout =
        FrameLayout(ctx).apply {
            background = circulo(bg)
            // size is the outer circle in dp and icono is the inner image size, centered. With the
            // defaults, a 20 dp icon sits inside a 42 dp circle.
            addView(ImageView(ctx).apply {
                setImageResource(res)
                imageTintList = ColorStateList.valueOf(fg)
            }, FrameLayout.LayoutParams(dp(ctx, icono), dp(ctx, icono), Gravity.CENTER))
            layoutParams = LinearLayout.LayoutParams(dp(ctx, size), dp(ctx, size))
        }

    // ─── Avatar circular con iniciales ───
    fun avatar(ctx: Context, nombre: String, fg: Int, bg: Int, size: Int = 44, txt: Float = 16f): TextView =
        TextView(ctx).apply {
            // The text comes from iniciales, so an empty or symbol-only name shows "?".
            text = iniciales(nombre)
            gravity = Gravity.CENTER
            setTextSize(txt)
            typeface = BOLD
            setTextColor(fg)
            background = circulo(bg)
            includeFontPadding = false
            layoutParams = LinearLayout.LayoutParams(dp(ctx, size), dp(ctx, size))
        }

    fun iniciales(n: String): String {
        // Trims, splits on runs of whitespace and keeps only words that start with a letter or
        // digit. "  maría de la cruz" gives [maría, de, la, cruz] and then "MD". "Ana" gives "AN".
        // "" or "@x" leave nothing, giving "?".
        val p = n.trim().split(Regex("\\s+")).filter { it.isNotEmpty() && it[0].isLetterOrDigit() }
        return when {
            p.isEmpty() -> "?"
            // With one word, up to its first two characters are used, so a one-letter name gives a
            // single initial.
            p.size == 1 -> p[0].take(2).uppercase()
            else        -> (p[0].take(1) + p[1].take(1)).uppercase()
        }
    }

    // ─── Indicador "En vivo" pulsante ───
    fun puntoVivo(ctx: Context, color: Int, size: Int = 10): FrameLayout {
        // Two circles of the same color are stacked in the center of a container twice their size.
        // The lower one (aura) grows and fades, and the upper one (nucleo) stays still.
        val c = FrameLayout(ctx)
        val aura = View(ctx).apply { background = circulo(color) }
        c.addView(aura, FrameLayout.LayoutParams(dp(ctx, size), dp(ctx, size), Gravity.CENTER))
        val nucleo = View(ctx).apply { background = circulo(color) }
        c.addView(nucleo, FrameLayout.LayoutParams(dp(ctx, size), dp(ctx, size), Gravity.CENTER))
        c.layoutParams = LinearLayout.LayoutParams(dp(ctx, size * 2), dp(ctx, size * 2))
        // The aura starts invisible, so between pulses only the core shows. Each pulse then runs
        // alpha from 0.55 down to 0.
        aura.alpha = 0f
        // One pulse lasts 1100 ms and scales the aura from 1x to 2.2x its size while it fades.
        val pulso = ObjectAnimator.ofPropertyValuesHolder(
            aura,
            PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 2.2f),
            PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 2.2f),
            PropertyValuesHolder.ofFloat(View.ALPHA, 0.55f, 0f)
        ).apply { duration = 1100 }
        // El pulso se repite cada 4 s mientras la vista está en pantalla y se
        // detiene al desprenderse de la ventana.
        val ciclo = object : Runnable {
            // Each run restarts the pulse and posts itself again 4000 ms later. Since a pulse
            // takes 1100 ms, the dot stays still for about 2.9 s between pulses.
            override fun run() { pulso.start(); c.postDelayed(this, 4000) }
        }
        c.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            // The loop starts only once the container is attached. Posting defers the first pulse
            // to the next message-loop pass.
            override fun onViewAttachedToWindow(v: View) { c.post(ciclo) }
            // removeCallbacks drops the pending repost, and cancel stops a pulse mid-flight.
            // Attaching again starts a fresh cycle.
            override fun onViewDetachedFromWindow(v: View) { c.removeCallbacks(ciclo); pulso.cancel() }
        })
        return c
    }

    // ─── Botones ───
    enum class Estilo { PRIMARIO, TONAL, BORDE, TEXTO, PELIGRO }

    fun boton(
        ctx: Context, t: String, estilo: Estilo = Estilo.PRIMARIO,
        icono: Int? = null, sizeDp: Int = 52, click: (View) -> Unit
    ): MaterialButton {
        // The base Material style is chosen from the style attribute. PELIGRO shares the
        // borderless style with TEXTO and differs only in its text color.
        val styleAttr = when (estilo) {
            Estilo.BORDE -> com.google.android.material.R.attr.materialButtonOutlinedStyle
            Estilo.TEXTO, Estilo.PELIGRO -> com.google.android.material.R.attr.borderlessButtonStyle
            else -> com.google.android.material.R.attr.materialButtonStyle
        }
        return MaterialButton(ctx, null, styleAttr).apply {
            text = t
            isAllCaps = false
            setTextSize(15f)
            typeface = MEDIUM
            letterSpacing = 0f
            cornerRadius = dp(ctx, 14)
            // Clears MaterialButton's default vertical insets, so the drawn button fills the full
            // sizeDp height.
            insetTop = 0; insetBottom = 0
            when (estilo) {
                Estilo.PRIMARIO -> {
                    // ColorStateList uses the first state set that matches. The disabled set
                    // (minus state_enabled) comes first, and the empty set is the fallback for
                    // enabled buttons.
                    backgroundTintList = ColorStateList(
                        arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
                        intArrayOf(0xFFB896C1.toInt(), MORADO)
                    )
                    setTextColor(Color.WHITE)
                }
                Estilo.TONAL -> {
                    backgroundTintList = ColorStateList.valueOf(LILA)
                    setTextColor(MORADO)
                }
                Estilo.BORDE -> {
                    // The outlined style gets a 1 dp BORDE stroke in place of its themed outline.
                    strokeColor = ColorStateList.valueOf(BORDE)
                    strokeWidth = dp(ctx, 1)
                    setTextColor(TINTA)
                }
                Estilo.TEXTO -> setTextColor(MORADO)
                Estilo.PELIGRO -> setTextColor(ROJO)
            }
            if (icono != null) {
                setIconResource(icono)
                iconSize = dp(ctx, 18)
                iconPadding = dp(ctx, 8)
                iconGravity = MaterialButton.ICON_GRAVITY_TEXT_START
                // The icon takes the button's text color list, so it matches the color each style
                // sets, including state changes.
                iconTint = textColors
            }
            setOnClickListener(click)
            // Every button fills the width at a fixed sizeDp height, with a 10 dp top margin to
            // separate stacked buttons.
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(ctx, sizeDp)
            ).apply { topMargin = dp(ctx, 10) }
        }
    }

    fun botonChico(ctx: Context, t: String, click: (View) -> Unit): MaterialButton =
        boton(ctx, t, Estilo.TONAL, sizeDp = 36, click = click).apply {
            setTextSize(13f); cornerRadius = dp(ctx, 10)
            setPadding(dp(ctx, 14), 0, dp(ctx, 14), 0)
            minWidth = 0; minimumWidth = 0
            // These params replace the full-width ones from boton, so the small button wraps its
            // text and loses the 10 dp top margin.
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(ctx, 36)
            )
        }

    // ─── Campo de texto con etiqueta flotante (borde sutil, esquinas suaves) ───
    fun campo(ctx: Context, etiqueta: String, icono: Int, password: Boolean = false): Pair<TextInputLayout, TextInputEditText> {
        // The layout is returned together with its edit text so callers can read input from one
        // and set hints or errors on the other.
        val til = TextInputLayout(ctx, null, com.google.android.material.R.attr.textInputOutlinedStyle).apply {
            hint = etiqueta
            boxBackgroundMode = TextInputLayout.BOX_BACKGROUND_OUTLINE
            val r = dpf(ctx, 14f)
            setBoxCornerRadii(r, r, r, r)
            setBoxStrokeColor(MORADO)
            // This state list sets the colors in the end: MORADO while focused, and the lighter
            // border color otherwise.
            setBoxStrokeColorStateList(ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_focused), intArrayOf()),
                intArrayOf(MORADO, 0xFFDCD0E2.toInt())
            ))
            setHintTextColor(ColorStateList.valueOf(MORADO))
            setStartIconDrawable(icono)
            setStartIconTintList(ColorStateList.valueOf(GRIS_CLARO))
            // The visibility toggle is added only for password fields, and it works together with
            // the password input type set below.
            if (password) endIconMode = TextInputLayout.END_ICON_PASSWORD_TOGGLE
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(ctx, 14) }
        }
        // Building the edit text from til.context gives it the outlined theme that TextInputLayout
        // wraps around its context.
        val et = TextInputEditText(til.context).apply {
            textSize = 16f
            setSingleLine()
            setTextColor(TINTA)
            // Non-password fields get the email-address variation, so the keyboard offers the @
            // key and no auto-correction.
            inputType = if (password)
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        }
        // TextInputLayout moves an added EditText into its inner frame, which is how the floating
        // hint and outline attach to it.
        til.addView(et, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ))
        // The pair is always ordered layout first, then edit text.
        return til to et
    }

    // ─── Barras del sistema ───
    /**
     * Dibuja el contenido detrás de las barras del sistema. Los iconos de la
     * barra de estado son oscuros según [dark]; los de la barra de
     * navegación, siempre oscuros.
     */
    fun pantallaCompleta(a: Activity, dark: Boolean = false) {
        // With decor fitting turned off, content draws under the status and navigation bars.
        // Screens then rely on respetarBarras to keep controls clear of them.
        WindowCompat.setDecorFitsSystemWindows(a.window, false)
        val ctrl = WindowCompat.getInsetsController(a.window, a.window.decorView)
        // The default dark = false gives light status icons, which suits a dark header. The
        // navigation bar icons are forced dark.
        ctrl.isAppearanceLightStatusBars = dark
        ctrl.isAppearanceLightNavigationBars = true
    }

    /** Reserva el alto de las barras del sistema en [top]/[bottom] de la vista. */
    fun respetarBarras(v: View, top: Boolean, bottom: Boolean) {
        // The original padding is captured once, so each insets pass adds to it instead of
        // stacking on padding added by an earlier pass.
        val pl = v.paddingLeft; val pt = v.paddingTop
        val pr = v.paddingRight; val pb = v.paddingBottom
        // ime is included, so with bottom set the bottom padding follows the keyboard height while
        // it is shown.
        ViewCompat.setOnApplyWindowInsetsListener(v) { view, ins ->
            val b = ins.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime())
            // El teclado (ime) también cuenta como "abajo" cuando aparece.
            view.setPadding(
                pl, pt + if (top) b.top else 0,
                pr, pb + if (bottom) b.bottom else 0
            )
            // The insets are returned unconsumed, so child views still receive them too.
            ins
        }
    }

    // ─── Animaciones sutiles ───
    /** Entrada suave de una vista (fade + sube), escalonable con [retraso] en ms. */
    fun aparecer(v: View, retraso: Long = 0, desde: Int = 24) {
        // The start state is set right away so the view does not flash in its final position
        // during retraso. desde is in dp below the resting position, and the move takes 420 ms.
        v.alpha = 0f
        v.translationY = dpf(v.context, desde.toFloat())
        v.animate().alpha(1f).translationY(0f).setStartDelay(retraso).setDuration(420)
            .setInterpolator(DecelerateInterpolator(2f)).start()
    }

    /** Añade una vista a un LinearLayout con su LayoutParams de forma compacta. */
    fun agregar(g: ViewGroup, v: View, ancho: Int = ViewGroup.LayoutParams.MATCH_PARENT,
                alto: Int = ViewGroup.LayoutParams.WRAP_CONTENT,
                peso: Float = 0f, cfg: LinearLayout.LayoutParams.() -> Unit = {}) {
        // cfg runs on the params before the view is added, for margins or gravity. peso sets the
        // weight, and it only has effect when g is a LinearLayout.
        val lp = LinearLayout.LayoutParams(ancho, alto, peso).apply(cfg)
        g.addView(v, lp)
    }
}
