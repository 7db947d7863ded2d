/*
 * Draws a bar chart with a grow animation and tap-to-select values. fijar stores the bars, clamps
 * the selection and starts an animator that moves progreso from 0 to 1, invalidating on each
 * frame. onDraw scales every bar height by progreso. onTouchEvent and onDraw split the padded
 * width into equal slots per bar. A touch maps its x coordinate to a slot and updates seleccion,
 * which onDraw then uses for the bar colour, the bold label and the amount tooltip.
 */
package pe.talvelix.app

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import java.util.Locale

/**
 * Gráfico de barras del dashboard.
 *
 * - Barras redondeadas con animación de crecimiento al actualizar.
 * - Toca una barra para ver su VALOR EXACTO (tooltip) y se marca como seleccionada.
 * - Las barras futuras se dibujan tenues y no se pueden seleccionar al tocar.
 */
class GraficoBarras(ctx: Context) : View(ctx) {

    data class Barra(val etiqueta: String, val valor: Double, val futuro: Boolean = false)

    var barras: List<Barra> = emptyList()
        private set
    /**
     * Holds -1 when nothing is selected, for example after fijar with an empty list.
     */
    private var seleccion = -1
    /**
     * Starts at 1, so bars drawn before any animation appear at full height.
     */
    private var progreso = 1f

    private val pBarra = Paint(Paint.ANTI_ALIAS_FLAG)
    private val pTexto = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val pValor = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        typeface = Ui.BOLD
    }
    private val pBase = Paint().apply { color = Ui.BORDE }
    private val rect = RectF()
    private val path = Path()

    init {
        pTexto.textSize = Ui.dpf(ctx, 12f)
        pTexto.color = Ui.GRIS
        pValor.textSize = Ui.dpf(ctx, 12.5f)
        pValor.color = Ui.TINTA
    }

    /** Carga las barras y selecciona una (por defecto la última). */
    fun fijar(lista: List<Barra>, seleccionada: Int = lista.lastIndex) {
        barras = lista
        // With 7 bars, a request for index 10 falls back to index 6; an empty list gives -1.
        seleccion = if (seleccionada in lista.indices) seleccionada else lista.lastIndex
        animar()
    }

    /**
     * Runs for 650 ms with a deceleration factor of 2.
     */
    private fun animar() {
        ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 650
            interpolator = DecelerateInterpolator(2f)
            addUpdateListener { progreso = it.animatedValue as Float; invalidate() }
        }.start()
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (barras.isEmpty()) return false
        when (e.action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                val padL = paddingLeft
                val ancho = (width - paddingLeft - paddingRight).toFloat()
                val slot = ancho / barras.size
                // With width 700, no padding and 7 bars, each slot is 100 px, so x=250 selects
                // index 2. Touches in the padding clamp to the first or last bar.
                val idx = (((e.x - padL) / slot).toInt()).coerceIn(0, barras.lastIndex)
                // Future bars are skipped, so the previous selection stays.
                if (idx != seleccion && !barras[idx].futuro) {
                    seleccion = idx
                    invalidate()
                }
                // Keeps a scrolling parent from taking the gesture while the finger slides across
                // bars.
                parent?.requestDisallowInterceptTouchEvent(true)
                return true
            }
        }
        // Other actions, such as up or cancel, fall through to the default handling.
        return super.onTouchEvent(e)
    }

    override fun onDraw(c: Canvas) {
        if (barras.isEmpty()) return
        val padL = paddingLeft.toFloat()
        val padR = paddingRight.toFloat()
        val altoTexto = Ui.dpf(context, 22f)
        val margenSup = Ui.dpf(context, 22f)      // espacio para el tooltip del seleccionado
        val baseY = height - altoTexto            // línea base de las barras
        // Keeps 22 dp at the bottom for labels and 22 dp at the top for the tooltip.
        val altoMax = baseY - margenSup

        val valorMax = barras.maxOfOrNull { it.valor } ?: 0.0
        // Uses 1 when every value is zero or negative, which avoids dividing by zero.
        val vmax = if (valorMax > 0) valorMax else 1.0
        val slot = (width - padL - padR) / barras.size
        // Takes 56% of the slot, capped at 30 dp.
        val anchoBarra = minOf(slot * 0.56f, Ui.dpf(context, 30f))
        val radio = Ui.dpf(context, 6f)

        // Línea base sutil
        c.drawRect(padL, baseY, padL + (width - padL - padR), baseY + Ui.dpf(context, 1f), pBase)

        barras.forEachIndexed { i, b ->
            val cx = padL + slot * i + slot / 2f

            // The minimum is applied after progreso, so a 4 dp stub for positive values (2 dp
            // otherwise) shows from the first frame. With altoMax 200, valor 50, vmax 100 and
            // progreso 0.5, the height is 50 px.
            val altoValor = maxOf(Ui.dpf(context, if (b.valor > 0) 4f else 2f),
                (altoMax * (b.valor / vmax)).toFloat() * progreso)
            val izq = cx - anchoBarra / 2f
            val der = cx + anchoBarra / 2f
            val yTop = baseY - altoValor

            rect.set(izq, yTop, der, baseY)
            // Branch order matters: the selected bar always wins, and a future bar with a positive
            // value still gets the data colour.
            pBarra.color = when {
                i == seleccion -> Ui.MORADO   // la seleccionada
                b.valor > 0 -> 0xFFE3D0EA.toInt()      // con datos
                b.futuro -> 0xFFF1EDF3.toInt()         // futura
                else -> Ui.BORDE             // vacía
            }
            path.reset()
            // Rounds the top-left and top-right corners and keeps the bottom square.
            path.addRoundRect(rect, floatArrayOf(radio, radio, radio, radio, 0f, 0f, 0f, 0f), Path.Direction.CW)
            c.drawPath(path, pBarra)

            // Rótulo de la barra
            pTexto.color = if (i == seleccion) Ui.TINTA else if (b.futuro) Ui.GRIS_CLARO else Ui.GRIS
            pTexto.typeface = if (i == seleccion) Ui.BOLD else null
            c.drawText(b.etiqueta, cx, height - Ui.dpf(context, 5f), pTexto)

            // Valor exacto del seleccionado (tooltip sobre la barra)
            if (i == seleccion) {
                // An amount of 1234.5 shows as "S/ 1,235" and 12.5 as "S/ 12.50".
                val texto = "S/ " + if (b.valor >= 1000) String.format(Locale.US, "%,.0f", b.valor) else String.format(Locale.US, "%,.2f", b.valor)
                // Clamps the centre so the text stays inside the padded area near the edges.
                val xVal = cx.coerceIn(padL + pValor.measureText(texto) / 2, padL + (width - padL - padR) - pValor.measureText(texto) / 2)
                // Sits 8 dp above the bar top, so the tooltip rises with the animation.
                c.drawText(texto, xVal, yTop - Ui.dpf(context, 8f), pValor)
            }
        }
    }
}
