package pe.talvelix.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Al encender el celular: reconecta el listener de Yape (dueño) o el servicio en segundo plano (empleado). */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val session = Session(ctx)
        // Without a logged-in session, nothing is reconnected or started.
        if (!session.logueado) return
        if (session.esDueno) {
            YapeNotificationListener.reconectar(ctx)
            PaymentQueue.enviar(ctx)
        } else {
            // Any failure starting the service is swallowed, so the receiver still returns
            // normally.
            runCatching { RealtimeService.iniciar(ctx) }
        }
    }
}
