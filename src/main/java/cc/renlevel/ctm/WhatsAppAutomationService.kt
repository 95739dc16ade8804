package cc.renlevel.ctm

import android.accessibilityservice.AccessibilityService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Sends WhatsApp replies on the phone itself: [send] opens the chat with the text filled in, and
 * this service presses WhatsApp's send button on that window.
 */
class WhatsAppAutomationService : AccessibilityService() {

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        val waiting = pending ?: return
        if (event.packageName?.toString() != WHATSAPP) return
        val button = rootInActiveWindow
            ?.findAccessibilityNodeInfosByViewId("$WHATSAPP:id/send")
            ?.firstOrNull { it.isEnabled } ?: return
        if (button.performAction(AccessibilityNodeInfo.ACTION_CLICK)) {
            pending = null
            waiting.countDown()
        }
    }

    override fun onInterrupt() {}

    companion object {
        private const val WHATSAPP = "com.whatsapp"
        private const val SEND_TIMEOUT_SECONDS = 20L

        /** The send that waits for the button press, if any. */
        @Volatile private var pending: CountDownLatch? = null

        fun settingsIntent(): Intent =
            Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        fun isWhatsAppInstalled(context: Context): Boolean = try {
            context.packageManager.getPackageInfo(WHATSAPP, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }

        /** This service is listed in the secure setting of enabled accessibility services. */
        fun isEnabled(context: Context): Boolean {
            val enabled = android.provider.Settings.Secure.getString(
                context.contentResolver,
                android.provider.Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ) ?: return false
            val self = ComponentName(context, WhatsAppAutomationService::class.java)
            return enabled.split(':').any { ComponentName.unflattenFromString(it) == self }
        }

        /**
         * Opens WhatsApp's chat with +[toE164] and [text], and blocks until the service has pressed
         * send. Throws when that can't happen or doesn't happen in time.
         */
        fun send(context: Context, toE164: String, text: String) {
            check(isWhatsAppInstalled(context)) { "WhatsApp is not installed on this phone" }
            check(isEnabled(context)) {
                "Autoreply's accessibility service is off: turn it on to send WhatsApp replies from this phone"
            }
            val sent = CountDownLatch(1)
            pending = sent
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$toE164?text=" + Uri.encode(text)))
                    .setPackage(WHATSAPP)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
            if (!sent.await(SEND_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                pending = null
                throw IllegalStateException("WhatsApp's send button could not be pressed in time")
            }
        }
    }
}
