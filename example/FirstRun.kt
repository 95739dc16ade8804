// The start: the app under Robolectric, which stands in for the phone and its system, with this Host
// doing the part of the Flutter UI and of the phone's user and radio. It plays a script of host events,
// one a line (see README), and prints what comes back:
//   mvn -q test -Dtest=FirstRun -Dscript=example/first-run.txt
package cc.renlevel.ctm

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.Looper
import android.os.SystemClock
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import com.android.internal.telephony.ISms
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import java.io.File
import java.time.Duration
import java.time.Instant
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit

/** One answer on the channel: a value, an error, or not implemented. */
data class Reply(val value: Any? = null, val code: String? = null, val message: String? = null) {
    fun json() = JSONObject(value as String)
    override fun toString() = if (code != null) "error $code: $message" else "$value"
}

/** An SMS handed to SmsManager, whole or in parts, with the intents that the radio reports each part to. */
class Sms(val destinationAddress: String, val text: String, val sentIntents: List<PendingIntent>, val deliveryIntents: List<PendingIntent>)

class Host {
    val app: Application = RuntimeEnvironment.getApplication()
    val activity: MainActivity
    private val services = HashMap<String, ServiceController<out Service>>()
    val startedActivities = ArrayList<Intent>()
    /** The subscription ids of the phone's two SIMs. */
    val simIds = listOf(1, 2)
    /** The last SMS handed to the SmsManager of any SIM, whole or in parts. */
    var lastSms: Sms? = null
        private set
    /** Each SMS seen so far, as the SmsManager's shadow keeps it. */
    private val smsSeen = Collections.newSetFromMap(IdentityHashMap<Any, Boolean>())

    init {
        // The app and this host read one clock, Robolectric's, which stands still but for `wait`:
        // it starts at the wall time.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli())
        // Each run is a fresh phone: the database that an earlier run in this JVM opened is dropped.
        Db::class.java.getDeclaredField("instance").apply { isAccessible = true }.run {
            (get(null) as Db?)?.close()
            set(null, null)
        }
        // Robolectric's phone has no SMS service behind SmsManager: this one answers for each of its SIMs.
        ShadowServiceManager.addBinderService("isms", ISms::class.java, object : ISms.Default() {
            override fun asBinder() = Binder()
        })
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(*simIds.map {
            SubscriptionInfoBuilder.newBuilder().setId(it).setSimSlotIndex(it - 1).setDisplayName("SIM $it").buildSubscriptionInfo()
        }.toTypedArray())
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activityClass = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        activity = Robolectric.buildActivity(activityClass, launch).setup().get() as MainActivity
    }

