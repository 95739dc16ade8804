package cc.renlevel.ctm

import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import org.robolectric.Shadows.shadowOf

const val NUMBER = "905321234567"

val Host.db get() = Db.get(app).writableDatabase

fun Host.insertCall(e164: String?, occurredAt: Long = System.currentTimeMillis(), state: String = "scheduled"): Long =
    db.insert("missed_calls", null, ContentValues().apply {
        put("number", e164); put("e164", e164); put("occurred_at", occurredAt); put("state", state)
    })

fun Host.insertOutbox(callId: Long?, channel: String, status: String, sentAt: Long? = null): Long =
    db.insert("outbox", null, ContentValues().apply {
        put("missed_call_id", callId); put("channel", channel); put("to_e164", NUMBER); put("body", "hi")
        put("status", status); put("scheduled_at", System.currentTimeMillis()); put("sent_at", sentAt)
    })

fun Host.scalar(sql: String, vararg args: Any): String? =
    db.rawQuery(sql, args.map { it.toString() }.toTypedArray()).use { if (it.moveToFirst()) it.getString(0) else null }

fun Host.setting(key: String, value: String) = Db.get(app).setSetting(key, value)

val Host.alarms get() = alarmManager().scheduledAlarms

val Host.notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

/** A missed call from [number]: ring, hang up, and the delay passes. */
fun Host.missedCall(number: String = "0532 123 45 67") {
    ring(number)
    phoneState(android.telephony.TelephonyManager.EXTRA_STATE_IDLE)
    pass(61)
}

/** A content provider that answers every query with these rows. */
class Rows(vararg val columns: String) : ContentProvider() {
    val rows = ArrayList<Array<Any?>>()
    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(columns).apply { rows.forEach { addRow(it) } }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}
