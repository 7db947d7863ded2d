/*
 * Registers two notification channels when the process starts. One is high-importance, with
 * vibration and the default notification sound, for each received payment. The other is
 * low-importance and silent, for the background connection. The channel ids in the companion
 * object are the keys other code posts notifications under.
 */
package pe.talvelix.app

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.media.AudioAttributes
import android.media.RingtoneManager

/** Inicialización global de la app (canales de notificación). */
class App : Application() {

    override fun onCreate() {
        super.onCreate()
        val nm = getSystemService(NotificationManager::class.java)

        // Canal para avisar de cada pago recibido — crítico (heads-up + sonido).
        nm.createNotificationChannel(
            NotificationChannel(
                CANAL_PAGOS,
                "Pagos Yape recibidos",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Aviso con sonido cuando llega un Yape al negocio"
                enableVibration(true)
                // Zero delay, then 300 ms on, 150 ms off and 300 ms on, giving two short pulses.
                vibrationPattern = longArrayOf(0, 300, 150, 300)
                // Sound and vibration are fixed once a channel with this id exists. Creating it
                // again with the same id does not change them.
                setSound(
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                    AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build()
                )
            }
        )

        // Canal silencioso para la conexión en segundo plano.
        nm.createNotificationChannel(
            NotificationChannel(
                CANAL_SERVICIO,
                "Conexión en segundo plano",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Mantiene la app escuchando pagos"
                // Hides the launcher badge for the ongoing connection notification.
                setShowBadge(false)
            }
        )
    }

    /**
     * Changing these ids creates new channels and leaves the old ones behind in system settings.
     */
    companion object {
        const val CANAL_PAGOS = "pagos_yape"
        const val CANAL_SERVICIO = "servicio"
    }
}
