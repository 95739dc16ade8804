/*
 * Reports the state of the runtime permissions and system settings the app relies on, and builds
 * the Intents that open the pages where each one can be changed. status() gathers the permission
 * checks, battery and exact-alarm state and device facts into one JSON object. vendorSteps() adds
 * guided steps only when the manufacturer/brand check matches. The vendor intent builders check
 * that an activity resolves and otherwise return a platform settings Intent. Each method reads
 * live state, and the object holds no mutable state of its own.
 */
package cc.renlevel.ctm

import android.Manifest
import android.app.AlarmManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.PowerManager

import org.json.JSONArray
import org.json.JSONObject

/**
 * The permissions and settings this app needs, and a single place that knows
 * how to ask for each of them.
 */
object DeviceSetup {

    /** Runtime (dangerous) permissions we need granted ourselves. */
    val RUNTIME_PERMISSIONS = listOf(
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.READ_CALL_LOG,
        Manifest.permission.READ_CONTACTS,
        Manifest.permission.SEND_SMS,
        Manifest.permission.POST_NOTIFICATIONS,   // Android 13+
    )

    /**
     * Display names for RUNTIME_PERMISSIONS. status() falls back to the raw permission string for
     * any permission missing here, so a permission added to the list without a label still
     * appears.
     */
    private val LABELS = mapOf(
        Manifest.permission.READ_PHONE_STATE to "Phone state",
        Manifest.permission.READ_CALL_LOG to "Call log",
        Manifest.permission.READ_CONTACTS to "Contacts",
        Manifest.permission.SEND_SMS to "Send SMS",
        Manifest.permission.POST_NOTIFICATIONS to "Notifications",
    )

    /** Why each one matters. */
    private val WHY = mapOf(
        Manifest.permission.READ_PHONE_STATE to
            "Detects when a call starts ringing and when it ends.",
        Manifest.permission.READ_CALL_LOG to
            "Confirms a call was really missed, reads the caller's number, " +
            "and cancels the reply if you call back.",
        Manifest.permission.READ_CONTACTS to
            "Shows names instead of numbers, and powers the known/unknown caller rules.",
        Manifest.permission.SEND_SMS to
            "Sends the text reply silently, without opening the messaging app.",
        Manifest.permission.POST_NOTIFICATIONS to
            "Shows the daily summary and warns you when a reply could not be sent.",
    )

    /**
     * Checks the package's current grant without requesting anything, so it is a plain read that
     * can run on every refresh.
     */
    fun isGranted(context: Context, permission: String) =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    fun isXiaomi(): Boolean {
        // Manufacturer and brand are joined and lowercased, and a match is any of the three names
        // appearing as a substring. For example, a brand of "POCO" gives "... poco", which
        // matches. Any value that merely contains one of the names also matches.
        val m = (android.os.Build.MANUFACTURER + " " + android.os.Build.BRAND).lowercase()
        return listOf("xiaomi", "redmi", "poco").any { it in m }
    }

    /**
     * True when the app is exempt from the system's battery optimization. status() reports this as
     * batteryUnrestricted, and batteryOptimizationIntent() is the way to request it.
     */
    fun ignoringBatteryOptimizations(context: Context): Boolean {
        val pm = context.getSystemService(PowerManager::class.java)
        return pm.isIgnoringBatteryOptimizations(context.packageName)
    }

    /** SCHEDULE_EXACT_ALARM is granted by default below 12, a toggle above it. */
    fun canScheduleExactAlarms(context: Context): Boolean {
        val am = context.getSystemService(AlarmManager::class.java)
        // SDK 31 is Android 12, the first level where AlarmManager.canScheduleExactAlarms()
        // exists. Below it the call is skipped and true is returned.
        return if (android.os.Build.VERSION.SDK_INT >= 31) am.canScheduleExactAlarms() else true
    }

