/*
 * Plain JUnit checks of YapeParser.parse(title, text): incoming Yape, Plin and bank-transfer texts
 * give sender, amount and security code, while outgoing or amountless texts give null.
 */
package pe.talvelix.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class YapeParserTest {
    private fun p(texto: String, titulo: String? = null) = YapeParser.parse(titulo, texto)

    @Test fun formatosDeIngreso() {
        assertEquals(YapeParser.Pago("Juan Pérez", 15.5, "123"),
            p("Yape! Juan Pérez te envió un pago por S/ 15.50. El cód. de seguridad es: 123"))
        assertEquals(YapeParser.Pago("Maria Lopez", 40.0, null), p("Recibiste un Plin de MARIA LOPEZ por S/ 40.00"))
        assertEquals(YapeParser.Pago("Carlos Ruiz", 120.0, null),
            p("Transferencia recibida de Carlos Ruiz a tu cuenta por PEN 120.00"))
        // With the sender in the title, the text gives the amount and code: the thousands comma is
        // dropped (1,250.50 → 1250.5) and the code keeps its leading zero as text.
        assertEquals(YapeParser.Pago("Rosa Díaz", 1250.5, "04482"),
            p("por S/ 1,250.50. Código de seguridad es 04482", titulo = "Rosa Díaz te envió un pago"))
        assertEquals("Luis Ramos", p("LUIS RAMOS te yapeó S/ 9")!!.remitente)
    }

    @Test fun egresosYTextosSinMontoNoSonPagos() {
        assertNull(p("Enviaste S/ 10.00 a Juan Pérez"))
        assertNull(p("Pagaste S/ 5 en Tienda. Recibiste puntos"))
        assertNull(p("Juan Pérez te envió un pago"))
        assertNull(p("Tienes una promoción nueva"))
    }
}
