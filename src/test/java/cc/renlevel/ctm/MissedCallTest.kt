package cc.renlevel.ctm

import android.Manifest
import android.app.Notification
import android.content.Intent
import android.os.Looper
import android.provider.CallLog
import android.telephony.TelephonyManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import java.util.Calendar
import kotlin.math.abs

/** The jobs that the system starts: the phone state, alarms, the watchdog, SMS results, boot. */
@RunWith(RobolectricTestRunner::class)
class MissedCallTest {
    private val host = Host()

    private fun callState(id: Long) = host.scalar("SELECT state FROM missed_calls WHERE id = ?", id)
    private fun outboxStatus(id: Long) = host.scalar("SELECT status FROM outbox WHERE id = ?", id)
    private fun health(kind: String) = host.scalar("SELECT COUNT(*) FROM health_events WHERE kind = ?", kind)
    private fun target(alarm: Int = 0) = shadowOf(host.alarms[alarm].operation).savedIntent
    /** Fires the one alarm that is set and delivers its broadcast. */
    private fun fireTheAlarm() {
        host.alarmManager().fireAlarm(host.alarms.single())
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun text(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun `ring then idle records a scheduled call and sets its alarm at the rule's delay`() {
        host.db.execSQL("UPDATE rules SET delay_seconds = 15 WHERE name = 'First call'")
        host.grant(Manifest.permission.READ_CALL_LOG)
        host.ring("0532 123 45 67")
        host.phoneState(TelephonyManager.EXTRA_STATE_IDLE)
        assertEquals("scheduled", callState(1))
        assertEquals(NUMBER, host.scalar("SELECT e164 FROM missed_calls WHERE id = 1"))
        assertEquals("1", health("ringing"))
        assertEquals(DispatchAlarmReceiver::class.java.name, target().component!!.className)
        assertEquals(1L, target().getLongExtra(WatchdogService.EXTRA_CALL_ID, -1))
        assertTrue(abs(host.alarms[0].triggerAtTime - System.currentTimeMillis() - 15_000) < 2_000)
    }

    @Test
    fun `a ring without the number takes it from the call log`() {
        host.grant(Manifest.permission.READ_CALL_LOG)
        val log = Rows(CallLog.Calls.NUMBER).apply { rows += arrayOf<Any?>("0532 123 45 67") }
        ShadowContentResolver.registerProviderInternal(CallLog.AUTHORITY, log)
        host.phoneState(TelephonyManager.EXTRA_STATE_RINGING)
        host.phoneState(TelephonyManager.EXTRA_STATE_IDLE)
        assertEquals(NUMBER, host.scalar("SELECT e164 FROM missed_calls WHERE id = 1"))
    }

    @Test
    fun `ring, answer and idle records nothing`() {
        host.ring("0532 123 45 67")
        host.phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK)
        host.phoneState(TelephonyManager.EXTRA_STATE_IDLE)
        assertEquals("0", host.scalar("SELECT COUNT(*) FROM missed_calls"))
        assertTrue(host.alarms.isEmpty())
    }

    @Test
    fun `the dispatch sends the First call SMS, and a second missed call gets the Second call rule`() {
        host.grant(Manifest.permission.SEND_SMS, Manifest.permission.READ_CALL_LOG)
        host.setting(Settings.DEDUPE_MINUTES, "0")
        host.missedCall()
        assertEquals("dispatched", callState(1))
        assertEquals("+$NUMBER", host.lastSms!!.destinationAddress)
        assertEquals(RuleEngine.messagesFor(host.app, 1).single(), host.lastSms!!.text)
        assertEquals("1", host.scalar("SELECT rule_id FROM outbox WHERE missed_call_id = 1"))
        assertEquals("1", health("alarm_fired"))

        host.ring("0532 123 45 67")
        host.phoneState(TelephonyManager.EXTRA_STATE_IDLE)
        assertEquals("scheduled", callState(2))
        host.pass(61)
        assertEquals("Second call", host.scalar("SELECT rule_name FROM missed_calls WHERE id = 2"))
        assertEquals(RuleEngine.messagesFor(host.app, 2).single(), host.lastSms!!.text)
    }

    @Test
    fun `the dispatch alarm logs alarm_fired and starts the watchdog's dispatch`() {
        host.insertCall(NUMBER)
        AlarmScheduler.scheduleDispatch(host.app, 1, System.currentTimeMillis())
        fireTheAlarm()
        val start = shadowOf(host.app).nextStartedService
        assertEquals(WatchdogService.ACTION_DISPATCH, start.action)
        assertEquals(1L, start.getLongExtra(WatchdogService.EXTRA_CALL_ID, -1))
        assertEquals("1", health("alarm_fired"))
    }

    @Test
    fun `SMS results move the row forward and never back`() {
        host.grant(Manifest.permission.SEND_SMS, Manifest.permission.READ_CALL_LOG)
        host.missedCall()
        host.sms("sent")
        assertEquals("sent", outboxStatus(1))
        host.sms("delivered")
        host.sms("sent")
        assertEquals("delivered", outboxStatus(1))
        assertTrue(host.notifications.none { it.channelId == "reply_failed" })

        host.call("retryOutbox", mapOf("outboxId" to 1))
        host.sms("failed")
        assertEquals("failed", outboxStatus(1))
        assertEquals("no network service", host.scalar("SELECT error FROM outbox WHERE id = 1"))
        host.sms("delivered")
        assertEquals("failed", outboxStatus(1))
        assertEquals("no network service", text(host.notifications.single { it.channelId == "reply_failed" }))
    }

    @Test
    fun `a reply of two segments goes out in parts, and the reports on its parts mark its one row`() {
        host.grant(Manifest.permission.SEND_SMS, Manifest.permission.READ_CALL_LOG)
        val long = "Call me back later. ".repeat(10)
        host.db.execSQL("UPDATE rule_messages SET body = ? WHERE rule_id = 1", arrayOf(long))
        host.missedCall()
        assertEquals(long, host.lastSms!!.text)
        assertEquals(2, host.lastSms!!.sentIntents.size)
        host.sms("sent")
        assertEquals("sent", outboxStatus(1))
        host.sms("delivered")
        assertEquals("delivered", outboxStatus(1))
        assertEquals("1", host.scalar("SELECT COUNT(*) FROM outbox"))
    }

    @Test
    fun `a failed WhatsApp reply is notified, and its Retry action runs Dispatcher retry`() {
        host.db.execSQL("UPDATE rules SET channel = 'whatsapp'")
        host.grant(Manifest.permission.READ_CALL_LOG)
        host.missedCall()
        assertEquals("failed", outboxStatus(1))
        val failed = host.notifications.single { it.channelId == "reply_failed" }
        assertEquals("Couldn't reply to +$NUMBER — This phone is not registered with the bridge", text(failed))

        host.db.execSQL("UPDATE outbox SET error = NULL")
        failed.actions.single { it.title == "Retry" }.actionIntent.send()
        host.runDue()
        assertEquals("This phone is not registered with the bridge", host.scalar("SELECT error FROM outbox WHERE id = 1"))
        assertEquals("1", host.scalar("SELECT COUNT(*) FROM health_events WHERE detail LIKE 'retry:%'"))
    }

    @Test
    fun `the watchdog notification shows the status line`() {
        host.grant(Manifest.permission.SEND_SMS)
        host.call("completeSetup")
        val notificationManager = shadowOf(host.app.getSystemService(android.app.NotificationManager::class.java))
        assertEquals("No replies sent today", text(notificationManager.getNotification(1)))
        host.call("testSend", mapOf("channel" to "sms", "to" to NUMBER))
        host.sms("sent")
        WatchdogService.ensureRunning(host.app)
        host.runDue()
        assertEquals("1 sent today", text(notificationManager.getNotification(1)))
    }

    @Test
    fun `setting the summary minute sets the alarm for the next such minute`() {
        val now = Calendar.getInstance()
        val minute = (now[Calendar.HOUR_OF_DAY] * 60 + now[Calendar.MINUTE] + 1439) % 1440
        host.call("setSetting", mapOf("key" to Settings.DAILY_SUMMARY_MINUTE, "value" to minute.toString()))
        val next = Calendar.getInstance().apply { timeInMillis = host.alarms.single().triggerAtTime }
        assertEquals(minute, next[Calendar.HOUR_OF_DAY] * 60 + next[Calendar.MINUTE])
        val ahead = next.timeInMillis - System.currentTimeMillis()
        assertTrue(ahead in 1..86_400_000L)
        assertEquals(DailySummaryReceiver::class.java.name, target().component!!.className)
    }

    @Test
    fun `the summary alarm posts today's digest, and nothing when there is nothing to tell`() {
        AlarmScheduler.scheduleDailySummary(host.app)
        fireTheAlarm()
        assertTrue(host.notifications.isEmpty())
        assertEquals(1, host.alarms.size)

        host.insertOutbox(host.insertCall(NUMBER, state = "dispatched"), "sms", "failed")
        fireTheAlarm()
        val digest = host.notifications.single()
        assertEquals("Today: 1 missed call", digest.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("0 auto-replies sent · 1 failed", text(digest))

        host.setting(Settings.DAILY_SUMMARY_ENABLED, "0")
        host.app.getSystemService(android.app.NotificationManager::class.java).cancelAll()
        fireTheAlarm()
        assertTrue(host.notifications.isEmpty())
    }

    @Test
    fun `after a reboot the watchdog and the summary alarm are set again`() {
        host.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(WatchdogService.ACTION_REFRESH, shadowOf(host.app).nextStartedService.action)
        assertEquals(DailySummaryReceiver::class.java.name, target().component!!.className)
        assertNull(shadowOf(host.app).nextStartedService)
    }
}
