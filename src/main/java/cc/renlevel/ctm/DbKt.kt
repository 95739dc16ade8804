@file:JvmName("DbKt")

package cc.renlevel.ctm

import android.database.Cursor

import org.json.JSONArray
import org.json.JSONObject

// ---- Cursor helpers — cuts the ceremony of reading typed values with "no column" handling. ----

fun Cursor.strOrNull(column: String): String? {
    // getColumnIndex returns -1 for an unknown column, so a missing column and a NULL value both
    // read as null.
    val i = getColumnIndex(column)
    return if (i >= 0 && !isNull(i)) getString(i) else null
}

fun Cursor.str(column: String, fallback: String = ""): String = strOrNull(column) ?: fallback

fun Cursor.intOrNull(column: String): Int? {
    val i = getColumnIndex(column)
    return if (i >= 0 && !isNull(i)) getInt(i) else null
}

fun Cursor.int(column: String, fallback: Int = 0): Int = intOrNull(column) ?: fallback

fun Cursor.longOrNull(column: String): Long? {
    val i = getColumnIndex(column)
    return if (i >= 0 && !isNull(i)) getLong(i) else null
}

fun Cursor.long(column: String, fallback: Long = 0L): Long = longOrNull(column) ?: fallback

/**
 * NULL or a missing column reads as false, and any nonzero value is true.
 */
fun Cursor.bool(column: String): Boolean = int(column, 0) != 0

// ---- JSON helpers ----

fun JSONObject.putOrNull(key: String, value: Any?): JSONObject =
    put(key, value ?: JSONObject.NULL)

inline fun <T> List<T>.toJsonArray(transform: (T) -> Any?): JSONArray =
    JSONArray().also { arr -> forEach { arr.put(transform(it)) } }
