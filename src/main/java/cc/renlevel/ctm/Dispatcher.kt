/*
 * Decides, for one stored missed call, whether to send replies, then sends them and records each
 * outcome in the missed_calls and outbox tables. dispatch() loads the call and acts only while its
 * state is "scheduled". It runs its guards in a fixed order: caller id, master switch, quiet
 * hours, list veto, call-log check, dedupe. It then asks RuleEngine for a rule and sends every
 * message of that rule on each selected channel through sendOne(). Each guard that stops the call
 * writes a cancelled or skipped state with a reason. A matched call is marked dispatched before
 * any send, so a later dispatch of the same id returns at the state check. retry() resends one
 * outbox row and, unlike sendOne(), passes the failure on to its caller.
 */
package cc.renlevel.ctm

import android.content.ContentValues
import android.content.Context
import android.util.Log

import java.util.Calendar

/**
 * Turns a captured call into one or more outgoing messages.
 *
 * Everything here is synchronous: a few SQLite queries and sequential sends.
 */
object Dispatcher {

    private const val TAG = "Dispatcher"

    /** Pause between consecutive sends of one dispatch. */
    private const val GAP_BETWEEN_MESSAGES_MS = 3_000L

    /**
     * Runs entirely on the caller's thread. Besides the database work it sleeps between sends, so
     * the thread is held for the whole batch.
     */
    fun dispatch(context: Context, callId: Long) {
        val db = Db.get(context)
        val call = loadCall(context, callId)
        if (call == null) {
            Log.w(TAG, "dispatch for unknown call $callId")
            return
        }
        // Any state other than scheduled ends the call here, which makes a repeated dispatch of
        // the same id a no-op.
        if (call.state != "scheduled") {
            Log.i(TAG, "call $callId already ${call.state}, nothing to do")
            return
        }

        // --- Global guards -------------------------------------------------
        val e164 = call.e164
        // A null e164 means no number was stored, so nothing can be sent and the call is
        // cancelled.
        if (e164 == null) { cancel(context, callId, "caller id was withheld"); return }
        // master_enabled defaults to true, so a missing setting leaves auto-reply on.
        if (!Settings.bool(context, "master_enabled", true)) { cancel(context, callId, "auto-reply is switched off"); return }

        val now = System.currentTimeMillis()
        val nowCal = Calendar.getInstance().apply { timeInMillis = now }
        // Converts local wall-clock time to minutes since midnight for the quiet-hours check. For
        // example, 21:30 gives 21*60+30 = 1290.
        val minuteOfDay = nowCal.get(Calendar.HOUR_OF_DAY) * 60 + nowCal.get(Calendar.MINUTE)
        if (Settings.inQuietHours(context, minuteOfDay)) {
            cancel(context, callId, "quiet hours")
            return
        }

        // A non-null string from the veto becomes the cancel reason verbatim; null means no veto.
        RuleEngine.listVeto(context, e164)?.let { cancel(context, callId, it); return }

        // --- Already handled -----------------------------------------------
        //
        // Cancel if the call log shows the call was handled since it came in,
        // e.g. you called back.
        CallLogReader.handledSince(context, e164, call.occurredAt)?.let {
            cancel(context, callId, it)
            return
        }

        // --- Anti-spam guard -----------------------------------------------
        RuleEngine.dedupeVeto(context, e164, now)?.let { cancel(context, callId, it); return }

        // --- Rule ----------------------------------------------------------
        val attempt = RuleEngine.attemptIndex(context, e164, call.occurredAt)
        // The attempt index is computed before matching so a rule can depend on the call number
        // from this caller. Both skip paths below also store it.
        val rule = RuleEngine.match(context, e164, attempt, now)
        if (rule == null) {
            // No matching rule, or a rule with no messages, is recorded as skipped rather than
            // cancelled, and the attempt index is kept.
            skip(context, callId, attempt, "no rule matches call #$attempt")
            return
        }
        if (rule.messages.isEmpty()) {
            skip(context, callId, attempt, "rule '${rule.ruleName}' has no messages")
            return
        }

        // The row is marked dispatched with the rule and time before anything is sent. If a send
        // then fails, the row stays dispatched and the state check blocks a resend; per-message
        // outcomes live on the outbox rows.
        db.writableDatabase.update("missed_calls", ContentValues().apply {
            put("attempt_index", attempt)
            put("rule_id", rule.ruleId)
            put("rule_name", rule.ruleName)
            put("state", "dispatched")
            put("dispatched_at", now)
        }, "id = ?", arrayOf(callId.toString()))

        // --- Send ----------------------------------------------------------
        val channels = if (rule.channel == "both") listOf("sms", "whatsapp") else listOf(rule.channel)
        Log.i(TAG, "dispatching call $callId attempt=$attempt rule='${rule.ruleName}' channels=$channels")

        var sentAny = false
        // Sends are message-major. With two messages on both channels the order is: message 0 sms,
        // message 0 whatsapp, message 1 sms, message 1 whatsapp.
        rule.messages.forEachIndexed { messageIndex, body ->
            for (channel in channels) {
                // The pause precedes every send except the first, so N sends wait (N-1)*3 s. The
                // four sends above wait 9 s in total.
                if (sentAny) Thread.sleep(GAP_BETWEEN_MESSAGES_MS)
                sentAny = true
                sendOne(context, callId, rule, messageIndex, channel, e164, body, call.contactName)
            }
        }
    }

