/*
 * Looks up a caller's display name through the contacts phone-lookup provider, returning null
 * instead of throwing when the number is blank or null, READ_CONTACTS is not granted, or the query
 * fails. isKnown is built on displayName, so both share the same permission check and failure
 * handling.
 */
package cc.renlevel.ctm

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import android.util.Log

object Contacts {

    private const val TAG = "Contacts"

    private fun canRead(context: Context) =
        context.checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED

    /** Caller display name, or null when unknown or READ_CONTACTS is not held. */
    fun displayName(context: Context, e164: String?): String? {
        if (e164.isNullOrBlank() || !canRead(context)) return null
        return try {
            // The number is URI-encoded so that characters such as a leading plus are escaped
            // within the filter path segment.
            val uri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(e164),
            )
            context.contentResolver.query(
                uri, arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME), null, null, null,
            )?.use { if (it.moveToFirst()) it.getString(0) else null }
        } catch (e: Exception) {
            Log.w(TAG, "contact lookup failed", e)
            null
        }
    }

    /**
     * A number counts as known only when the lookup returns a name; a failed lookup or a missing
     * permission both read as unknown.
     */
    fun isKnown(context: Context, e164: String?): Boolean = displayName(context, e164) != null
}
