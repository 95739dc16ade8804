package cc.renlevel.ctm

import android.Manifest
import android.os.SystemClock
import android.provider.CallLog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import java.util.Calendar

/** The rules that the jobs rest on: Dispatcher's guards, RuleEngine, Settings, CallState, PhoneNumbers. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val host = Host()
    private val app = host.app
    private val hour = 3_600_000L

    private val callLog = Rows(CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.TYPE, CallLog.Calls.DURATION)
        .also { ShadowContentResolver.registerProviderInternal(CallLog.AUTHORITY, it) }

    private fun dispatch(e164: String? = NUMBER, at: Long = System.currentTimeMillis()): String {
        val id = host.insertCall(e164, at)
        Dispatcher.dispatch(app, id)
        return host.scalar("SELECT state || ': ' || IFNULL(cancel_reason, '') FROM missed_calls WHERE id = ?", id)!!
    }

    private fun minute(at: Long) = Calendar.getInstance().apply { timeInMillis = at }
        .let { it[Calendar.HOUR_OF_DAY] * 60 + it[Calendar.MINUTE] }

    private fun at(hourOfDay: Int, minute: Int) = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, hourOfDay); set(Calendar.MINUTE, minute)
    }.timeInMillis

    @Test
    fun `the dispatcher's guards cancel in their order`() {
        val now = minute(System.currentTimeMillis())
        host.setting(Settings.MASTER_ENABLED, "0")
        host.setting(Settings.QUIET_ENABLED, "1")
        host.setting(Settings.QUIET_START, ((now + 1410) % 1440).toString())
        host.setting(Settings.QUIET_END, ((now + 30) % 1440).toString())
        host.setting(Settings.LIST_MODE, Settings.LIST_BLOCK)
        host.call("addNumber", mapOf("number" to NUMBER.replaceFirst("90", "+90")))
        host.grant(Manifest.permission.READ_CALL_LOG)
        callLog.rows += arrayOf<Any?>("+$NUMBER", System.currentTimeMillis() + 1_000, CallLog.Calls.INCOMING_TYPE, 30)
        host.insertOutbox(null, "sms", "sent", sentAt = System.currentTimeMillis())

        assertEquals("cancelled: caller id was withheld", dispatch(e164 = null))
        assertEquals("cancelled: auto-reply is switched off", dispatch())
        host.setting(Settings.MASTER_ENABLED, "1")
        assertEquals("cancelled: quiet hours", dispatch())
        host.setting(Settings.QUIET_ENABLED, "0")
        assertEquals("cancelled: number is on the block list", dispatch())
        host.setting(Settings.LIST_MODE, Settings.LIST_ALLOW)
        assertEquals("cancelled: number is not on the allow list", dispatch("905550000000"))
        assertEquals("cancelled: you answered a later call", dispatch())
        callLog.rows[0][2] = CallLog.Calls.OUTGOING_TYPE
        assertEquals("cancelled: you called them back", dispatch())
        callLog.rows.clear()
        assertEquals("cancelled: already replied within the last 10 minutes", dispatch())
        host.setting(Settings.DEDUPE_MINUTES, "0")
        assertEquals("dispatched: ", dispatch())
    }

    @Test
    fun `no matching rule and a rule without messages skip the call`() {
        host.db.execSQL("UPDATE rules SET enabled = 0 WHERE attempt_min = 3")
        dispatch(at = System.currentTimeMillis() - 2 * hour)
        host.insertCall(NUMBER, System.currentTimeMillis() - hour, "cancelled")
        assertEquals("skipped: no rule matches call #3", dispatch())
        host.db.execSQL("DELETE FROM rule_messages WHERE rule_id = 1")
        assertEquals("skipped: rule 'First call' has no messages", dispatch("905550000000"))
    }

    @Test
    fun `rules match by attempt bounds, time windows across midnight and known callers`() {
        fun name(attempt: Int, at: Long = System.currentTimeMillis()) = RuleEngine.match(app, NUMBER, attempt, at)?.ruleName
        assertNull(name(0))
        assertEquals("First call", name(1))
        assertEquals("Second call", name(2))
        assertEquals("Third call onwards", name(9))

        host.db.execSQL("INSERT INTO rules (position, name, time_start, time_end, channel, delay_seconds) VALUES (-1, 'Night', 1320, 420, 'sms', 5)")
        assertEquals("Night", name(1, at(23, 30)))
        assertEquals("Night", name(1, at(6, 59)))
        assertEquals("First call", name(1, at(7, 0)))
        assertEquals(5, RuleEngine.match(app, NUMBER, 1, at(0, 0))!!.delaySeconds)

        host.db.execSQL("INSERT INTO rules (position, name, contact_filter, channel) VALUES (-2, 'Friends', 'known', 'sms')")
        host.db.execSQL("INSERT INTO rules (position, name, contact_filter, channel) VALUES (-3, 'Strangers', 'unknown', 'sms')")
        assertEquals("Strangers", name(1))
        val contacts = Rows(android.provider.ContactsContract.PhoneLookup.DISPLAY_NAME)
        contacts.rows += arrayOf<Any?>("Mum")
        ShadowContentResolver.registerProviderInternal(android.provider.ContactsContract.AUTHORITY, contacts)
        host.grant(Manifest.permission.READ_CONTACTS)
        assertEquals("Friends", name(1))
    }

    @Test
    fun `the attempt counter follows the reset mode`() {
        val now = System.currentTimeMillis()
        listOf(8 * hour, 3 * hour, hour, 0L).forEach { host.insertCall(NUMBER, now - it, "dispatched") }
        host.insertCall("905550000000", now)
        fun attempt(mode: String): Int {
            host.setting(Settings.COUNTER_RESET_MODE, mode)
            return RuleEngine.attemptIndex(app, NUMBER, now)
        }
        assertEquals(4, attempt(Settings.RESET_NEVER))
        assertEquals(3, attempt(Settings.RESET_6H))
        assertEquals(4, attempt(Settings.RESET_12H))
        assertEquals(4, attempt(Settings.RESET_ON_ANSWERED))
        host.grant(Manifest.permission.READ_CALL_LOG)
        callLog.rows += arrayOf<Any?>("0532 123 45 67", now - 2 * hour, CallLog.Calls.OUTGOING_TYPE, 0)
        assertEquals(4, attempt(Settings.RESET_ON_ANSWERED))
        callLog.rows += arrayOf<Any?>("0532 123 45 67", now - 2 * hour, CallLog.Calls.INCOMING_TYPE, 40)
        assertEquals(2, attempt(Settings.RESET_ON_ANSWERED))
        assertEquals(1, RuleEngine.attemptIndex(app, "905550000000", now - hour))
    }

    @Test
    fun `quiet hours hold inside the window, also across midnight`() {
        assertFalse(Settings.inQuietHours(app, 30))
        host.setting(Settings.QUIET_ENABLED, "1")
        assertTrue(Settings.inQuietHours(app, 30))
        assertTrue(Settings.inQuietHours(app, 1380))
        assertFalse(Settings.inQuietHours(app, 480))
        host.setting(Settings.QUIET_START, "480")
        host.setting(Settings.QUIET_END, "1020")
        assertTrue(Settings.inQuietHours(app, 480))
        assertFalse(Settings.inQuietHours(app, 1020))
        host.setting(Settings.QUIET_END, "480")
        assertFalse(Settings.inQuietHours(app, 480))
    }

    @Test
    fun `call state reports a ring that ends unanswered, once`() {
        CallState.onRinging(app, null)
        CallState.rememberNumber(app, "0532")
        CallState.rememberNumber(app, "0999")
        val missed = CallState.onIdle(app)!!
        assertEquals("0532", missed.number)
        assertTrue(missed.ringStartedAt in 1..missed.endedAt)

        SystemClock.sleep(1_100)
        CallState.onRinging(app, "0532")
        CallState.onOffHook(app)
        assertNull(CallState.onIdle(app))
        assertNull(CallState.onIdle(app))
        CallState.onRinging(app, "0532")
        assertEquals("0532", CallState.onIdle(app)!!.number)
        CallState.onRinging(app, "0532")
        assertNull("a second missed call within a second is dropped", CallState.onIdle(app))
    }

    @Test
    fun `phone numbers normalise to international digits`() {
        for (raw in listOf("+90 532 123 45 67", "0532 123 45 67", "0090 532 123 4567", "(0532) 123-45.67", "5321234567")) {
            assertEquals(raw, NUMBER, PhoneNumbers.toE164(raw, "90"))
        }
        assertEquals("4915112345678", PhoneNumbers.toE164("+49 151 12345678", "90"))
        for (bad in listOf(null, "", "  ", "hello", "+", "0532 abc", "+1234567890123456")) {
            assertNull(bad, PhoneNumbers.toE164(bad, "90"))
        }
        assertTrue(PhoneNumbers.sameNumber(NUMBER, "5321234567"))
        assertFalse(PhoneNumbers.sameNumber(NUMBER, "905321234568"))
        assertEquals("+$NUMBER", PhoneNumbers.pretty(NUMBER))
        assertEquals("Withheld number", PhoneNumbers.pretty(null))
    }
}