    /**
     * Write one outbox row and attempt the send synchronously.
     *
     * A failed send is recorded on the outbox row and reported with a
     * notification instead of being thrown.
     */
    private fun sendOne(
        context: Context,
        callId: Long,
        rule: MatchedRule,
        messageIndex: Int,
        channel: String,
        toE164: String,
        body: String,
        contactName: String?,
    ) {
        val db = Db.get(context).writableDatabase
        // The pending row is inserted before the send so its id can be handed to SmsSender, and a
        // send that never returns still leaves a record.
        val outboxId = db.insert("outbox", null, ContentValues().apply {
            put("missed_call_id", callId)
            put("rule_id", rule.ruleId)
            put("message_index", messageIndex)
            put("channel", channel)
            put("to_e164", toE164)
            put("body", body)
            put("status", "pending")
            put("scheduled_at", System.currentTimeMillis())
        })

        try {
            // A channel that matches neither branch sends nothing and leaves its row pending with
            // no error.
            when (channel) {
                "sms" -> SmsSender.send(context, outboxId, toE164, body)

                "whatsapp" -> {
                    if (Settings.str(context, "whatsapp_mode", "bridge") == "device") {
                        WhatsAppAutomationService.send(context, toE164, body)
                    } else {
                        BridgeClient.sendWhatsApp(context, toE164, body)
                    }
                    // Reached only when the send call returned without throwing.
                    markSent(context, outboxId)
                }
            }
            // SMS rows are not marked sent here.
        } catch (e: Exception) {
            // An exception with a null message falls back to its class name, so the stored error
            // is never null.
            val reason = e.message ?: e.javaClass.simpleName
            db.update("outbox", ContentValues().apply {
                put("status", "failed")
                put("error", reason)
            }, "id = ?", arrayOf(outboxId.toString()))

            Log.w(TAG, "send failed on $channel for outbox=$outboxId: $reason")
            // The failure is not rethrown, so the remaining messages and channels of this dispatch
            // are still attempted. The notification shows the contact name when one was stored,
            // otherwise the formatted number.
            Notifications.replyFailed(
                context,
                outboxId,
                "Couldn't reply to ${contactName ?: PhoneNumbers.pretty(toE164)} — $reason",
            )
        }
    }

    /**
     * Clears any earlier error so a row that succeeds on retry keeps no stale failure text.
     */
    private fun markSent(context: Context, outboxId: Long) {
        Db.get(context).writableDatabase.update("outbox", ContentValues().apply {
            put("status", "sent")
            put("sent_at", System.currentTimeMillis())
            putNull("error")
        }, "id = ?", arrayOf(outboxId.toString()))
    }

    /**
     * Resend one outbox row. Unlike a dispatch send, this marks the row failed
     * and rethrows on error.
     */
    fun retry(context: Context, outboxId: Long) {
        val db = Db.get(context)
        // Returns silently when the row does not exist. Only the channel, recipient and body are
        // reused.
        val (channel, to, body) = db.readableDatabase.rawQuery(
            "SELECT * FROM outbox WHERE id = ?", arrayOf(outboxId.toString()),
        ).use { c ->
            if (!c.moveToFirst()) return
            Triple(c.str("channel"), c.str("to_e164"), c.str("body"))
        }

        // The row is reset to pending with its error cleared before the attempt, so it reads
        // pending while the send runs.
        db.writableDatabase.update("outbox", ContentValues().apply {
            put("status", "pending")
            putNull("error")
        }, "id = ?", arrayOf(outboxId.toString()))

        try {
            // Any channel other than sms takes the whatsapp path here, including values sendOne()
            // would not send.
            when (channel) {
                "sms" -> SmsSender.send(context, outboxId, to, body)
                else -> {
                    if (Settings.str(context, "whatsapp_mode", "bridge") == "device") {
                        WhatsAppAutomationService.send(context, to, body)
                    } else {
                        BridgeClient.sendWhatsApp(context, to, body)
                    }
                    markSent(context, outboxId)
                }
            }
        } catch (e: Exception) {
            // The fallback text is fixed here rather than the class name. The rethrow lets the
            // caller report the failure itself.
            db.writableDatabase.update("outbox", ContentValues().apply {
                put("status", "failed")
                put("error", e.message ?: "retry failed")
            }, "id = ?", arrayOf(outboxId.toString()))
            throw e
        }
    }

    // ---- helpers -----------------------------------------------------------

    private fun cancel(context: Context, callId: Long, reason: String) {
        Log.i(TAG, "call $callId cancelled: $reason")
        Db.get(context).writableDatabase.update("missed_calls", ContentValues().apply {
            put("state", "cancelled")
            put("cancel_reason", reason)
        }, "id = ?", arrayOf(callId.toString()))
    }

    /**
     * Unlike cancel(), this also stores attempt_index, so the call number is kept even though no
     * rule was applied.
     */
    private fun skip(context: Context, callId: Long, attempt: Int, reason: String) {
        Log.i(TAG, "call $callId skipped: $reason")
        Db.get(context).writableDatabase.update("missed_calls", ContentValues().apply {
            put("state", "skipped")
            put("attempt_index", attempt)
            put("cancel_reason", reason)
        }, "id = ?", arrayOf(callId.toString()))
    }

    /**
     * Holds only the missed_calls columns that dispatch() reads. e164 and contactName are nullable
     * because a row may lack them.
     */
    private data class Call(
        val id: Long,
        val e164: String?,
        val contactName: String?,
        val occurredAt: Long,
        val state: String,
    )

    /**
     * Returns null when no row has this id, which dispatch() logs and then ignores.
     */
    private fun loadCall(context: Context, id: Long): Call? =
        Db.get(context).readableDatabase.rawQuery(
            "SELECT * FROM missed_calls WHERE id = ?", arrayOf(id.toString()),
        ).use { c ->
            if (!c.moveToFirst()) null
            else Call(
                id = c.long("id"),
                e164 = c.strOrNull("e164"),
                contactName = c.strOrNull("contact_name"),
                occurredAt = c.long("occurred_at"),
                state = c.str("state"),
            )
        }
}
