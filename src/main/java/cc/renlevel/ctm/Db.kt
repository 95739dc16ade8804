/*
 * Keeps the app's rules and their message texts, missed-call records, outgoing messages, string
 * settings, a number list and a capped health log in one SQLite database, reached through a lazily
 * built singleton. onConfigure turns on foreign keys and write-ahead logging before onCreate
 * builds the schema and seeds three default rules and the default settings. Settings are read and
 * written as key/value string pairs, and allSettings exports them all as a JSONObject. Top-level
 * Cursor extensions read columns by name and fall back when a column is missing or NULL, and JSON
 * helpers map null to JSONObject.NULL and lists to JSONArray.
 */
package cc.renlevel.ctm

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import org.json.JSONArray
import org.json.JSONObject

/**
 * Local SQLite store. Tables: `rules`, `rule_messages`, `missed_calls`, `outbox`,
 * `settings`, `number_list` and `health_events`.
 * Single DB for the whole app; access via [get].
 */
class Db private constructor(context: Context) :
    SQLiteOpenHelper(context.applicationContext, NAME, null, VERSION) {

    /**
     * SQLite leaves foreign keys off per connection, so this runs on every open; without it
     * deleting a rule would not cascade to its rule_messages, nor a missed call to its outbox
     * rows. It runs before onCreate, so the cascades hold from the first write.
     */
    override fun onConfigure(db: SQLiteDatabase) {
        db.setForeignKeyConstraintsEnabled(true)
        db.enableWriteAheadLogging()
    }

    /**
     * Runs only when the database file does not yet exist, so the seeded rules and settings appear
     * on a fresh install and never overwrite later edits.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE rules (
              id             INTEGER PRIMARY KEY AUTOINCREMENT,
              position       INTEGER NOT NULL,
              enabled        INTEGER NOT NULL DEFAULT 1,
              name           TEXT NOT NULL,
              attempt_min    INTEGER,
              attempt_max    INTEGER,
              time_start     INTEGER,
              time_end       INTEGER,
              contact_filter TEXT NOT NULL DEFAULT 'any',
              channel        TEXT NOT NULL,
              delay_seconds  INTEGER
            )
            """.trimIndent()
        )
        db.execSQL(
            """
            CREATE TABLE rule_messages (
              id       INTEGER PRIMARY KEY AUTOINCREMENT,
              rule_id  INTEGER NOT NULL REFERENCES rules(id) ON DELETE CASCADE,
              position INTEGER NOT NULL,
              body     TEXT NOT NULL
            )
            """.trimIndent()
        )
        // Matches loading one rule's messages in position order.
        db.execSQL("CREATE INDEX idx_rule_messages ON rule_messages(rule_id, position)")
        db.execSQL(
            """
            CREATE TABLE missed_calls (
              id             INTEGER PRIMARY KEY AUTOINCREMENT,
              number         TEXT,
              e164           TEXT,
              contact_name   TEXT,
              occurred_at    INTEGER NOT NULL,
              attempt_index  INTEGER,
              state          TEXT NOT NULL,
              cancel_reason  TEXT,
              rule_id        INTEGER,
              rule_name      TEXT,
              dispatched_at  INTEGER
            )
            """.trimIndent()
        )
        db.execSQL("CREATE INDEX idx_missed_time ON missed_calls(occurred_at DESC)")
        // Serves lookups of a single number's calls, newest first.
        db.execSQL("CREATE INDEX idx_missed_number ON missed_calls(e164, occurred_at DESC)")
        // missed_call_id may be NULL, and rule_id here and in missed_calls has no REFERENCES
        // clause, so deleting a rule leaves these rows and their rule_id values in place.
        db.execSQL(
            """
            CREATE TABLE outbox (
              id             INTEGER PRIMARY KEY AUTOINCREMENT,
              missed_call_id INTEGER REFERENCES missed_calls(id) ON DELETE CASCADE,
              rule_id        INTEGER,
              message_index  INTEGER NOT NULL DEFAULT 0,
              channel        TEXT NOT NULL,
              to_e164        TEXT NOT NULL,
              body           TEXT NOT NULL,
              status         TEXT NOT NULL,
              error          TEXT,
              scheduled_at   INTEGER NOT NULL,
              sent_at        INTEGER,
              delivered_at   INTEGER
            )
            """.trimIndent()
        )
        db.execSQL("CREATE INDEX idx_outbox_call ON outbox(missed_call_id)")
        db.execSQL("CREATE INDEX idx_outbox_time ON outbox(scheduled_at DESC)")
        // Because key is the primary key, setSetting's replace overwrites an existing row instead
        // of adding a second one.
        db.execSQL("CREATE TABLE settings (key TEXT PRIMARY KEY, value TEXT)")
        // The UNIQUE constraint rejects a second row with the same e164 unless the insert names a
        // conflict policy.
        db.execSQL(
            """
            CREATE TABLE number_list (
              id   INTEGER PRIMARY KEY AUTOINCREMENT,
              e164 TEXT NOT NULL UNIQUE,
              note TEXT
            )
            """.trimIndent()
        )
        db.execSQL(
            """
            CREATE TABLE health_events (
              id         INTEGER PRIMARY KEY AUTOINCREMENT,
              kind       TEXT NOT NULL,
              detail     TEXT,
              created_at INTEGER NOT NULL
            )
            """.trimIndent()
        )
        db.execSQL("CREATE INDEX idx_health_time ON health_events(created_at DESC)")
        seedDefaults(db)
    }

    private fun seedDefaults(db: SQLiteDatabase) {
        // Inserts one rule, then one rule_messages row per body with position equal to its list
        // index; a null min or max is stored as NULL, as the third seeded rule does with
        // attempt_max.
        fun seedRule(position: Int, name: String, min: Int?, max: Int?, channel: String, messages: List<String>) {
            val rule = ContentValues().apply {
                put("position", position); put("enabled", 1); put("name", name)
                if (min != null) put("attempt_min", min) else putNull("attempt_min")
                if (max != null) put("attempt_max", max) else putNull("attempt_max")
                put("contact_filter", "any"); put("channel", channel)
            }
            // The returned row id is what ties each message row to this rule.
            val ruleId = db.insert("rules", null, rule)
            messages.forEachIndexed { idx, body ->
                db.insert("rule_messages", null, ContentValues().apply {
                    put("rule_id", ruleId); put("position", idx); put("body", body)
                })
            }
        }
        seedRule(0, "First call", 1, 1, CHANNEL_SMS,
            listOf("Sorry, I can't take calls right now. I'll get back to you shortly."))
        seedRule(1, "Second call", 2, 2, CHANNEL_SMS,
            listOf("Still tied up — is it urgent? Text me here and I'll read it."))
        seedRule(2, "Third call onwards", 3, null, CHANNEL_SMS,
            listOf("Looks urgent. I'll call you back within 15 minutes."))

        // Every value is stored as text, so callers parse numbers and flags themselves. The quiet
        // window's start, 1380, is later than its end, 480, so it spans midnight.
        val defaults = mapOf(
            "master_enabled" to "1",
            "default_delay_seconds" to "60",
            "counter_reset_mode" to "answered",
            "quiet_enabled" to "0",
            "quiet_start" to "1380",              // minutes of day: 23:00
            "quiet_end" to "480",                 // 08:00
            "daily_summary_enabled" to "1",
            "daily_summary_minute" to "1260",     // 21:00
            "theme" to "system",
            "whatsapp_mode" to "bridge",
            "bridge_url" to "https://relay.example",
            "default_country_code" to "90",
            "dedupe_minutes" to "10",
            "list_mode" to "off",
            "sim_subscription_id" to "-1",
            "setup_complete" to "0"
        )
        // A plain insert is enough because the settings table is empty when onCreate runs.
        defaults.forEach { (k, v) ->
            db.insert("settings", null, ContentValues().apply { put("key", k); put("value", v) })
        }
    }

    /**
     * CONFLICT_REPLACE deletes any row with the same key and inserts the new one, which makes this
     * an upsert.
     */
    fun setSetting(key: String, value: String) {
        val cv = ContentValues().apply { put("key", key); put("value", value) }
        writableDatabase.insertWithOnConflict("settings", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Returns fallback both when the key is absent and when its value is NULL; the early return
     * inside use still closes the cursor.
     */
    fun getSetting(key: String, fallback: String): String {
        readableDatabase.rawQuery("SELECT value FROM settings WHERE key = ?", arrayOf(key))
            .use { c -> if (c.moveToFirst()) return c.getString(0) ?: fallback }
        return fallback
    }

    /**
     * Every value goes in as a string, so "60" stays a JSON string, and org.json drops a key whose
     * value is null rather than storing it.
     */
    fun allSettings(): JSONObject {
        val obj = JSONObject()
        readableDatabase.rawQuery("SELECT key, value FROM settings", null).use { c ->
            while (c.moveToNext()) obj.put(c.getString(0), c.getString(1))
        }
        return obj
    }

    fun logHealth(kind: String, detail: String? = null) {
        val cv = ContentValues().apply {
            put("kind", kind); put("detail", detail); put("created_at", System.currentTimeMillis())
        }
        // The trim runs after every insert as a separate statement, so once the table holds 500
        // rows each new event removes the oldest by created_at.
        writableDatabase.insert("health_events", null, cv)
        // Cap the table at the 500 newest events
        writableDatabase.execSQL(
            "DELETE FROM health_events WHERE id NOT IN (SELECT id FROM health_events ORDER BY created_at DESC LIMIT 500)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    companion object {
        private const val NAME = "autoreply.db"
        /**
         * Raising this makes SQLiteOpenHelper call onUpgrade for existing databases instead of
         * onCreate.
         */
        private const val VERSION = 1

        /**
         * Values of rules.channel and outbox.channel; the seeded rules all use CHANNEL_SMS.
         */
        const val CHANNEL_SMS = "sms"
        const val CHANNEL_WHATSAPP = "whatsapp"
        const val CHANNEL_BOTH = "both"
        /**
         * Values of outbox.status.
         */
        const val STATUS_PENDING = "pending"
        const val STATUS_SENT = "sent"
        const val STATUS_DELIVERED = "delivered"
        const val STATUS_FAILED = "failed"

        /**
         * Values of missed_calls.state.
         */
        const val STATE_SCHEDULED = "scheduled"
        const val STATE_DISPATCHED = "dispatched"
        const val STATE_CANCELLED = "cancelled"
        const val STATE_SKIPPED = "skipped"

        @Volatile private var instance: Db? = null
        /**
         * Double-checked locking: the volatile read skips the lock once the instance exists, and
         * the second check inside the lock stops two threads from each building one. Later calls
         * ignore their context argument.
         */
        fun get(context: Context): Db =
            instance ?: synchronized(this) { instance ?: Db(context).also { instance = it } }
    }
}

// ---- Cursor helpers — cuts the ceremony of reading typed values with "no column" handling. ----

fun Cursor.strOrNull(column: String): String? {
    // getColumnIndex gives -1 for a column absent from the result, so a missing column reads the
    // same as a NULL value.
    val i = getColumnIndex(column)
    return if (i >= 0 && !isNull(i)) getString(i) else null
}

/**
 * Missing or NULL reads as the empty string by default.
 */
fun Cursor.str(column: String, fallback: String = ""): String = strOrNull(column) ?: fallback

fun Cursor.intOrNull(column: String): Int? {
    val i = getColumnIndex(column)
    return if (i >= 0 && !isNull(i)) getInt(i) else null
}

/**
 * Missing or NULL reads as 0 by default.
 */
fun Cursor.int(column: String, fallback: Int = 0): Int = intOrNull(column) ?: fallback

fun Cursor.longOrNull(column: String): Long? {
    val i = getColumnIndex(column)
    return if (i >= 0 && !isNull(i)) getLong(i) else null
}

/**
 * Missing or NULL reads as 0L by default.
 */
fun Cursor.long(column: String, fallback: Long = 0L): Long = longOrNull(column) ?: fallback

/**
 * A missing or NULL column reads as false; any nonzero integer reads as true.
 */
fun Cursor.bool(column: String): Boolean = int(column, 0) != 0

// ---- JSON helpers ----

fun JSONObject.putOrNull(key: String, value: Any?): JSONObject =
    put(key, value ?: JSONObject.NULL)

/**
 * Being inline, transform may return from the enclosing function; results are put in list order.
 */
inline fun <T> List<T>.toJsonArray(transform: (T) -> Any?): JSONArray =
    JSONArray().also { arr -> forEach { arr.put(transform(it)) } }
