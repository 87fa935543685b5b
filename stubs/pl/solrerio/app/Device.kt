/*
 * The phone's own part that Robolectric leaves to a run (used by the start and the tests): a service
 * that the app starts gets its intents as Android would deliver them, the GPS receiver gives a fix
 * (through LocationManager, which the Play services stand-in hands on to), and Play services reports
 * entering or leaving a vehicle (through the ActivityRecognition stand-in), and the phone is online
 * (WorkManager's network constraint, which the uploads and syncs wait for, is met) in the app's
 * default process, with the user's grants. The network goes away and comes back, the system's
 * download manager carries out the app's downloads, the car's Bluetooth device connects, the charger
 * is plugged in, the user's finger answers the biometric prompt, and the phone restarts (as far as
 * one process can: its services end, the shade empties, Play services forgets the app's requests,
 * BOOT_COMPLETED comes).
 */
package pl.solrerio.app

import android.app.Application
import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.location.LocationManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Looper
import android.os.PowerManager
import androidx.test.runner.lifecycle.ApplicationLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.ApplicationStage
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.DetectedActivity
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.net.URL
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowNetworkCapabilities

object Device {
    private val services = LinkedHashMap<String, ServiceController<out Service>>()
    private var app: Application? = null

    /** Each intent the app sent with startService / startForegroundService reaches its service's
     *  onStartCommand; the service is created first, anew once it has stopped itself. */
    fun serve(app: Application) {
        if (this.app !== app) { this.app = app; services.clear() }
        shadowOf(Looper.getMainLooper()).idle()
        while (true) {
            val i = shadowOf(app).nextStartedService ?: break
            val name = i.component!!.className
            services[name]?.takeIf { shadowOf(it.get()).isStoppedBySelf }?.let { it.destroy(); services.remove(name) }
            @Suppress("UNCHECKED_CAST")
            val s = services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>).create() }
            s.withIntent(i).startCommand(0, 1)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** The running instance of [cls], if the app started it. */
    fun <T : Service> service(cls: Class<T>): T? = cls.cast(services[cls.name]?.get())

    /** Android ends every service (the end of a run or a test). */
    fun stopServices() { services.values.forEach { it.destroy() }; services.clear() }

    /**
     * The phone as the app's process finds it on a phone, made before App.onCreate (which registers
     * detection and schedules the app's work): the process is the app's default one (named after the
     * package; Robolectric leaves the name out, so WorkManager would take it for a secondary process
     * and run no work), the user has granted the permissions that the manifest asks for, exempted
     * the app from battery optimisation and let it install unknown apps (its updates), and the active
     * network has validated internet (Wi-Fi).
     * Called before the application is created (the start creates it lazily).
     */
    fun online() = ApplicationLifecycleMonitorRegistry.getInstance().addLifecycleCallback { app, stage ->
        if (stage != ApplicationStage.PRE_ON_CREATE) return@addLifecycleCallback
        app.applicationInfo.processName = app.packageName
        shadowOf(app).grantPermissions(*app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance().also { c ->
            shadowOf(c).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED,
                NetworkCapabilities.NET_CAPABILITY_NOT_METERED).forEach { shadowOf(c).addCapability(it) }
        }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    }

