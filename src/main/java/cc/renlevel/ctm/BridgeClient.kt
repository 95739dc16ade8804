/*
 * Talks JSON over HTTP to the bridge service: each public call builds an optional JSON body,
 * passes it to the private request helper, and turns the parsed reply into a small result type or
 * returns the raw JSONObject. registerDevice writes the token under the bridge_token key, which
 * token() reads for the Bearer header on every authenticated call, so registration has to succeed
 * first. createSession records the session id, and logout clears it. Failures inside request reach
 * callers as BridgeError with a short code and a retriable flag.
 */
package cc.renlevel.ctm

import android.content.Context
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Thin HTTP client for the hosted WhatsApp bridge.
 *
 *   POST /v1/devices                   -> {deviceId, token}   (invite-code auth)
 *   POST /v1/sessions                  -> {sessionId, linkUrl, expiresAt}
 *   GET  /v1/sessions/:id
 *   POST /v1/sessions/:id/pairing-code -> {code}
 *   POST /v1/sessions/:id/logout
 *   GET  /v1/stats
 *   POST /v1/reconnect
 *   POST /v1/send                      -> {messageId}
 *
 * Auth is a Bearer token obtained from device registration.
 */
object BridgeClient {

    private const val TAG = "BridgeClient"
    private const val CONNECT_TIMEOUT_MS = 10_000
    private const val READ_TIMEOUT_MS = 30_000

    /**
     * code is the server's "error" field, "http_<status>", "no_token" or "unreachable"; retriable
     * is true for 5xx, 429 and transport failures.
     */
    class BridgeError(message: String, val code: String, val retriable: Boolean) :
        Exception(message)

    data class Registration(val deviceId: String, val token: String)

    data class SessionHandle(
        val sessionId: String,
        val linkUrl: String,
        val expiresAt: Long,
    )

    private fun baseUrl(context: Context): String =
        Settings.str(context, "bridge_url", "https://bridge.example")
            .trimEnd('/')

    /**
     * A blank stored token counts as absent, so request throws no_token instead of sending an
     * empty Bearer value.
     */
    private fun token(context: Context): String? =
        Settings.str(context, "bridge_token", "").ifBlank { null }

    /**
     * Both values are required. logout clears only the session id and keeps the token, so a device
     * that has logged out can link again with createSession alone.
     */
    fun isLinked(context: Context): Boolean =
        token(context) != null &&
            Settings.str(context, "bridge_session_id", "").isNotBlank()

    // ── onboarding ───────────────────────────────────────────────────────

    /**
     * First-run: exchange an invite code for a device token.
     * Persists credentials on success.
     */
    fun registerDevice(context: Context, inviteCode: String, name: String): Registration {
        val body = JSONObject()
            .put("inviteCode", inviteCode)
            .put("name", name)
        // This call is unauthenticated because no token exists yet. If deviceId or token is
        // missing, getString throws JSONException outside request, so that error is not a
        // BridgeError and nothing is saved.
        val resp = request(context, "POST", "/v1/devices", body, authenticated = false)
        val reg = Registration(
            deviceId = resp.getString("deviceId"),
            token = resp.getString("token"),
        )
        val db = Db.get(context)
        db.setSetting("bridge_device_id", reg.deviceId)
        db.setSetting("bridge_token", reg.token)
        return reg
    }

    /** Create a linking session for [phone] (E.164) and remember its id. */
    fun createSession(context: Context, phone: String): SessionHandle {
        val body = JSONObject().put("phone", phone)
        val resp = request(context, "POST", "/v1/sessions", body)
        val handle = SessionHandle(
            sessionId = resp.getString("sessionId"),
            linkUrl = resp.getString("linkUrl"),
            expiresAt = resp.optLong("expiresAt", 0L),
        )
        Db.get(context).setSetting("bridge_session_id", handle.sessionId)
        return handle
    }

    /** Fetch the current state of a linking session. */
    fun sessionStatus(context: Context, sessionId: String): JSONObject =
        request(context, "GET", "/v1/sessions/$sessionId", null)

