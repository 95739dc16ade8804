package cc.renlevel.ctm

import android.content.pm.PackageInfo
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket

/** WhatsApp replies: through the bridge stand-in in stubs/, and on the device. */
@RunWith(RobolectricTestRunner::class)
class WhatsAppTest {
    private val host = Host()

    private fun register(code: String = INVITE) =
        host.call("bridgeRegister", mapOf("inviteCode" to code, "name" to "test phone"))

    private fun sendWhatsApp() = host.call("testSend", mapOf("channel" to "whatsapp", "to" to NUMBER, "text" to "hi"))

    init {
        host.call("setSetting", mapOf("key" to "bridge_url", "value" to "http://127.0.0.1:$port"))
    }

    @Test
    fun `register, link, pair, send, stats, reconnect and logout through the bridge`() {
        assertFalse(register().json().getBoolean("bridgeLinked"))
        assertTrue(Settings.str(host.app, Settings.BRIDGE_TOKEN, "").isNotBlank())
        assertTrue(host.call("bridgeCreateSession", mapOf("phone" to NUMBER)).json().getString("sessionId").isNotBlank())
        assertTrue(host.call("getStatus").json().getBoolean("bridgeLinked"))
        assertEquals("pending", host.call("bridgeSessionStatus").json().getString("status"))

        val pairing = host.call("bridgePairingCode").json()
        assertTrue(pairing.getString("code").matches(Regex("\\d{4}-\\d{4}")))
        assertEquals("linked", host.call("bridgeSessionStatus").json().getString("status"))
        assertEquals("{\"ok\":true}", sendWhatsApp().value)
        assertEquals(1, host.call("bridgeStats").json().getInt("sent"))
        assertEquals("connected", host.call("bridgeReconnect").json().getString("status"))
        assertFalse(host.call("bridgeLogout").json().getBoolean("bridgeLinked"))
    }

    @Test
    fun `the bridge's refusals reach the UI as their error codes`() {
        assertEquals("invalid_invite", register("wrong").code)
        assertEquals("no_token", sendWhatsApp().code)
        assertEquals("invalid_state", host.call("bridgePairingCode").code)
        register()
        assertEquals("not_linked", sendWhatsApp().code)
        host.call("setSetting", mapOf("key" to "bridge_url", "value" to "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}"))
        assertEquals("unreachable", host.call("bridgeStats").code)
    }

    @Test
    fun `on the device, a send refuses without WhatsApp or without the accessibility service`() {
        host.call("setSetting", mapOf("key" to "whatsapp_mode", "value" to "device"))
        assertEquals("WhatsApp is not installed on this phone", sendWhatsApp().message)
        shadowOf(host.app.packageManager).installPackage(PackageInfo().apply { packageName = "com.whatsapp" })
        assertTrue(host.call("getStatus").json().getBoolean("whatsappInstalled"))
        val refused = sendWhatsApp()
        assertEquals("invalid_state", refused.code)
        assertTrue(refused.message!!.contains("accessibility service is off"))
    }

    @Test
    fun `isEnabled reads the enabled accessibility services`() {
        val key = android.provider.Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        android.provider.Settings.Secure.putString(host.app.contentResolver, key, "com.other/.Service")
        assertFalse(WhatsAppAutomationService.isEnabled(host.app))
        android.provider.Settings.Secure.putString(host.app.contentResolver, key,
            "com.other/.Service:cc.renlevel.ctm/.WhatsAppAutomationService")
        assertTrue(host.call("getStatus").json().getBoolean("accessibilityEnabled"))
    }

    companion object {
        private const val INVITE = "letmein"
        private val port = ServerSocket(0).use { it.localPort }
        private lateinit var bridge: Process

        /** The stand-in, started as the README starts it. */
        @BeforeClass @JvmStatic
        fun startBridge() {
            bridge = ProcessBuilder("java", "stubs/bridge/BridgeServer.java", port.toString(), INVITE)
                .redirectErrorStream(true).start()
            check(bridge.inputStream.bufferedReader().readLine().orEmpty().contains("listening")) { "bridge did not start" }
        }

        @AfterClass @JvmStatic
        fun stopBridge() = bridge.destroy()
    }
}