    /** The network goes away or comes back, as Android reports it to the app's network callbacks and WorkManager's
     *  constraints (the default network lost; back with its capabilities); while it is away every connection from
     *  the phone is refused. */
    fun network(app: Application, on: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setDefaultNetworkActive(on)
        if (on) shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, cm.getNetworkCapabilities(cm.activeNetwork))
        ProxySelector.setDefault(if (on) direct else offline)
    }
    private val direct = ProxySelector.getDefault()
    private val offline = object : ProxySelector() {
        override fun select(uri: URI) = listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress(InetAddress.getLoopbackAddress(), 0)))
        override fun connectFailed(uri: URI, sa: SocketAddress, e: IOException) {}
    }

    /** The system's download manager carries out the app's requests while the phone is online: each URL with its
     *  request's headers into its destination, then the completed download's broadcast and, where the request asks
     *  for it, its notification, whose tap opens the file. Each finished download with where its file landed. */
    fun downloads(app: Application): List<String> {
        val dm = shadowOf(app.getSystemService(DownloadManager::class.java))
        if (app.getSystemService(ConnectivityManager::class.java).activeNetwork == null) return emptyList()
        return (0L until dm.requestCount).map { id -> id to shadowOf(dm.getRequest(id)) }.filter { it.second.status == 0 }.map { (id, r) ->
            val file = File(r.destination.path!!)
            val got = runCatching {
                val c = URL(r.uri.toString()).openConnection() as HttpURLConnection
                r.requestHeaders.forEach { c.setRequestProperty(it.first, it.second) }
                if (c.responseCode != 200) throw IOException("HTTP ${c.responseCode}")
                c.inputStream.use { i -> file.outputStream().use { i.copyTo(it) } }
            }
            r.status = if (got.isSuccess) DownloadManager.STATUS_SUCCESSFUL else DownloadManager.STATUS_FAILED
            r.totalSize = file.length(); r.bytesSoFar = file.length()
            app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(app.packageName).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
            if (r.notificationVisibility in listOf(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_ONLY_COMPLETION))
                app.getSystemService(NotificationManager::class.java).notify("download", id.toInt(), Notification.Builder(app, "download")
                    .setSmallIcon(android.R.drawable.stat_sys_download_done).setContentTitle(r.title)
                    .setContentText(if (got.isSuccess) "Pobieranie zakończone" else "Pobieranie nieudane").setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(app, id.toInt(), Intent(Intent.ACTION_VIEW)
                        .setDataAndType(Uri.fromFile(file), r.mimeType?.toString()), PendingIntent.FLAG_IMMUTABLE)).build())
            "${r.title}: " + if (got.isSuccess) "$file (${file.length()} B)" else "nieudane (${got.exceptionOrNull()?.message})"
        }
    }

    /** A fix from the GPS receiver, with the speed over ground if [kmh] is given. */
    fun gps(app: Application, lat: Double, lon: Double, acc: Float = 5f, time: Long = System.currentTimeMillis(), kmh: Float? = null) =
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lon; accuracy = acc; this.time = time; kmh?.let { speed = it / 3.6f } })

    /** Play services saw the phone enter or leave a vehicle; how many of the app's requests got it. */
    fun vehicle(app: Application, enter: Boolean): Int = ActivityRecognition.deliverTransition(app, DetectedActivity.IN_VEHICLE,
        if (enter) ActivityTransition.ACTIVITY_TRANSITION_ENTER else ActivityTransition.ACTIVITY_TRANSITION_EXIT)

    /** The car's Bluetooth device [mac] ([name]), paired with the phone, connects or disconnects. */
    fun bluetooth(app: Application, connect: Boolean, mac: String, name: String) {
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        val device = adapter.getRemoteDevice(mac.uppercase()).also { shadowOf(it).setName(name); shadowOf(it).setBondState(BluetoothDevice.BOND_BONDED) }
        paired += device; shadowOf(adapter).setBondedDevices(paired)
        app.sendBroadcast(Intent(if (connect) BluetoothDevice.ACTION_ACL_CONNECTED else BluetoothDevice.ACTION_ACL_DISCONNECTED)
            .putExtra(BluetoothDevice.EXTRA_DEVICE, device))
    }
    private val paired = LinkedHashSet<BluetoothDevice>()

    /** The charger plugged in (AC) or out: the battery's sticky state as Android broadcasts it. */
    @Suppress("DEPRECATION")
    fun charge(app: Application, on: Boolean) {
        shadowOf(app.getSystemService(BatteryManager::class.java)).setIsCharging(on)
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
            .putExtra(BatteryManager.EXTRA_PLUGGED, if (on) BatteryManager.BATTERY_PLUGGED_AC else 0)
            .putExtra(BatteryManager.EXTRA_STATUS, if (on) BatteryManager.BATTERY_STATUS_CHARGING else BatteryManager.BATTERY_STATUS_DISCHARGING))
    }

    /** The phone restarts: the app's services end, the shade is emptied, Play services forgets the app's requests,
     *  then BOOT_COMPLETED reaches the app. (The app's process and its memory stay: one JVM.) */
    fun reboot(app: Application) {
        stopServices()
        app.getSystemService(NotificationManager::class.java).cancelAll()
        ActivityRecognition.forget()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
    }

    /** The user's finger on the sensor: the biometric prompt on screen (the app lock's) succeeds. */
    fun finger(): String = if (ShadowBiometricPrompt.getCurrentPrompt() == null) "brak prośby o odcisk palca"
        else { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully(); "ok" }
}
