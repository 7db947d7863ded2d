package pe.talvelix.app

import android.app.Notification
import android.content.ComponentName
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.provider.Settings
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.Log

/**
 * Captura los pagos de las apps configuradas (Yape, Interbank, BBVA…) leyendo SOLO la
 * notificación de cada una y entregando su texto a [PaymentQueue].
 *
 * La app de origen la decide [YapeParser.fuente] según el paquete que publicó la notificación.
 */
class YapeNotificationListener : NotificationListenerService() {

    private var netCallback: ConnectivityManager.NetworkCallback? = null

    override fun onListenerConnected() {
        conectado = true
        Log.i("TalveLix", "Listener conectado")
        // Al (re)conectar, procesar notificaciones que ya estaban en la barra: así se captura un
        // pago que ocurrió mientras el servicio estaba desconectado y no solo el siguiente.
        runCatching { activeNotifications?.forEach(::procesar) }
        // Drena la cola de pagos pendientes al (re)conectar el listener.
        PaymentQueue.enviar(this)
        // Y cada vez que vuelve la RED, se retoma el envío de la cola.
        val cm = getSystemService(ConnectivityManager::class.java)
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // This fires every time a default network becomes available, so the queue is
                // retried after each loss of connectivity, not just once.
                PaymentQueue.enviar(this@YapeNotificationListener)
            }
        }
        // Registration can throw, and a failure here must not stop the listener from connecting.
        // The callback is stored either way so that disconnect can try to unregister it.
        runCatching { cm.registerDefaultNetworkCallback(cb) }
        netCallback = cb
    }

    override fun onListenerDisconnected() {
        // Al desconectarse, pedimos a Android que nos vuelva a enlazar apenas sea posible.
        conectado = false
        netCallback?.let {
            // Unregistering a callback that never got registered throws IllegalArgumentException.
            // runCatching absorbs that case.
            runCatching { getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(it) }
        }
        netCallback = null
        reconectar(this)
    }

    /**
     * A notification can reach procesar both here and through the replay in onListenerConnected.
     * sbn.key goes to the queue with every capture.
     */
    override fun onNotificationPosted(sbn: StatusBarNotification) = procesar(sbn)

    private fun procesar(sbn: StatusBarNotification) {
        val ctx = this
        // Solo paquetes soportados.
        if (sbn.packageName !in YapeParser.PAQUETES) return
        // Sin dueño dado de alta: no capturar.
        if (!Session(ctx).esDueno) return
        // Ignorar resúmenes/cabeceras de grupo ("12 notificaciones").
        if (sbn.notification.flags and Notification.FLAG_GROUP_SUMMARY != 0) return

        val extras = sbn.notification.extras
        val titulo = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()
        // The big text is preferred over the plain text. A notification with neither is dropped
        // before any parsing.
        val texto = (extras.getCharSequence(Notification.EXTRA_BIG_TEXT)
            ?: extras.getCharSequence(Notification.EXTRA_TEXT))?.toString()?.trim() ?: return

        // ¿De qué app vino? Sin fuente conocida, descartar.
        val nombre = YapeParser.fuente(sbn.packageName, titulo, texto) ?: return

        // Única escritura del listener: entregar a la cola persistente.
        if (!PaymentQueue.capturar(ctx, titulo, texto, sbn.postTime, sbn.key, nombre)) {
            // No se capturó: ayuda a ver qué llega.
            Log.d("TalveLix", "Ignorada [$nombre]: $titulo | ${texto.take(120)}")
        }
    }

    companion object {
        /** true mientras el listener tiene un vínculo vivo (set en onListenerConnected/Disconnected). */
        var conectado = false
            private set

        /** ¿El permiso de escucha de notificaciones está dado para nuestro servicio? */
        fun permisoActivo(ctx: Context): Boolean {
            // The value is a colon-separated list of flattened component names. It is null when no
            // listener is enabled.
            val activos = Settings.Secure.getString(ctx.contentResolver, "enabled_notification_listeners")
                ?: return false
            val mio = ComponentName(ctx, YapeNotificationListener::class.java)
            // Malformed entries unflatten to null, which never equals our component.
            return activos.split(":").any { ComponentName.unflattenFromString(it) == mio }
        }

        /** Pide rebindear. */
        fun reconectar(ctx: Context) {
            // A failed rebind request is swallowed so that disconnect handling still finishes.
            runCatching {
                NotificationListenerService.requestRebind(ComponentName(ctx, YapeNotificationListener::class.java))
            }
        }
    }
}