    /** Request a phone-number pairing code. Returns the code string to
     *  display, or null if not yet available. */
    fun requestPairingCode(context: Context, sessionId: String): String? {
        val resp = request(context, "POST", "/v1/sessions/$sessionId/pairing-code", null)
        // isNull is true for a missing key and for JSON null, so both cases return null.
        return if (resp.isNull("code")) null else resp.getString("code")
    }

    fun logout(context: Context) {
        val sessionId = Settings.str(context, "bridge_session_id", "")
        if (sessionId.isNotBlank()) {
            // A failed server-side logout is ignored, and the local session id is still cleared,
            // so the device reads as unlinked even when the bridge is unreachable.
            runCatching { request(context, "POST", "/v1/sessions/$sessionId/logout", null) }
        }
        Db.get(context).setSetting("bridge_session_id", "")
    }

    fun stats(context: Context): JSONObject = request(context, "GET", "/v1/stats", null)

    fun reconnect(context: Context): JSONObject = request(context, "POST", "/v1/reconnect", null)

    /** Send a message over the owner's linked WhatsApp session. Returns
     *  the bridge messageId, or null if none was given. */
    fun sendWhatsApp(context: Context, toE164: String, text: String): String? {
        val body = JSONObject().put("to", toE164).put("text", text)
        val resp = request(context, "POST", "/v1/send", body)
        return if (resp.isNull("messageId")) null else resp.optString("messageId")
    }

    private fun request(
        context: Context,
        method: String,
        path: String,
        body: JSONObject?,
        authenticated: Boolean = true,
    ): JSONObject {
        val url = URL(baseUrl(context) + path)
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = READ_TIMEOUT_MS
            setRequestProperty("Accept", "application/json")
            if (authenticated) {
                val t = token(context)
                    ?: throw BridgeError("This phone is not registered with the bridge", "no_token", false)
                setRequestProperty("Authorization", "Bearer $t")
            }
            // Only body-carrying methods enable output, so a body passed with GET is never sent.
            if (method == "POST" || method == "PUT" || method == "PATCH") {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }
        try {
            if (conn.doOutput) {
                // A POST with a null body still sends "{}".
                val bytes = (body ?: JSONObject()).toString().toByteArray(Charsets.UTF_8)
                conn.outputStream.use { it.write(bytes) }
            }
            val status = conn.responseCode
            // errorStream can be null, and the reply text is then empty.
            val stream = if (status in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()

            if (status !in 200..299) {
                val parsed = runCatching { JSONObject(text) }.getOrNull()
                // A 503 with a non-JSON body gives code "http_503", message "bridge returned HTTP
                // 503" and retriable true. A 404 with {"error":"not_linked"} gives "WhatsApp is
                // not linked yet" and retriable false.
                val code = parsed?.optString("error").orEmpty().ifBlank { "http_$status" }
                val msg = parsed?.optString("message").orEmpty()
                    .ifBlank { describe(code, status) }
                throw BridgeError(msg, code, retriable = status >= 500 || status == 429)
            }
            return if (text.isBlank()) JSONObject() else JSONObject(text)
        } catch (e: BridgeError) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "bridge request failed: $method $path", e)
            // Every other exception becomes "unreachable" and retriable, including an unparseable
            // 2xx body or a failed write.
            throw BridgeError(e.message ?: "could not reach the bridge", "unreachable", retriable = true)
        } finally {
            // Runs on success and on every error path, so the connection is always released.
            conn.disconnect()
        }
    }

    private fun describe(code: String, status: Int): String = when (code) {
        "not_linked" -> "WhatsApp is not linked yet"
        "not_connected" -> "the bridge is not connected to WhatsApp"
        "invalid_token" -> "this phone is no longer authorised"
        "not_on_whatsapp" -> "that number is not on WhatsApp"
        "timeout" -> "WhatsApp did not respond in time"
        else -> "bridge returned HTTP $status"
    }
}
