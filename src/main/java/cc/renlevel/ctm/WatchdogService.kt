/*
 * Runs as a foreground service that keeps a status notification current and runs dispatch and
 * retry jobs. The companion functions send actioned intents through startForegroundService, and a
 * refused start is logged as a health event. onStartCommand puts the service back in the
 * foreground, then routes by action. Dispatch and retry jobs go to one worker thread, so they run
 * one at a time in the order they were queued, each under its own partial wake lock. The
 * outstanding counter tracks dispatch jobs that are queued or running, and statusLine reads it to
 * build the notification text.
 */
package cc.renlevel.ctm

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * Foreground service that keeps a status notification up and runs
 * dispatch and retry work on a single worker thread.
 */
class WatchdogService : Service() {

    /**
     * With a single thread, two dispatches never run at the same time.
     */
    private val workers = Executors.newSingleThreadExecutor()
    /**
     * Counts dispatches between queueing and completion. Retries are not counted.
     */
    private val outstanding = AtomicInteger(0)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        Notifications.ensureChannels(this)
        startForeground(Notifications.ID_WATCHDOG, Notifications.watchdog(this, statusLine()))
        Db.get(this).logHealth("watchdog_started")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Calls startForeground on every start command, because startForegroundService requires
        // it. This also refreshes the notification text.
        startForeground(Notifications.ID_WATCHDOG, Notifications.watchdog(this, statusLine()))
        when (intent?.action) {
            ACTION_DISPATCH -> {
                // A missing extra yields -1, so the intent is ignored.
                val id = intent.getLongExtra(EXTRA_CALL_ID, -1)
                if (id >= 0) runDispatch(id)
            }
            ACTION_RETRY -> {
                val id = intent.getLongExtra(EXTRA_OUTBOX_ID, -1)
                if (id >= 0) runWithWakeLock("retry") { Dispatcher.retry(this, id) }
            }
            ACTION_REFRESH -> Notifications.updateWatchdog(this, statusLine())
        }
        // After the system kills the service and recreates it, the intent is null. No branch then
        // matches, and only the foreground notification is restored.
        return START_STICKY
    }

    private fun runDispatch(callId: Long) {
        // Raised on the calling thread before queueing, so statusLine counts jobs still waiting.
        outstanding.incrementAndGet()
        runWithWakeLock("dispatch-$callId") {
            try {
                Dispatcher.dispatch(this, callId)
            } finally {
                outstanding.decrementAndGet()
                Notifications.updateWatchdog(this, statusLine())
            }
        }
    }

    /** Runs [block] on the worker, under a WakeLock held for the work only. */
    private fun runWithWakeLock(tag: String, block: () -> Unit) {
        workers.execute {
            // Created inside the task, so the lock is held only while the job runs, not while it
            // waits in the queue.
            val wakeLock = getSystemService(PowerManager::class.java)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "autoreply:$tag")
            // The lock times out after 120,000 ms, two minutes, even if block is still running.
            wakeLock.acquire(2 * 60_000L)
            try {
                block()
            } catch (e: Exception) {
                Log.e(TAG, "work '$tag' failed", e)
                Db.get(this).logHealth("work_failed", "$tag: ${e.message}")
            } finally {
                // The timeout may already have released the lock, and releasing an unheld lock
                // would throw.
                if (wakeLock.isHeld) wakeLock.release()
            }
        }
    }

    /**
     * Checks in priority order. If master_enabled is off (unset counts as on), it returns
     * "Paused". Otherwise in-flight dispatches win: 1 gives "Sending 1 reply…" and 3 gives
     * "Sending 3 replies…". Failing both, it shows the count of replies sent since local midnight.
     */
    private fun statusLine(): String {
        if (!Settings.bool(this, "master_enabled", true)) return "Paused"
        val active = outstanding.get()
        if (active > 0) return "Sending $active ${if (active == 1) "reply" else "replies"}…"
        val db = Db.get(this)
        val sentToday = db.readableDatabase.rawQuery(
            "SELECT COUNT(*) FROM outbox WHERE status IN (?, ?) AND scheduled_at >= ?",
            arrayOf("sent", "delivered",
                Stats.startOfToday().toString()),
        ).use { if (it.moveToFirst()) it.getInt(0) else 0 }
        return if (sentToday == 0) "No replies sent today"
        else "$sentToday sent today"
    }

    override fun onDestroy() {
        Db.get(this).logHealth("watchdog_stopped")
        // shutdown accepts no new jobs but lets jobs already queued finish.
        workers.shutdown()
        super.onDestroy()
    }

    companion object {
        private const val TAG = "WatchdogService"
        const val ACTION_REFRESH = "cc.renlevel.ctm.REFRESH"
        const val ACTION_DISPATCH = "cc.renlevel.ctm.DISPATCH"
        const val ACTION_RETRY = "cc.renlevel.ctm.RETRY"
        const val EXTRA_CALL_ID = "call_id"
        const val EXTRA_OUTBOX_ID = "outbox_id"

        /**
         * Exceptions from startForegroundService are caught and recorded as
         * watchdog_start_refused, which Stats.health counts over the past 24 hours.
         */
        private fun start(context: Context, intent: Intent) {
            try {
                context.startForegroundService(intent)
            } catch (e: Exception) {
                // The system may refuse foreground-service starts; record it.
                Log.w(TAG, "could not start watchdog", e)
                Db.get(context).logHealth("watchdog_start_refused", e.message)
            }
        }

        /** Starts (or refreshes) the watchdog iff the app is enabled. */
        fun ensureRunning(context: Context) {
            if (!Settings.bool(context, "master_enabled", true)) return
            start(context, Intent(context, WatchdogService::class.java).setAction(ACTION_REFRESH))
        }

        /**
         * Stops the service regardless of master_enabled, and onDestroy logs watchdog_stopped.
         */
        fun stop(context: Context) {
            context.stopService(Intent(context, WatchdogService::class.java))
        }

        fun dispatch(context: Context, callId: Long) = start(context,
            Intent(context, WatchdogService::class.java)
                .setAction(ACTION_DISPATCH).putExtra(EXTRA_CALL_ID, callId))

        fun retry(context: Context, outboxId: Long) = start(context,
            Intent(context, WatchdogService::class.java)
                .setAction(ACTION_RETRY).putExtra(EXTRA_OUTBOX_ID, outboxId))
    }
}
