package cc.renlevel.ctm

import android.Manifest
import android.content.Intent
import android.telephony.SmsManager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The UI's jobs, through the channel that MainActivity registers. */
@RunWith(RobolectricTestRunner::class)
class ChannelTest {
    private val host = Host()

    private fun names(rules: JSONArray) = (0 until rules.length()).map { rules.getJSONObject(it).getString("name") }

    @Test
    fun `getRules gives the three seeded rules`() {
        val rules = host.call("getRules").json().getJSONArray("rules")
        assertEquals(listOf("First call", "Second call", "Third call onwards"), names(rules))
    }

    @Test
    fun `getStatus shows today's counts and the call answered by SMS`() {
        host.grant(Manifest.permission.SEND_SMS, Manifest.permission.READ_CALL_LOG)
        host.missedCall()
        host.sms("sent")
        val status = host.call("getStatus").json()
        assertEquals(1, status.getJSONObject("today").getInt("missed"))
        assertEquals(1, status.getJSONObject("today").getInt("sent"))
        val recent = status.getJSONArray("recent").getJSONObject(0)
        assertEquals(NUMBER, recent.getString("e164"))
        assertEquals("First call", recent.getString("ruleName"))
        assertEquals("1.0.0", status.getString("appVersion"))
        assertFalse(status.getBoolean("setupComplete"))
    }

    @Test
    fun `saveRule creates and updates, deleteRule and reorderRules change the list`() {
        val rule = JSONObject().put("name", "Night").put("channel", "whatsapp").put("delaySeconds", 30)
            .put("messages", JSONArray(listOf("Hi", "  ", "Later")))
        val created = host.call("saveRule", mapOf("rule" to rule.toString())).json()
        val id = created.getLong("id")
        val saved = created.getJSONArray("rules").getJSONObject(3)
        assertEquals(JSONArray(listOf("Hi", "Later")).toString(), saved.getJSONArray("messages").toString())
        assertEquals(30, saved.getInt("delaySeconds"))

        val updated = host.call("saveRule", mapOf("rule" to rule.put("id", id).put("name", "Night owl")
            .put("messages", JSONArray(listOf("Bye"))).toString())).json().getJSONArray("rules")
        assertEquals(4, updated.length())
        assertEquals("Night owl", updated.getJSONObject(3).getString("name"))
        assertEquals("[\"Bye\"]", updated.getJSONObject(3).getJSONArray("messages").toString())

        val reordered = host.call("reorderRules", mapOf("ids" to listOf(id.toInt(), 3, 2, 1))).json()
        assertEquals(listOf("Night owl", "Third call onwards", "Second call", "First call"), names(reordered.getJSONArray("rules")))

        val deleted = host.call("deleteRule", mapOf("id" to id.toInt())).json()
        assertEquals(listOf("Third call onwards", "Second call", "First call"), names(deleted.getJSONArray("rules")))
        assertEquals("0", host.scalar("SELECT COUNT(*) FROM rule_messages WHERE rule_id = ?", id))
    }

    @Test
    fun `master_enabled stops and starts the watchdog`() {
        host.call("setSetting", mapOf("key" to "master_enabled", "value" to "1"))
        assertEquals(1, host.notifications.size)
        host.call("setSetting", mapOf("key" to "master_enabled", "value" to "0"))
        assertTrue(host.notifications.isEmpty())
        assertEquals("0", host.call("getSettings").json().getString("master_enabled"))
    }

    @Test
    fun `the number list stores international numbers and refuses others`() {
        val added = host.call("addNumber", mapOf("number" to "0532 123 45 67", "note" to "Mum")).json()
        val entry = added.getJSONArray("numbers").getJSONObject(0)
        assertEquals(NUMBER, entry.getString("e164"))
        assertEquals("+$NUMBER", entry.getString("pretty"))
        assertEquals("invalid_input", host.call("addNumber", mapOf("number" to "hello")).code)
        val removed = host.call("removeNumber", mapOf("id" to entry.getInt("id"))).json()
        assertEquals(0, removed.getJSONArray("numbers").length())
    }

    @Test
    fun `history filters by day, status and channel, and clears`() {
        val today = host.insertCall(NUMBER, state = "dispatched")
        host.insertOutbox(today, "sms", "failed")
        val outbox = host.insertOutbox(today, "whatsapp", "sent")
        host.insertCall("905550000000", occurredAt = Stats.startOfToday() - 3_600_000L, state = "cancelled")

        fun ids(args: Map<String, Any?>) = host.call("getLog", args).json().getJSONArray("entries")
            .let { e -> (0 until e.length()).map { e.getJSONObject(it).getLong("id") } }
        assertEquals(2, ids(emptyMap()).size)
        assertEquals(listOf(today), ids(mapOf("dayStart" to Stats.startOfToday())))
        assertEquals(listOf(today), ids(mapOf("status" to "failed")))
        assertEquals(listOf(today), ids(mapOf("channel" to "whatsapp")))
        assertEquals(2, ids(mapOf("status" to "all")).size)

        val entry = host.call("getLogEntry", mapOf("id" to today.toInt())).json()
        assertEquals(2, entry.getJSONArray("messages").length())
        assertEquals(today, host.call("findEntryForOutbox", mapOf("outboxId" to outbox.toInt())).json().getLong("id"))
        assertEquals("{}", host.call("findEntryForOutbox", mapOf("outboxId" to 999)).value)

        host.call("clearHistory")
        assertEquals(0, ids(emptyMap()).size)
    }

