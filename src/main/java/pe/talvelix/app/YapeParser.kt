package pe.talvelix.app

/**
 * Parser multi-formato de las notificaciones de pago de las apps soportadas: Yape, Interbank y BBVA.
 * Filtra enviados/gastos y textos sin monto.
 *
 * Notas:
 *  - Soporta "Plin!" / "Yape!" decorativos al INICIO.
 *  - RE_CODIGO acepta cód./código/codigo + "de seguridad es" con ":" opcional ("es: 04482").
 *  - RE_QUIEN_DE toma el nombre tras "de" hasta un terminador real (puntuación, "por", "a tu",
 *    "en tu", "vía", "con" o fin del texto); niega "de" seguido de monto, destino o "seguridad".
 */
object YapeParser {

    const val YAPE_PACKAGE = "com.bcp.innovacxion.yapeapp"

    // Regex genéricas del dominio de pagos de las apps SOPORTADAS (Perú). No acoplan a una app en
    // particular: aplican al texto que ESA app ya publicó en su notificación.
    private const val MONTO = "(?:S/\\.?|PEN)\\s*(\\d+(?:,\\d{3})*(?:\\.\\d{1,2})?)"
    /**
     * This matches "S/", "S/." or "PEN", then an amount with optional thousands groups and up to
     * two decimals. For example, "S/ 1,250.50" captures "1,250.50".
     */
    private val RE_MONTO = Regex(MONTO, RegexOption.IGNORE_CASE)

    // Formato clásico de Yape: "<Nombre> te envió un pago por S/ <monto>".
    private val RE_YAPE = Regex(
        "^\\s*(?:Yape!\\s*)?(.+?)\\s+te\\s+envi[oó]\\s+un\\s+pago\\s+por\\s+$MONTO",
        RegexOption.IGNORE_CASE
    )

    private val RE_CODIGO =
        Regex("c[oó]d(?:igo|\\.)?\\s*de\\s+seguridad\\s+es:?\\s*(\\d+)", RegexOption.IGNORE_CASE)

    // Señal de pago RECIBIDO (multi-app: Yape/Plin/Interbank/BBVA). Acepta envió, yapeó, plineó,
    // transfirió, pagó, depositó, abonó y las formas "te ha(n) …" / "recibiste" / "… recibido".
    // Presencia (no prefijo): el verbo puede ir en cualquier parte del texto.
    private val RE_ENTRA = Regex(
        "te\\s+(?:envi[oó]|yape[oó]|pline[oó]|transfiri[oó]|pag[oó]|deposit[oó]|abon[oó])" +
            "|recibiste|has\\s+recibido" +
            "|te\\s+(?:han|ha)\\s+(?:enviado|transferido|depositado|abonado|plineado|yapeado)" +
            "|abono\\s+(?:en|a)\\s+tu|transferencia\\s+recibida|dep[oó]sito\\s+recibido|pago\\s+recibido" +
            "|plin\\s+recibido",
        RegexOption.IGNORE_CASE
    )

    // Verbos de GASTO/egreso.
    private val RE_SALE = Regex(
        "\\b(?:enviaste|pagaste|yapeaste|plineaste|transferiste|realizaste|retiraste|compraste" +
            "|consumo|compra\\s+(?:con|por)|retiro|cargo\\s+(?:en|a)\\s+tu)\\b",
        RegexOption.IGNORE_CASE
    )

    // Remitente desde el SUJETO; captura hasta la palabra-acción.
    private val RE_QUIEN_SUJETO =
        Regex("^\\s*(?:¡?Plin!?\\s*|Yape!\\s*)?([\\p{L}][\\p{L} .*'-]{1,60}?)\\s+te\\s+(?:envi[oó]|yape[oó]|pline[oó]|transfiri[oó]|pag[oó]|deposit[oó]|abon[oó]|(?:ha|han)\\s+(?:plineado|yapeado|enviado|transferido|depositado|abonado))", RegexOption.IGNORE_CASE)

    // Remitente por "de <Nombre>" seguido de un terminador (lookahead, nada de \b final).
    // Se niegan monto ("S/", "PEN"), destinos ("tu", "la", "el", "un", "una") y "seguridad".
    private val RE_QUIEN_DE =
        Regex(
            "\\bde\\s+(?!S/|PEN\\b|tu\\b|la\\b|el\\b|un\\b|una\\b|seguridad\\b)" +
                "([\\p{L}][\\p{L} .*'-]{1,60}?)(?=\\s*(?:[.,;:]|\\bpor\\b|\\ba\\s+tu\\b|\\ben\\s+tu\\b|\\bv[ií]a\\b|\\bcon\\b|\$))",
            RegexOption.IGNORE_CASE
        )

