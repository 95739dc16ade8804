/*
 * Names the keys of a string-valued settings table and the values some keys take, and reads them
 * through Db.get(context).getSetting with a fallback from the caller. The typed readers convert
 * the stored text: bool is true only for "1", int falls back when the text is not a whole number,
 * and counterWindowMs and inQuietHours turn stored values into times.
 */
package cc.renlevel.ctm

import android.content.Context

/**
 * Typed accessors over the settings table.
 */
object Settings {

    // --- keys ------------------------------------------------------------

    const val MASTER_ENABLED = "master_enabled"
    const val DEFAULT_COUNTRY_CODE = "default_country_code"
    const val SIM_SUBSCRIPTION_ID = "sim_subscription_id"   // -1 = system default
    const val DEFAULT_DELAY_SECONDS = "default_delay_seconds"

    const val QUIET_ENABLED = "quiet_enabled"
    const val QUIET_START = "quiet_start"
    const val QUIET_END = "quiet_end"
    const val DEDUPE_MINUTES = "dedupe_minutes"

    const val LIST_MODE = "list_mode"                        // off | allowlist | blocklist
    const val COUNTER_RESET_MODE = "counter_reset_mode"      // never | 6h | 12h | 24h | 7d | answered

    const val DAILY_SUMMARY_ENABLED = "daily_summary_enabled"
    const val DAILY_SUMMARY_MINUTE = "daily_summary_minute"  // minute of day, e.g. 20:00 = 1200

    const val WHATSAPP_MODE = "whatsapp_mode"                // bridge | device

    const val THEME = "theme"                                // system | light | dark
    const val SETUP_COMPLETE = "setup_complete"

    const val BRIDGE_URL = "bridge_url"
    const val BRIDGE_TOKEN = "bridge_token"
    const val BRIDGE_DEVICE_ID = "bridge_device_id"
    const val BRIDGE_SESSION_ID = "bridge_session_id"

    // --- value vocabularies ----------------------------------------------

    const val LIST_OFF = "off"
    /**
     * RuleEngine.listVeto vetoes a number missing from number_list under allowlist and a number
     * present in it under blocklist, matching on the last nine digits.
     */
    const val LIST_ALLOW = "allowlist"
    const val LIST_BLOCK = "blocklist"

    /**
     * These modes set where RuleEngine.attemptIndex starts counting: never from time zero,
     * answered from just after the last answered conversation, and each window mode from
     * occurredAt minus counterWindowMs, so 7d reaches back 604,800,000 ms.
     */
    const val RESET_NEVER = "never"
    const val RESET_6H = "6h"
    const val RESET_12H = "12h"
    const val RESET_24H = "24h"
    const val RESET_7D = "7d"
    const val RESET_ON_ANSWERED = "answered"

    const val THEME_SYSTEM = "system"
    const val THEME_LIGHT = "light"
    const val THEME_DARK = "dark"

    const val WA_MODE_BRIDGE = "bridge"
    const val WA_MODE_DEVICE = "device"

    // --- typed reads -----------------------------------------------------

    fun bool(context: Context, key: String, fallback: Boolean = false): Boolean =
        Db.get(context).getSetting(key, if (fallback) "1" else "0") == "1"

    /**
     * A stored value such as "12x" fails toIntOrNull, so the fallback is returned instead of
     * throwing.
     */
    fun int(context: Context, key: String, fallback: Int): Int =
        Db.get(context).getSetting(key, fallback.toString()).toIntOrNull() ?: fallback

    fun str(context: Context, key: String, fallback: String): String =
        Db.get(context).getSetting(key, fallback)

    /**
     * Default country code for normalizing local-format numbers; "90" unless configured.
     */
    fun countryCode(context: Context): String = str(context, DEFAULT_COUNTRY_CODE, "90")

    /** Window length in ms for a reset mode, or null for "never"/"answered". */
    fun counterWindowMs(mode: String): Long? = when (mode) {
        "6h" -> 6L * 3_600_000
        "12h" -> 12L * 3_600_000
        "24h" -> 24L * 3_600_000
        "7d" -> 7L * 86_400_000
        else -> null
    }

    /** Is [minuteOfDay] inside the configured quiet-hours window? */
    fun inQuietHours(context: Context, minuteOfDay: Int): Boolean {
        if (!bool(context, QUIET_ENABLED)) return false
        // Defaults are minutes of day: 1380 is 23:00 and 480 is 08:00.
        val start = int(context, QUIET_START, 23 * 60)
        val end = int(context, QUIET_END, 8 * 60)
        // When start is after end, the window wraps midnight: with 1380 and 480, minutes 1400 and
        // 100 are quiet but 600 is not. Equal start and end give an empty range, so no minute is
        // quiet.
        return if (start <= end) minuteOfDay in start until end
        else minuteOfDay >= start || minuteOfDay < end
    }
}