    /** The UI calls [method] on the app's channel and waits for its answer. */
    fun call(method: String, arguments: Map<String, Any?> = emptyMap()): Reply {
        var reply: Reply? = null
        val result = object : MethodChannel.Result {
            override fun success(result: Any?) { reply = Reply(value = result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply = Reply(code = errorCode, message = errorMessage)
            }
            override fun notImplemented() { reply = Reply(code = "not_implemented") }
        }
        activity.flutterEngine!!.dartExecutor.binaryMessenger
            .send(NativeApi.CHANNEL, MethodCall(method, arguments), result)
        // Up to a minute of real time: the app's clock stands still meanwhile.
        for (tries in 1..6000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (reply != null) break
            Thread.sleep(10)
        }
        runDue()
        return reply ?: error("no answer to $method")
    }

    fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    /** The phone-state broadcasts as the system sends them; a ring comes twice, the second with the number. */
    fun phoneState(state: String, number: String? = null) {
        val intent = Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state)
        @Suppress("DEPRECATION")
        if (number != null) intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number)
        app.sendBroadcast(intent)
        runDue()
    }

    fun ring(number: String) {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING)
        if (app.checkSelfPermission(Manifest.permission.READ_CALL_LOG) == 0) {
            phoneState(TelephonyManager.EXTRA_STATE_RINGING, number)
        }
    }

    /**
     * Time passes on the clock that the app reads: each alarm fires when its time comes, and the
     * services it starts run until their work is done.
     */
    fun pass(seconds: Long) {
        val end = now() + seconds * 1000
        while (true) {
            val next = alarmManager().scheduledAlarms.minOfOrNull { it.triggerAtTime }?.takeIf { it <= end } ?: break
            advanceTo(next)
            runDue()
        }
        advanceTo(end)
        runDue()
    }

    private fun advanceTo(time: Long) {
        if (time > now()) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(time - now()))
    }

    private fun now() = System.currentTimeMillis()

    fun alarmManager() = shadowOf(app.getSystemService(AlarmManager::class.java))

    /** Delivers what is queued: broadcasts, service starts and stops, and the services' work. */
    fun runDue() {
        val shadowApp = shadowOf(app)
        do {
            shadowOf(Looper.getMainLooper()).idle()
            var ran = false
            val alarms = alarmManager()
            for (alarm in alarms.scheduledAlarms.filter { it.triggerAtTime <= now() }) {
                alarms.fireAlarm(alarm)
                ran = true
            }
            shadowOf(Looper.getMainLooper()).idle()
            while (true) {
                val stop = shadowApp.nextStoppedService ?: break
                services.remove(stop.component!!.className)?.destroy()
            }
            while (true) {
                val start = shadowApp.nextStartedService ?: break
                val controller = services.getOrPut(start.component!!.className) {
                    @Suppress("UNCHECKED_CAST")
                    val type = Class.forName(start.component!!.className) as Class<Service>
                    Robolectric.buildService(type, start).create()
                }
                controller.withIntent(start).startCommand(0, 0)
                drain(controller.get())
                ran = true
            }
            while (true) startedActivities += shadowApp.nextStartedActivity ?: break
            noteSms()
        } while (ran)
    }

    /** Finds the SMS handed over since the last look, to the default SmsManager or to a SIM's own. */
    private fun noteSms() {
        val default = app.getSystemService(SmsManager::class.java)
        for (manager in listOf(default) + simIds.map { default.createForSubscriptionId(it) }) {
            val shadow = shadowOf(manager)
            shadow.lastSentTextMessageParams?.takeIf { smsSeen.add(it) }?.let {
                lastSms = Sms(it.destinationAddress, it.text, listOf(it.sentIntent), listOf(it.deliveryIntent))
            }
            shadow.lastSentMultipartTextMessageParams?.takeIf { smsSeen.add(it) }?.let {
                lastSms = Sms(it.destinationAddress, it.parts.joinToString(""), it.sentIntents, it.deliveryIntents)
            }
        }
    }

    /** Waits for a service's worker thread to finish what it was given. */
    private fun drain(service: Service) {
        val field = service.javaClass.declaredFields.firstOrNull { ExecutorService::class.java.isAssignableFrom(it.type) }
            ?: return
        field.isAccessible = true
        (field.get(service) as ExecutorService).submit {}.get(2, TimeUnit.MINUTES)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The radio's report on each part of the last SMS handed to SmsManager. */
    fun sms(outcome: String) {
        val sms = lastSms ?: error("no SMS was handed to SmsManager")
        val code = when (outcome) {
            "sent", "delivered" -> Activity.RESULT_OK
            "failed" -> SmsManager.RESULT_ERROR_NO_SERVICE
            else -> error("sms sent|delivered|failed")
        }
        (if (outcome == "delivered") sms.deliveryIntents else sms.sentIntents).forEach { it.send(app, code, null) }
        runDue()
    }

    fun show(): String = buildString {
        for (n in shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications) {
            val extras = n.extras
            appendLine("notification: ${extras.getCharSequence("android.title")} | ${extras.getCharSequence("android.text")}" +
                n.actions.orEmpty().joinToString("") { " [${it.title}]" })
        }
        lastSms?.let {
            appendLine("sms: to ${it.destinationAddress}: ${it.text}")
        }
        startedActivities.forEach { appendLine("activity: ${it.action ?: it.component?.className} ${it.data ?: ""}".trim()) }
        for (alarm in alarmManager().scheduledAlarms) {
            appendLine("alarm: in ${(alarm.triggerAtTime - now()) / 1000} s")
        }
    }.trimEnd()

    /** Plays one line of a script and gives what it prints. */
    fun play(line: String): String {
        val words = line.trim().split(Regex("\\s+"), limit = 3)
        return when (words[0]) {
            "call" -> call(words[1], if (words.size > 2) toMap(JSONObject(words[2])) else emptyMap()).toString()
            "grant" -> { grant(*line.trim().split(Regex("\\s+")).drop(1).map { "android.permission.$it" }.toTypedArray()); "granted" }
            "ring" -> { ring(line.trim().substringAfter(" ")); "ringing" }
            "answer" -> { phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK); "answered" }
            "hangup" -> { phoneState(TelephonyManager.EXTRA_STATE_IDLE); "idle" }
            "wait" -> { pass(words[1].toLong()); "waited ${words[1]} s" }
            "sms" -> { sms(words[1]); "sms ${words[1]}" }
            "show" -> show()
            else -> error("unknown event: $line")
        }
    }

    companion object {
        /** JSON as Flutter's codec hands it over: Int where it fits, else Long; arrays as lists. */
        fun toMap(json: JSONObject): Map<String, Any?> = json.keys().asSequence().associateWith { decode(json.get(it)) }

        private fun decode(value: Any?): Any? = when (value) {
            JSONObject.NULL -> null
            is JSONObject -> toMap(value)
            is JSONArray -> (0 until value.length()).map { decode(value.get(it)) }
            is Long -> if (value in Int.MIN_VALUE..Int.MAX_VALUE) value.toInt() else value
            else -> value
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class FirstRun {
    @Test
    fun play() {
        val host = Host()
        File(System.getProperty("script") ?: "example/first-run.txt").readLines()
            .filter { it.isNotBlank() && !it.startsWith("#") }
            .forEach { println("> $it"); println(host.play(it)) }
    }
}
