/*
 * Runs sensor collection as a foreground service bound to whichever SensorCollectionClient is
 * current, matched by a token carried in each intent. onStartCommand checks the token, posts an
 * ongoing notification with a stop action, enters the foreground with types derived from the
 * configured sensors, and optionally keeps a partial wake lock renewed by a coroutine loop. It
 * attaches itself to the client only at the end. The stop action comes back through onStartCommand
 * to the client's stop. stopCollection releases everything, and onDestroy tells the client only
 * when its token still matches.
 */
package com.velmeto.dtrac.sdk.collection

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class SensorCollectionService : Service() {
    /**
     * SupervisorJob keeps a failing child from cancelling the scope, and Main.immediate runs the
     * renewal loop on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var job: Job? = null
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Together with client, this makes a repeated start for the same client and token a no-op.
     */
    private var lastToken: String? = null
    private var client: SensorCollectionClient? = null

    override fun onBind(intent: Intent?): Nothing? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val currentClient = SensorCollectionClient.active
        val token = intent?.getStringExtra(KEY_TOKEN)
        // A stop carrying the current client's token goes to the client. A stop with no client at
        // all stops this start. A stop with any other token is ignored.
        if (intent?.action == ACTION_STOP) {
            if (currentClient != null && currentClient.matches(token)) currentClient.stop() else if (currentClient == null) stopSelfResult(
                startId
            )
            return START_NOT_STICKY
        }
        // A start with no client or with a foreign token does nothing, and with no client the
        // service also stops itself.
        if (currentClient == null || !currentClient.matches(token)) {
            if (currentClient == null) stopSelfResult(startId)
            return START_NOT_STICKY
        }
        if (this.client === currentClient && lastToken == token) return START_NOT_STICKY
        client = currentClient
        lastToken = token

        try {
            // If config is null, the resulting exception is thrown inside the try and ends up in
            // startFailed.
            val config = currentClient.config!!
            val manager = getSystemService(NotificationManager::class.java)
            manager!!.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    "DTRAC 센서 수집",
                    NotificationManager.IMPORTANCE_LOW
                )
            )
            // Tapping this action sends ACTION_STOP with the token back into onStartCommand.
            val stopIntent = PendingIntent.getService(
                this, 0,
                Intent(this, SensorCollectionService::class.java)
                    .setAction(ACTION_STOP)
                    // Keep concurrent collectors' stop PendingIntents distinct.
                    .setData(Uri.parse("dtrac-collection://stop/$token"))
                    .putExtra(KEY_TOKEN, token),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            val builder = NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_compass)
                .setContentTitle("DTRAC 센서 수집 중")
                .setContentText(config.sensors.joinToString {
                    // Because the when is the lambda's result, it must cover every
                    // CollectionSensor value, so a new value will not compile until it gets a
                    // label here.
                    when (it) {
                        CollectionSensor.LIGHT -> "조도"
                        CollectionSensor.LOCATION -> "위치"
                        CollectionSensor.ACCELEROMETER -> "가속도"
                        CollectionSensor.SCREEN_STATE -> "화면 상태"
                        CollectionSensor.TELEPHONY -> "통신 신호"
                        CollectionSensor.TELEPHONY_CALL -> "통화 상태"
                    }
                } + " · 앱 또는 중단 버튼으로 종료")
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .addAction(android.R.drawable.ic_media_pause, "수집 중단", stopIntent)
            // The notification opens the app's launch activity only if the package has one.
            packageManager.getLaunchIntentForPackage(packageName)?.let {
                builder.setContentIntent(PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            }

            // Example: LOCATION alone gives only the location type. LOCATION plus LIGHT on API 34
            // or later adds the special-use type. On older APIs, non-location sensors add nothing, so
            // type can stay 0.
            var type = 0
            if (CollectionSensor.LOCATION in config.sensors) type = type or ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && config.sensors.any { it != CollectionSensor.LOCATION }) type =
                type or ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            startForeground(NOTIFICATION_ID, builder.build(), type)
            // A start for a new client or token first ends the previous run's renewal loop and
            // lock, so neither outlives it.
            job?.cancel()
            job = null
            if (wakeLock?.isHeld == true) wakeLock?.release()
            wakeLock = null
            // The lock is taken for 10 minutes and renewed every 5, so it does not lapse while the
            // loop runs. Reference counting is off, so repeated acquires do not stack and a single
            // release frees it.
            if (config.keepCpuAwake) {
                wakeLock = getSystemService(PowerManager::class.java)!!.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "$packageName:DtracSensors")
                    .apply { setReferenceCounted(false) }
                job = scope.launch {
                    while (isActive) {
                        wakeLock?.acquire(10 * 60_000L)
                        delay(5 * 60_000L)
                    }
                }
            }
            // Attaching comes last, so the client only sees a service that is already in the
            // foreground with its lock in place.
            currentClient.attach(this)
        } catch (exception: Exception) {
            // Any failure above is reported to the client, and whatever was already set up is torn
            // down.
            currentClient.startFailed(exception)
            stopCollection()
        }
        return START_NOT_STICKY
    }

    /**
     * Every step here works on already-cleared fields, so this can run from both the failure path
     * and onDestroy.
     */
    internal fun stopCollection() {
        job?.cancel()
        job = null
        // The isHeld check skips the release when the timed lock has already expired.
        if (wakeLock?.isHeld == true) wakeLock?.release()
        wakeLock = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        // A client whose token no longer matches is not notified.
        client?.takeIf { it.matches(lastToken) }?.serviceDestroyed()
        scope.cancel()
        stopCollection()
        client = null
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL_ID = "dtrac.sensor.collection"
        private const val NOTIFICATION_ID = 0x445452
        private const val ACTION_STOP = "com.velmeto.dtrac.sdk.STOP_SENSOR_COLLECTION"
        /**
         * Extra holding the client token, used in both start and stop intents.
         */
        private const val KEY_TOKEN = "dtrac.collection.token"
    }
}