    /**
     * Builds one snapshot per call, re-reading the system and stored settings each time. It holds
     * one entry per RUNTIME_PERMISSIONS item, in list order, with label, explanation and live
     * grant state. A missing explanation becomes an empty string.
     */
    fun status(context: Context): JSONObject {
        val perms = JSONArray()
        for (p in RUNTIME_PERMISSIONS) {
            perms.put(
                JSONObject()
                    .put("permission", p)
                    .put("label", LABELS[p] ?: p)
                    .put("why", WHY[p] ?: "")
                    .put("granted", isGranted(context, p)),
            )
        }
        // The device fields let a caller decide how to present vendorSteps(). sdkInt is the same
        // value the exact-alarm checks compare against 31.
        return JSONObject()
            .put("permissions", perms)
            .put("batteryUnrestricted", ignoringBatteryOptimizations(context))
            .put("exactAlarms", canScheduleExactAlarms(context))
            .put("isXiaomi", isXiaomi())
            .put("manufacturer", android.os.Build.MANUFACTURER)
            .put("model", android.os.Build.MODEL)
            .put("androidVersion", android.os.Build.VERSION.RELEASE)
            .put("sdkInt", android.os.Build.VERSION.SDK_INT)
            .put("whatsappInstalled", WhatsAppAutomationService.isWhatsAppInstalled(context))
            .put("accessibilityEnabled", WhatsAppAutomationService.isEnabled(context))
            .put("setupComplete", Settings.bool(context, "setup_complete"))
    }

    // ---- Intents ----------------------------------------------------------

    /** The one-tap exemption request. */
    fun batteryOptimizationIntent(context: Context) =
        Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            .setData(Uri.parse("package:" + context.packageName))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /**
     * Returns null below SDK 31, where canScheduleExactAlarms() already reports true, so callers
     * must handle the null.
     */
    fun exactAlarmIntent(context: Context): Intent? =
        if (android.os.Build.VERSION.SDK_INT >= 31) {
            Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
                .setData(Uri.parse("package:" + context.packageName))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        } else null

    /** App details page. */
    fun appSettingsIntent(context: Context) =
        Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            .setData(Uri.parse("package:" + context.packageName))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    // ---- Vendor-specific (Xiaomi / MIUI) ----------------------------------
    //
    // These components are not public API. Each is resolved at runtime and we
    // fall back to a generic settings page, so a ROM change degrades to an
    // extra tap rather than a crash.

    /** MIUI's "Autostart" manager. */
    fun autostartIntent(context: Context): Intent? {
        // The two component names are tried in order, and the first that resolves is returned.
        val candidates = listOf(
            ComponentName(
                "com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity",
            ),
            ComponentName(
                "com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartDetailManagementActivity",
            ),
        )
        for (c in candidates) {
            val i = Intent().setComponent(c).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // resolveActivity returns null when no installed activity matches. An absent or
            // renamed component is therefore passed over instead of failing later at
            // startActivity.
            if (i.resolveActivity(context.packageManager) != null) return i
        }
        // Although the return type is nullable, this path always yields the app-details Intent, so
        // the method never returns null.
        return appSettingsIntent(context)
    }

    /** MIUI's per-app battery saver picker ("No restrictions"). */
    fun batterySaverIntent(context: Context): Intent? {
        val c = ComponentName(
            "com.miui.powerkeeper",
            "com.miui.powerkeeper.ui.HiddenAppsConfigActivity",
        )
        // The extras give the picker this package's name and a fixed display label.
        val i = Intent()
            .setComponent(c)
            .putExtra("package_name", context.packageName)
            .putExtra("package_label", "Autoreply")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (i.resolveActivity(context.packageManager) != null) return i
        // Falls back to the platform exemption request when the vendor picker is not installed, so
        // this method never returns null either.
        return batteryOptimizationIntent(context)
    }

    /** Human steps we cannot automate, only guide. */
    fun vendorSteps(context: Context): JSONArray {
        val steps = JSONArray()
        // Other devices get an empty array, so callers can render the result without checking the
        // device first.
        if (!isXiaomi()) return steps
        // Steps are emitted in a fixed order: autostart, battery_saver, then lock_recents.
        steps.put(
            JSONObject()
                .put("key", "autostart")
                .put("title", "Turn on Autostart")
                .put("detail", "MIUI blocks apps from starting themselves after a reboot. " +
                    "Without this, Autoreply stops working the next time you restart your phone."),
        )
        steps.put(
            JSONObject()
                .put("key", "battery_saver")
                .put("title", "Set battery saver to No restrictions")
                .put("detail", "MIUI's own battery policy kills background apps even when " +
                    "Android's is already unrestricted. Choose \"No restrictions\" for Autoreply."),
        )
        // Only this step sets manualOnly. The other two omit the key entirely rather than setting
        // it false, so an absent key means false.
        steps.put(
            JSONObject()
                .put("key", "lock_recents")
                .put("title", "Lock the app in Recents")
                .put("detail", "Open Recents, swipe down on the Autoreply card and tap the padlock. " +
                    "This stops \"clear all\" from killing the call watcher.")
                .put("manualOnly", true),
        )
        return steps
    }
}
