package com.welmerio.ga

import android.app.Activity
import android.app.Notification
import android.app.Service
import android.content.Intent
import android.os.Looper
import android.service.notification.StatusBarNotification
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** The host's part that Android plays for the app: the launcher, service and activity starts, posted notifications. */
object Host {
    private val running = HashMap<Class<*>, ServiceController<out Service>>()
    /** The activities the host opened for the app's starts, oldest first. */
    val opened = ArrayList<Activity>()

    /** Launches MainActivity as the launcher does and binds the notification listener. */
    fun start(): MainActivity {
        running.clear()
        opened.clear()
        NotifService.instance = null
        SenseService.live = null
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val a = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        Robolectric.buildService(NotifService::class.java).create().get().onListenerConnected()
        return a
    }

    /** POSTs [body] to the bus over HTTP while the main looper keeps running; status and JSON. */
    fun bus(path: String, body: JSONObject? = null): Pair<Int, JSONObject> {
        val ex = Executors.newSingleThreadExecutor()
        val f = ex.submit(Callable {
            val c = URL("http://127.0.0.1:${Bus.PORT}$path").openConnection() as HttpURLConnection
            if (body != null) {
                c.requestMethod = "POST"; c.doOutput = true
                c.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val s = c.responseCode
            val text = (if (s < 400) c.inputStream else c.errorStream).use { String(it.readBytes()) }
            s to JSONObject(text)
        })
        while (!f.isDone) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(2) }
        ex.shutdown()
        runServices()
        return f.get()
    }

    /**
     * Runs each service the app started, one instance per class, destroying those that stopped
     * themselves; then opens each activity it started, logging it as the system would.
     */
    @Suppress("UNCHECKED_CAST")
    fun runServices() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val i = app.nextStartedService ?: break
            val cls = Class.forName(i.component!!.className) as Class<Service>
            val c = running.getOrPut(cls) { Robolectric.buildService(cls, i).create() }
            c.withIntent(i).startCommand(0, 1)
            if (shadowOf(c.get()).isStoppedBySelf) { c.destroy(); running.remove(cls) }
        }
        while (true) {
            val i = app.nextStartedActivity ?: return
            val cls = Class.forName(i.component!!.className) as Class<Activity>
            println("ActivityManager: START ${cls.name} url=${i.getStringExtra("url")}")
            opened += Robolectric.buildActivity(cls, i).setup().get()
        }
    }

    /** Posts a notification to the listener as app [pkg] would. */
    fun notify(pkg: String, id: Int, title: String, text: String): StatusBarNotification {
        val svc = NotifService.instance!!
        val n = Notification.Builder(svc, "ga_test").setContentTitle(title).setContentText(text)
            .setSmallIcon(android.R.drawable.ic_dialog_info).build()
        val key = shadowOf(svc).addActiveNotification(pkg, id, n)
        val sbn = svc.activeNotifications.first { it.key == key }
        svc.onNotificationPosted(sbn)
        return sbn
    }
}