    @Test
    fun `retryOutbox hands a failed SMS to SmsManager again`() {
        host.grant(Manifest.permission.SEND_SMS)
        val id = host.insertOutbox(null, "sms", "failed")
        assertEquals("{\"ok\":true}", host.call("retryOutbox", mapOf("outboxId" to id.toInt())).value)
        assertEquals("+$NUMBER", host.lastSms!!.destinationAddress)
        assertEquals("pending", host.scalar("SELECT status FROM outbox WHERE id = ?", id))
        host.sms("sent")
        assertEquals("sent", host.scalar("SELECT status FROM outbox WHERE id = ?", id))
    }

    @Test
    fun `describeMessage counts characters, parts and unicode`() {
        val ascii = host.call("describeMessage", mapOf("body" to "a".repeat(200))).json()
        assertEquals(200, ascii.getInt("chars"))
        assertEquals(2, ascii.getInt("parts"))
        assertFalse(ascii.getBoolean("unicode"))
        assertTrue(host.call("describeMessage", mapOf("body" to "Çok güzel")).json().getBoolean("unicode"))
    }

    @Test
    fun `getSims lists active SIMs only with READ_PHONE_STATE, and the chosen SIM sends`() {
        assertEquals(0, host.call("getSims").json().getJSONArray("sims").length())
        host.grant(Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS)
        val sims = host.call("getSims").json().getJSONArray("sims")
        assertEquals("{\"id\":2,\"label\":\"SIM 2\"}", sims.getJSONObject(1).toString())

        host.call("setSetting", mapOf("key" to "sim_subscription_id", "value" to "2"))
        host.call("testSend", mapOf("channel" to "sms", "to" to NUMBER))
        val sim2 = host.app.getSystemService(SmsManager::class.java).createForSubscriptionId(2)
        assertSame(shadowOf(sim2).lastSentTextMessageParams.sentIntent, host.lastSms!!.sentIntents.single())
        host.sms("sent")
        assertEquals("sent", host.scalar("SELECT status FROM outbox"))
    }

    @Test
    fun `setup reports permissions, asks for the missing ones, opens pages and completes`() {
        host.grant(Manifest.permission.SEND_SMS)
        val perms = host.call("getSetupStatus").json().getJSONArray("permissions")
        assertEquals(DeviceSetup.RUNTIME_PERMISSIONS.size, perms.length())
        assertTrue(perms.getJSONObject(3).getBoolean("granted"))
        assertFalse(perms.getJSONObject(0).getBoolean("granted"))

        host.call("requestPermissions")
        val asked = shadowOf(host.activity).lastRequestedPermission
        assertEquals(4201, asked.requestCode)
        assertEquals(DeviceSetup.RUNTIME_PERMISSIONS - Manifest.permission.SEND_SMS, asked.requestedPermissions.toList())

        host.call("openSystemPage", mapOf("key" to "accessibility"))
        assertEquals(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS, host.startedActivities.last().action)
        host.call("openSystemPage", mapOf("key" to "battery"))
        val battery = host.startedActivities.last()
        assertEquals(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.action)
        assertEquals("package:cc.renlevel.ctm", battery.dataString)

        assertTrue(host.call("completeSetup").json().getBoolean("setupComplete"))
        assertEquals(1, host.notifications.size)
        assertEquals(DailySummaryReceiver::class.java.name, shadowOf(host.alarms.single().operation).savedIntent.component!!.className)
    }

    @Test
    fun `testSend on sms writes its outbox row and hands the SMS over`() {
        host.grant(Manifest.permission.SEND_SMS)
        assertEquals("{\"ok\":true}", host.call("testSend", mapOf("channel" to "sms", "to" to "+90 532 123 45 67")).value)
        assertEquals("Test from Autoreply.", host.lastSms!!.text)
        assertEquals("pending", host.scalar("SELECT status FROM outbox WHERE to_e164 = ?", NUMBER))
        assertEquals("invalid_input", host.call("testSend", mapOf("channel" to "sms", "to" to "abc")).code)
    }

    @Test
    fun `an unknown method is not implemented`() {
        assertEquals("not_implemented", host.call("noSuchMethod").code)
    }
}
