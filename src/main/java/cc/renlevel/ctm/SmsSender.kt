/*
 * Sends an outbox row's text through SmsManager on the SIM chosen in settings. It also gives the
 * settings screen a SIM list and a segment preview. send splits the body into segments and
 * attaches one sent and one delivered PendingIntent per segment, each carrying the outbox id and
 * segment index to SmsResultReceiver, which updates the row later.
 */
package cc.renlevel.ctm

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.util.Log

/**
 * Sends SMS through the user's own SIM, with the SEND_SMS permission.
 */
object SmsSender {

    private const val TAG = "SmsSender"

    /** Whether the SEND_SMS permission is granted. */
    fun canSend(context: Context): Boolean =
        context.checkSelfPermission(Manifest.permission.SEND_SMS) ==
            PackageManager.PERMISSION_GRANTED

    @Suppress("DEPRECATION")
    private fun managerFor(context: Context): SmsManager {
        // -1 selects the system default; any id of zero or more picks that subscription.
        val subId = Settings.int(context, Settings.SIM_SUBSCRIPTION_ID, -1)
        // From Android 12 the manager comes from getSystemService and is narrowed with
        // createForSubscriptionId; older versions use the deprecated static factories.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val base = context.getSystemService(SmsManager::class.java)
            if (subId >= 0) base.createForSubscriptionId(subId) else base
        } else if (subId >= 0) {
            SmsManager.getSmsManagerForSubscriptionId(subId)
        } else {
            SmsManager.getDefault()
        }
    }

    /**
     * Hand [body] to the SIM. Throws [SmsFailure] if the send cannot even be
     * queued; delivery outcomes arrive later via the result PendingIntents and
     * [SmsResultReceiver] updates the outbox row.
     */
    fun send(context: Context, outboxId: Long, toE164: String, body: String) {
        if (!canSend(context)) throw SmsFailure("SMS permission not granted")
        // toE164 is expected without a leading plus, so one is added here.
        val destination = "+$toE164"
        val sms = managerFor(context)
        val parts = sms.divideMessage(body) // handles GSM-7 vs UCS-2 segmentation
        val sentIntents = ArrayList<PendingIntent>(parts.size)
        val deliveredIntents = ArrayList<PendingIntent>(parts.size)
        for (i in parts.indices) {
            sentIntents.add(resultIntent(context, outboxId, i, SmsResultReceiver.ACTION_SENT))
            deliveredIntents.add(resultIntent(context, outboxId, i, SmsResultReceiver.ACTION_DELIVERED))
        }
        try {
            // A single segment uses sendTextMessage with the first pair of intents. Longer bodies
            // pass the full lists, so the receiver hears once per part.
            if (parts.size == 1) {
                sms.sendTextMessage(destination, null, body, sentIntents[0], deliveredIntents[0])
            } else {
                sms.sendMultipartTextMessage(destination, null, parts, sentIntents, deliveredIntents)
            }
            Log.i(TAG, "sms handed to radio: outbox=$outboxId parts=${parts.size}")
        } catch (e: Exception) {
            throw SmsFailure(e.message ?: "SmsManager rejected the message")
        }
    }

    private fun resultIntent(context: Context, outboxId: Long, part: Int, action: String): PendingIntent {
        val intent = Intent(context, SmsResultReceiver::class.java).apply {
            this.action = action
            putExtra(SmsResultReceiver.EXTRA_OUTBOX_ID, outboxId)
            putExtra(SmsResultReceiver.EXTRA_PART, part)
            data = Uri.parse("autoreply://sms/$action/$outboxId/$part") // keeps each PendingIntent distinct
        }
        // Outbox 42, part 3 gives request code 4203. Codes can repeat across rows, but the data
        // URI already keeps each intent distinct.
        val requestCode = (outboxId * 100 + part).toInt()
        // FLAG_UPDATE_CURRENT refreshes extras on a matching intent, and a mutability flag is
        // required from Android 12 on.
        return PendingIntent.getBroadcast(
            context, requestCode, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Length, segment count and whether [body] contains characters beyond ASCII.
     */
    fun describe(context: Context, body: String): Triple<Int, Int, Boolean> {
        // If the manager cannot be built or divideMessage throws, the preview assumes one segment.
        val parts = try {
            @Suppress("DEPRECATION")
            managerFor(context).divideMessage(body).size
        } catch (e: Exception) { 1 }
        val usesUnicode = body.any { it.code > 127 }
        return Triple(body.length, parts, usesUnicode)
    }

    /** Available SIMs for the settings picker. */
    fun subscriptions(context: Context): List<Pair<Int, String>> {
        // Without READ_PHONE_STATE the picker gets an empty list instead of an exception.
        if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
            return emptyList()
        return try {
            val sm = context.getSystemService(SubscriptionManager::class.java)
            sm.activeSubscriptionInfoList.orEmpty().map {
                // Uses a non-blank display name first, then the carrier name, then a 1-based slot
                // label, so slot index 1 shows as "SIM 2".
                it.subscriptionId to (it.displayName?.toString()
                    ?.takeIf { n -> n.isNotBlank() } ?: it.carrierName?.toString()
                    ?: "SIM ${it.simSlotIndex + 1}")
            }
        } catch (e: Exception) {
            Log.w(TAG, "subscription lookup failed", e); emptyList()
        }
    }

    /**
     * Thrown only by send, for a missing permission or an exception from SmsManager before any
     * result broadcast.
     */
    class SmsFailure(message: String) : Exception(message)
}
