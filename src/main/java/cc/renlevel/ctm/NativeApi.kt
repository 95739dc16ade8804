/*
 * Dispatches Flutter method-channel calls by name to SQLite reads and writes, setting changes,
 * system-page launches and bridge or send operations, and answers each with a JSON string. Most
 * branches run inside `reply`, which works inline, or `replyAsync`, which works on a two-thread
 * pool and posts the outcome back through a main-looper handler. `requestPermissions` and unknown
 * methods answer the Result directly. Both wrappers turn a thrown exception into a channel error
 * whose code comes from `errorCode`. Write branches re-read and return the affected list or
 * status, so the caller gets fresh state in one round trip.
 */
package cc.renlevel.ctm

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The Flutter↔native method-channel surface.
 *
 * Every reply is a single json-encoded string built with `org.json`.
 *
 * Quick calls (reads, saves, permission prompts) run inline on the thread the
 * channel calls us on. Bridge calls and test sends run on [io] and reply via
 * the main looper, because `MethodChannel.Result` must be completed from the
 * platform thread.
 */
class NativeApi(
    private val context: Context,
    private val activity: () -> Activity?,
) {

    /**
     * Two worker threads serve every replyAsync call, so at most two bridge or test-send
     * operations run at once and later ones wait in the pool's queue.
     */
    private val io = Executors.newFixedThreadPool(2)
    /**
     * Handler on the main looper; replyAsync posts through it so that success and error are
     * delivered on the platform thread.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * A required argument that is missing hits a `!!` and throws NullPointerException, which the
     * wrapper reports with the code native_error.
     */
    fun handle(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getStatus" -> reply(result) { status() }

            "getRules" -> reply(result) { JSONObject().put("rules", rules()) }

            "saveRule" -> reply(result) {
                // The rule arrives as a JSON string, not a map; malformed text throws while
                // parsing and comes back as native_error.
                val id = saveRule(JSONObject(call.argument<String>("rule")!!))
                // Returns the saved id alongside the full reloaded list, so the caller can locate
                // a newly inserted rule.
                JSONObject().put("id", id).put("rules", rules())
            }

            "deleteRule" -> reply(result) {
                // Ids are read as Number because the codec may deliver Integer or Long; an unknown
                // id deletes nothing and the call still returns the list.
                Db.get(context).writableDatabase
                    .delete("rules", "id = ?", arrayOf(call.argument<Number>("id")!!.toInt().toString()))
                JSONObject().put("rules", rules())
            }

            "reorderRules" -> reply(result) {
                // List order gives the new positions: ids [7, 3, 9] set rule 7 to 0, rule 3 to 1
                // and rule 9 to 2; rules not listed keep their old position.
                val ids = call.argument<List<Number>>("ids")!!
                val db = Db.get(context).writableDatabase
                // All position updates share one transaction, so a throw midway leaves the old
                // ordering intact when endTransaction runs without success.
                db.beginTransaction()
                try {
                    ids.forEachIndexed { index, id ->
                        db.execSQL("UPDATE rules SET position = ? WHERE id = ?", arrayOf(index, id.toInt()))
                    }
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
                JSONObject().put("rules", rules())
            }

            "getSettings" -> reply(result) { Db.get(context).allSettings() }

            "setSetting" -> reply(result) {
                // Both key and value must be strings; flags are stored as text such as "1".
                val key = call.argument<String>("key")!!
                val value = call.argument<String>("value")!!
                // Stores the value and runs any side effect, then replies with the full settings
                // map after the change.
                applySetting(key, value)
                Db.get(context).allSettings()
            }

            "getNumberList" -> reply(result) { JSONObject().put("numbers", numberList()) }

            "addNumber" -> reply(result) {
                // Normalises the input with the configured country code; a null result becomes
                // IllegalArgumentException, reported as invalid_input with a readable message.
                val e164 = PhoneNumbers.toE164(
                    call.argument<String>("number"),
                    Settings.countryCode(context),
                ) ?: throw IllegalArgumentException("That does not look like a phone number")

                val db = Db.get(context).writableDatabase
                // On a constraint conflict the row is skipped rather than raising, so the existing
                // row and its note stay and the call still succeeds.
                db.insertWithOnConflict(
                    "number_list", null,
                    ContentValues().apply {
                        put("e164", e164)
                        put("note", call.argument<String>("note"))
                    },
                    android.database.sqlite.SQLiteDatabase.CONFLICT_IGNORE,
                )
                JSONObject().put("numbers", numberList())
            }

            "removeNumber" -> reply(result) {
                Db.get(context).writableDatabase
                    .delete("number_list", "id = ?", arrayOf(call.argument<Number>("id")!!.toInt().toString()))
                JSONObject().put("numbers", numberList())
            }

            "getLog" -> reply(result) {
                // Paging defaults to 100 entries from offset 0; dayStart, status and channel are
                // optional filters passed through as null when absent.
                JSONObject().put(
                    "entries",
                    logEntries(
                        limit = call.argument<Int>("limit") ?: 100,
                        offset = call.argument<Int>("offset") ?: 0,
                        dayStart = call.argument<Long>("dayStart"),
                        status = call.argument<String>("status"),
                        channel = call.argument<String>("channel"),
                    ),
                )
            }

            "getLogEntry" -> reply(result) {
                // An unknown id yields an empty JSON object rather than an error.
                logEntry(call.argument<Number>("id")!!.toLong())
            }

            "retryOutbox" -> reply(result) {
                // Replies only that the retry was requested; the retry's outcome is not reported
                // here.
                Dispatcher.retry(context, call.argument<Number>("outboxId")!!.toLong())
                JSONObject().put("ok", true)
            }

            "findEntryForOutbox" -> reply(result) {
                val db = Db.get(context).readableDatabase
                // Looks up which missed call produced an outbox row; -1 stands for no matching
                // row.
                val callId = db.rawQuery(
                    "SELECT missed_call_id FROM outbox WHERE id = ?",
                    arrayOf(call.argument<Number>("outboxId")!!.toInt().toString()),
                ).use { c -> if (c.moveToFirst()) c.getLong(0) else -1L }

                // No outbox row gives an empty object, so the caller can tell that nothing
                // matched.
                if (callId < 0) JSONObject() else logEntry(callId)
            }

            "clearHistory" -> reply(result) {
                val db = Db.get(context).writableDatabase
                // Outbox rows point at calls through missed_call_id, so they are removed first;
                // rules, settings and the number list are untouched.
                db.execSQL("DELETE FROM outbox")
                db.execSQL("DELETE FROM missed_calls")
                JSONObject().put("ok", true)
            }

            "describeMessage" -> reply(result) {
                // An absent body is described as empty text; describe's triple is unpacked in the
                // order chars, parts, unicode.
                val text = call.argument<String>("body") ?: ""
                val (chars, parts, unicode) = SmsSender.describe(context, text)
                JSONObject().put("chars", chars).put("parts", parts).put("unicode", unicode)
            }

            "getSims" -> reply(result) {
                val arr = JSONArray()
                // Each subscription pair becomes one object with id and label, in the order
                // SmsSender returns them.
                for ((id, label) in SmsSender.subscriptions(context)) {
                    arr.put(JSONObject().put("id", id).put("label", label))
                }
                JSONObject().put("sims", arr)
            }

            "getSetupStatus" -> reply(result) {
                // Adds vendor-specific steps to the status object that DeviceSetup.status builds.
                DeviceSetup.status(context).put("vendorSteps", DeviceSetup.vendorSteps(context))
            }

            "requestPermissions" -> {
                // A permission request needs a live Activity; without one the call fails with
                // no_activity, answered directly rather than through reply.
                val host = activity()
                if (host == null) {
                    result.error("no_activity", "The app window is not available", null)
                    return
                }
                // Only permissions not yet granted are requested.
                val missing = DeviceSetup.RUNTIME_PERMISSIONS.filterNot {
                    DeviceSetup.isGranted(context, it)
                }
                // Replies as soon as the request is issued; the user's answer arrives later at the
                // Activity, not in this reply.
                host.requestPermissions(missing.toTypedArray(), 4201)
                result.success(JSONObject().put("requested", true).toString())
            }

            "openSystemPage" -> reply(result) {
                // Unknown keys open the app settings page, and exact_alarms falls back to it when
                // no dedicated intent exists; without an Activity the app context starts the page,
                // and a throw from startActivity comes back as a channel error.
                val key = call.argument<String>("key")!!
                (activity() ?: context).startActivity(
                    when (key) {
                        "accessibility" -> WhatsAppAutomationService.settingsIntent()
                        "battery" -> DeviceSetup.batteryOptimizationIntent(context)
                        "battery_saver" -> DeviceSetup.batterySaverIntent(context)
                        "exact_alarms" -> DeviceSetup.exactAlarmIntent(context)
                            ?: DeviceSetup.appSettingsIntent(context)
                        "autostart" -> DeviceSetup.autostartIntent(context)
                        else -> DeviceSetup.appSettingsIntent(context)
                    },
                )
                JSONObject().put("ok", true)
            }

            "bridgeStats" -> replyAsync(result) { BridgeClient.stats(context) }

            "bridgeRegister" -> replyAsync(result) {
                // The invite code is trimmed so pasted whitespace does not break registration; the
                // device name defaults to Build.MODEL.
                val code = call.argument<String>("inviteCode")!!.trim()
                BridgeClient.registerDevice(
                    context, code,
                    name = call.argument<String>("name") ?: Build.MODEL,
                )
                // Returns the full status so the caller sees bridgeLinked change.
                status()
            }

            "bridgeLogout" -> replyAsync(result) {
                BridgeClient.logout(context)
                status()
            }

            "bridgeCreateSession" -> replyAsync(result) {
                // The phone argument is passed on as given, without E.164 normalisation here.
                val session = BridgeClient.createSession(
                    context, call.argument<String>("phone")!!,
                )
                JSONObject()
                    .put("sessionId", session.sessionId)
                    .put("linkUrl", session.linkUrl)
                    .put("expiresAt", session.expiresAt)
            }

            "bridgeSessionStatus" -> replyAsync(result) {
                // bridge_session_id holds the current linking session; blank means none, answered
                // locally with status none and no bridge call.
                val sessionId = Settings.str(context, "bridge_session_id", "")
                if (sessionId.isBlank()) JSONObject().put("status", "none")
                else BridgeClient.sessionStatus(context, sessionId)
            }

            "bridgePairingCode" -> replyAsync(result) {
                val sessionId = Settings.str(context, "bridge_session_id", "")
                // Throws IllegalStateException when no session exists, which reaches the caller as
                // invalid_state with the message "Start linking first".
                check(sessionId.isNotBlank()) { "Start linking first" }
                val code = BridgeClient.requestPairingCode(context, sessionId)
                // A null code means it is not ready yet: code is JSON null and pending is true, so
                // the caller can ask again.
                JSONObject().put("code", code ?: JSONObject.NULL).put("pending", code == null)
            }

            "bridgeReconnect" -> replyAsync(result) {
                BridgeClient.reconnect(context)
            }

            "testSend" -> replyAsync(result) {
                val channel = call.argument<String>("channel")!!
                // The recipient is normalised like addNumber, and the text falls back to a fixed
                // test message.
                val to = PhoneNumbers.toE164(call.argument<String>("to"), Settings.countryCode(context))
                    ?: throw IllegalArgumentException("That does not look like a phone number")
                val text = call.argument<String>("text") ?: "Test from Autoreply."

                // Only "sms" takes the SMS path; any other channel value is treated as WhatsApp.
                if (channel == "sms") {
                    val db = Db.get(context).writableDatabase
                    // An SMS test goes through an outbox row like a normal send, so the row's id
                    // lets SmsSender update its status; no missed_call_id is set, so the row
                    // belongs to no history entry.
                    val id = db.insert(
                        "outbox", null,
                        ContentValues().apply {
                            put("channel", "sms")
                            put("to_e164", to)
                            put("body", text)
                            put("status", "pending")
                            put("scheduled_at", System.currentTimeMillis())
                        },
                    )
                    SmsSender.send(context, id, to, text)
                } else {
                    // whatsapp_mode defaults to bridge; only the value "device" sends through the
                    // accessibility automation service.
                    if (Settings.str(context, "whatsapp_mode", "bridge") == "device") {
                        WhatsAppAutomationService.send(context, to, text)
                    } else {
                        BridgeClient.sendWhatsApp(context, to, text)
                    }
                }
                JSONObject().put("ok", true)
            }

            // Marks setup as done and starts the background pieces.
            "completeSetup" -> reply(result) {
                // The flag is written before the watchdog and summary alarm start, so the status
                // in the reply already shows setupComplete as true.
                Db.get(context).setSetting("setup_complete", "1")
                WatchdogService.ensureRunning(context)
                AlarmScheduler.scheduleDailySummary(context)
                status()
            }

            else -> result.notImplemented()
        }
    }

    // ──────────────────────────────────────────────────────────────────────
    // Entity encoding
    // ──────────────────────────────────────────────────────────────────────

    private fun status(): JSONObject {
        // Gathers settings, today's stats, health, link, install and accessibility flags, and the
        // five most recent history entries into one object.
        val today = Stats.today(context)
        // versionName can be null, in which case "?" is reported.
        return JSONObject()
            .put("appVersion", context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "?")
            .put("settings", Db.get(context).allSettings())
            .put("today", Stats.asJson(today))
            .put("health", Stats.health(context))
            .put("bridgeLinked", BridgeClient.isLinked(context))
            .put("whatsappInstalled", WhatsAppAutomationService.isWhatsAppInstalled(context))
            .put("accessibilityEnabled", WhatsAppAutomationService.isEnabled(context))
            .put("setupComplete", Settings.bool(context, "setup_complete"))
            .put("recent", logEntries(limit = 5, offset = 0, dayStart = null, status = null, channel = null))
    }

    /**
     * Settings with side effects don't just get stored: flipping `master_enabled`
     * starts or stops the watchdog service, and the summary toggles schedule the alarm.
     */
    private fun applySetting(key: String, value: String) {
        // The value is stored before any side effect, so if a side effect throws, the new value
        // stays stored while the call reports an error.
        Db.get(context).setSetting(key, value)
        // For master_enabled, "1" starts the watchdog and any other value stops it; changes to the
        // summary toggle or minute reschedule the alarm, and other keys are only stored.
        when (key) {
            "master_enabled" ->
                if (value == "1") WatchdogService.ensureRunning(context)
                else WatchdogService.stop(context)
            "daily_summary_enabled", "daily_summary_minute" ->
                AlarmScheduler.scheduleDailySummary(context)
        }
    }

    /**
     * Rules come sorted by position, with ties broken by id; each rule's messages are loaded with
     * a separate RuleEngine lookup.
     */
    private fun rules(): JSONArray {
        val db = Db.get(context).readableDatabase
        val out = JSONArray()
        db.rawQuery("SELECT * FROM rules ORDER BY position ASC, id ASC", null).use { c ->
            while (c.moveToNext()) {
                val ruleId = c.long("id")
                val messages = JSONArray()
                RuleEngine.messagesFor(context, ruleId).forEach { body ->
                    messages.put(body)
                }
                // Nullable columns go through putOrNull, so unset limits and windows appear as
                // JSON null; contactFilter falls back to "any".
                out.put(
                    JSONObject()
                        .put("id", ruleId)
                        .put("position", c.int("position"))
                        .put("enabled", c.bool("enabled"))
                        .put("name", c.str("name"))
                        .putOrNull("attemptMin", c.intOrNull("attempt_min"))
                        .putOrNull("attemptMax", c.intOrNull("attempt_max"))
                        .putOrNull("timeStart", c.intOrNull("time_start"))
                        .putOrNull("timeEnd", c.intOrNull("time_end"))
                        .put("contactFilter", c.str("contact_filter", "any"))
                        .put("channel", c.str("channel"))
                        .putOrNull("delaySeconds", c.intOrNull("delay_seconds"))
                        .put("messages", messages),
                )
            }
        }
        return out
    }

    /**
     * Insert or update a rule and replace its ordered message list in one
     * transaction. Blank messages are skipped.
     */
    private fun saveRule(json: JSONObject): Long {
        val db = Db.get(context).writableDatabase
        val values = ContentValues().apply {
            // Missing fields get defaults: name "Rule", enabled true, contact filter "any",
            // channel "sms".
            put("name", json.optString("name", "Rule"))
            put("enabled", if (json.optBoolean("enabled", true)) 1 else 0)
            put("contact_filter", json.optString("contactFilter", "any"))
            put("channel", json.optString("channel", "sms"))
            // Absent or JSON-null fields become SQL NULL; getInt throws on a value that cannot be
            // read as a number, which aborts the save.
            putOrNull(json, "attemptMin", "attempt_min")
            putOrNull(json, "attemptMax", "attempt_max")
            putOrNull(json, "timeStart", "time_start")
            putOrNull(json, "timeEnd", "time_end")
            putOrNull(json, "delaySeconds", "delay_seconds")
        }

        db.beginTransaction()
        try {
            // A missing, null or non-positive id inserts a new rule; a non-numeric id also reads
            // as -1 here. The new position is max + 1, and -1 + 1 = 0 on an empty table, so with
            // positions 0 to 2 a new rule gets 3.
            val ruleId: Long =
                if (json.isNull("id") || json.optLong("id", -1) <= 0) {
                    val position = db.rawQuery(
                        "SELECT COALESCE(MAX(position), -1) + 1 FROM rules", null,
                    ).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }
                    values.put("position", position)
                    db.insert("rules", null, values)
                } else {
                    val id = json.getLong("id")
                    // An update keeps the rule's position; its old messages are deleted and
                    // rewritten below.
                    db.update("rules", values, "id = ?", arrayOf(id.toString()))
                    db.delete("rule_messages", "rule_id = ?", arrayOf(id.toString()))
                    id
                }

            val messages = json.optJSONArray("messages") ?: JSONArray()
            // Positions use the original array index, so skipped blanks leave gaps: ["Hi", " ",
            // "Bye"] stores "Hi" at 0 and "Bye" at 2, keeping the order.
            for (i in 0 until messages.length()) {
                val body = messages.getString(i).trim()
                if (body.isEmpty()) continue
                db.insert(
                    "rule_messages", null,
                    ContentValues().apply {
                        put("rule_id", ruleId)
                        put("position", i)
                        put("body", body)
                    },
                )
            }
            // The commit happens only after the rule row and every message have been written.
            db.setTransactionSuccessful()
            return ruleId
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Writes an int from the JSON field, or SQL NULL when the field is absent or null.
     */
    private fun ContentValues.putOrNull(from: JSONObject, fromKey: String, toKey: String) {
        if (from.isNull(fromKey)) putNull(toKey) else put(toKey, from.getInt(fromKey))
    }

    /**
     * History query. Filters are optional and combine with AND; the status and
     * channel filters match through `outbox`.
     */
    private fun logEntries(
        limit: Int,
        offset: Int,
        dayStart: Long?,
        status: String?,
        channel: String?,
    ): JSONArray {
        // Starting with "1 = 1" lets each filter append " AND ..." unconditionally; args must
        // follow placeholder order, with limit and offset added last.
        val where = StringBuilder("1 = 1")
        val args = mutableListOf<String>()

        // The day filter covers dayStart inclusive up to Stats.nextDay(dayStart) exclusive.
        if (dayStart != null) {
            where.append(" AND mc.occurred_at >= ? AND mc.occurred_at < ?")
            args += dayStart.toString()
            args += Stats.nextDay(dayStart).toString()
        }
        // Blank or "all" means no filter; EXISTS matches a call when any of its outbox rows has
        // that status, so a call with one failed and one sent message matches both.
        if (!status.isNullOrBlank() && status != "all") {
            where.append(
                " AND EXISTS (SELECT 1 FROM outbox o WHERE o.missed_call_id = mc.id AND o.status = ?)",
            )
            args += status
        }
        if (!channel.isNullOrBlank() && channel != "all") {
            where.append(
                " AND EXISTS (SELECT 1 FROM outbox o WHERE o.missed_call_id = mc.id AND o.channel = ?)",
            )
            args += channel
        }

        // Per-call counts come from correlated subqueries; channels is a comma-joined list of
        // distinct channels, null when the call has no outbox rows. Results are newest first.
        val sql =
            """
            SELECT mc.*,
                   (SELECT COUNT(*) FROM outbox o WHERE o.missed_call_id = mc.id) AS message_count,
                   (SELECT COUNT(*) FROM outbox o WHERE o.missed_call_id = mc.id AND o.status = 'failed') AS failed_count,
                   (SELECT GROUP_CONCAT(DISTINCT o.channel) FROM outbox o WHERE o.missed_call_id = mc.id) AS channels
            FROM missed_calls mc
            WHERE $where
            ORDER BY mc.occurred_at DESC
            LIMIT ? OFFSET ?
            """.trimIndent()

        val db = Db.get(context).readableDatabase
        val out = JSONArray()
        // limit and offset are bound as strings after the filter args.
        db.rawQuery(sql, (args + listOf(limit.toString(), offset.toString())).toTypedArray()).use { c ->
            while (c.moveToNext()) {
                out.put(
                    JSONObject()
                        .put("id", c.long("id"))
                        .putOrNull("e164", c.strOrNull("e164"))
                        .put("display", c.strOrNull("contact_name") ?: PhoneNumbers.pretty(c.strOrNull("e164")))
                        .putOrNull("contactName", c.strOrNull("contact_name"))
                        .put("occurredAt", c.long("occurred_at"))
                        .putOrNull("attemptIndex", c.intOrNull("attempt_index"))
                        .put("state", c.str("state"))
                        .putOrNull("cancelReason", c.strOrNull("cancel_reason"))
                        .putOrNull("ruleName", c.strOrNull("rule_name"))
                        .put("messageCount", c.int("message_count"))
                        .put("failedCount", c.int("failed_count"))
                        .putOrNull("channels", c.strOrNull("channels")),
                )
            }
        }
        return out
    }

    private fun logEntry(callId: Long): JSONObject {
        val db = Db.get(context).readableDatabase
        // The return inside use exits logEntry with an empty object after the cursor is closed, so
        // a missing call gets no messages array.
        val entry = db.rawQuery("SELECT * FROM missed_calls WHERE id = ?", arrayOf(callId.toString()))
            .use { c ->
                if (!c.moveToFirst()) return JSONObject()
                JSONObject()
                    .put("id", c.long("id"))
                    .putOrNull("e164", c.strOrNull("e164"))
                    .putOrNull("rawNumber", c.strOrNull("number"))
                    .put("display", c.strOrNull("contact_name") ?: PhoneNumbers.pretty(c.strOrNull("e164")))
                    .putOrNull("contactName", c.strOrNull("contact_name"))
                    .put("prettyNumber", PhoneNumbers.pretty(c.strOrNull("e164")))
                    .put("occurredAt", c.long("occurred_at"))
                    .putOrNull("attemptIndex", c.intOrNull("attempt_index"))
                    .put("state", c.str("state"))
                    .putOrNull("cancelReason", c.strOrNull("cancel_reason"))
                    .putOrNull("ruleName", c.strOrNull("rule_name"))
                    .putOrNull("ruleId", c.intOrNull("rule_id"))
                    .putOrNull("dispatchedAt", c.longOrNull("dispatched_at"))
            }

        val messages = JSONArray()
        // Messages are listed in message_index order, with id breaking ties.
        db.rawQuery(
            "SELECT * FROM outbox WHERE missed_call_id = ? ORDER BY message_index ASC, id ASC",
            arrayOf(callId.toString()),
        ).use { c ->
            while (c.moveToNext()) {
                messages.put(
                    JSONObject()
                        .put("id", c.long("id"))
                        .put("channel", c.str("channel"))
                        .put("body", c.str("body"))
                        .put("status", c.str("status"))
                        .putOrNull("error", c.strOrNull("error"))
                        .put("scheduledAt", c.long("scheduled_at"))
                        .putOrNull("sentAt", c.longOrNull("sent_at"))
                        .putOrNull("deliveredAt", c.longOrNull("delivered_at")),
                )
            }
        }
        // Attaches the messages array to the call entry.
        return entry.put("messages", messages)
    }

    private fun numberList(): JSONArray {
        val out = JSONArray()
        // Newest entries first, by descending id.
        Db.get(context).readableDatabase
            .rawQuery("SELECT * FROM number_list ORDER BY id DESC", null).use { c ->
                while (c.moveToNext()) {
                    out.put(
                        JSONObject()
                            .put("id", c.long("id"))
                            .put("e164", c.str("e164"))
                            .put("pretty", PhoneNumbers.pretty(c.str("e164")))
                            .putOrNull("note", c.strOrNull("note")),
                    )
                }
            }
        return out
    }

    // ──────────────────────────────────────────────────────────────────────
    // Plumbing
    // ──────────────────────────────────────────────────────────────────────

    /** Run [block] and reply with its value, converting any throw into an error. */
    private fun reply(result: MethodChannel.Result, block: () -> JSONObject) {
        // Only Exception subclasses are caught; when an exception has no message, its class name
        // is sent instead.
        try {
            result.success(block().toString())
        } catch (throwable: Exception) {
            Log.w(TAG, "channel call failed", throwable)
            result.error(errorCode(throwable), throwable.message ?: throwable.javaClass.simpleName, null)
        }
    }

    /** Like [reply], but off the platform thread for calls that really block or do I/O. */
    private fun replyAsync(result: MethodChannel.Result, block: () -> JSONObject) {
        // The whole block runs on a pool thread; only the finished value or the error is posted to
        // the main thread.
        io.execute {
            try {
                val value = block().toString()
                main.post { result.success(value) }
            } catch (throwable: Exception) {
                Log.w(TAG, "async channel call failed", throwable)
                main.post {
                    result.error(
                        errorCode(throwable),
                        throwable.message ?: throwable.javaClass.simpleName,
                        null,
                    )
                }
            }
        }
    }

    /** Maps a failure to the error code sent back over the channel; bridge failures carry their own code. */
    private fun errorCode(throwable: Exception): String = when (throwable) {
        is BridgeClient.BridgeError -> throwable.code
        is SmsSender.SmsFailure -> "sms_failed"
        is IllegalArgumentException -> "invalid_input"
        is IllegalStateException -> "invalid_state"
        else -> "native_error"
    }

    companion object {
        /**
         * Channel name that both the Dart side and the native side must use for calls to reach
         * handle.
         */
        const val CHANNEL = "cc.renlevel.ctm/native"
        private const val TAG = "NativeApi"
    }
}