    /**
     * Each field is null when its pattern finds nothing. A Pago can therefore carry only some of
     * the data.
     */
    data class Pago(val remitente: String?, val monto: Double?, val codigoSeguridad: String?)

    // Nombres legibles de la app según su `source_app`.
    val NOMBRES = mapOf("yape" to "Yape", "interbank" to "Interbank", "bbva" to "BBVA", "prueba" to "Prueba")
    /**
     * Any source_app not listed in NOMBRES is shown as "Pago".
     */
    fun nombreFuente(f: String) = NOMBRES[f] ?: "Pago"

    /** Qué paquetes se capturan: paquete → `source_app`. */
    val PAQUETES = mapOf(
        YAPE_PACKAGE to "yape",
        "pe.com.interbank.mobilebanking" to "interbank",
        "com.bbva.nxt_peru" to "bbva",
    )

    /**
     * ¿Es un INGRESO (me pagaron)? Filtra enviados, gastos y textos sin monto.
     * Es genérica: no depende de qué paquete publicó la notificación.
     */
    fun esPago(texto: String?): Boolean {
        if (texto == null) return false
        // Order matters. An incoming signal is required first, and any outgoing verb then vetoes
        // the text even if an incoming phrase is also present.
        if (!RE_ENTRA.containsMatchIn(texto)) return false // no es de ingreso
        if (RE_SALE.containsMatchIn(texto)) return false     // es gasto
        // Un ingreso debe tener monto en S/ o PEN.
        return RE_MONTO.containsMatchIn(texto)
    }

    /** ¿De qué app vino este ingreso? Se decide solo por el PAQUETE. */
    fun fuente(paquete: String, titulo: String?, texto: String): String? {
        // An unknown package yields null, and the listener then drops the notification.
        return PAQUETES[paquete]
    }

    fun parse(texto: String): Pago? {
        if (!esPago(texto)) return null

        // The anchored classic Yape form wins first. Its amount is group 2 because the name
        // capture comes before the amount inside MONTO.
        RE_YAPE.find(texto)?.let { mYape ->
            val nombre = mYape.groupValues[1].trim()
            val monto = monto(mYape.groupValues[2])
            val cod = RE_CODIGO.find(texto)?.groupValues?.get(1)
            return Pago(nombre, monto, cod)
        }

        // The subject form is tried before "de <Nombre>". The name character class allows '.', so
        // trailing dots and commas are trimmed before Title Casing.
        val quien = RE_QUIEN_SUJETO.find(texto)?.groupValues?.get(1)?.trim()?.trimEnd('.', ',')?.nombreBonito()
            ?: RE_QUIEN_DE.find(texto)?.groupValues?.get(1)?.trim()?.trimEnd('.', ',')?.nombreBonito()

        // Only the first amount in the text is taken. monto can still be null here when only the
        // title fallback supplies it.
        val monto = RE_MONTO.find(texto)?.let { monto(it.groupValues[1]) }
        val cod = RE_CODIGO.find(texto)?.groupValues?.get(1)

        return Pago(quien, monto, cod)
    }

    /**
     * Variante CON TÍTULO: prueba primero el texto solo y, si no es un pago, cae a la búsqueda
     * sobre "título. texto".
     */
    fun parse(titulo: String?, texto: String): Pago? {
        val cuerpoParse = parse(texto)
        // The title is consulted only when the body alone is not a payment and the title has
        // content. The two are joined with ". " so RE_QUIEN_DE sees a terminator after the title.
        if (cuerpoParse != null || titulo.isNullOrBlank()) return cuerpoParse
        return parse("$titulo. $texto")
    }

    /**
     * Thousands commas are removed before parsing, so "1,250.50" becomes 1250.5.
     */
    private fun monto(s: String) = s.replace(",", "").toDoubleOrNull()

    /**
     * Normaliza el NOMBRE del remitente: si viene todo en MAYÚSCULAS lo pasa a Title Case por
     * palabra; si ya trae alguna minúscula se respeta tal cual.
     */
    private fun String.nombreBonito(): String {
        // Si ya viene con alguna minúscula, confiamos en el formato original.
        if (any { it.isLowerCase() }) return this
        // Todo en mayúsculas → Title Case por palabra.
        return lowercase().split(" ").joinToString(" ") { w ->
            w.replaceFirstChar { it.uppercase() }
        }
    }
}
