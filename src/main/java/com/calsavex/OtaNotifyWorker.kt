/*
 * Runs a periodic background check for a newer build of the app and posts a high-importance
 * notification that opens MainActivity with auto_check_update set. enqueue registers the job as
 * unique periodic work. Each doWork run reads the installed version code and asks PushPulse for a
 * server pulse, recording that pulse only after its notification was delivered. Unless it has
 * already returned retry, it then runs UpdateChecker.checkDetailed as a fallback, so one version
 * can raise both the pulse notification (ID 9002) and the local-check notification (ID 9001). An
 * unreadable version, an undelivered pulse notification or a failed check returns retry, which
 * WorkManager reschedules with the backoff set in enqueue.
 */
package com.calsavex

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.BackoffPolicy
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * 脑口袋后台新版本轮询：每 15 分钟（Android 后台最小间隔）检测一次服务器 OTA 版本。
 *
 * 通知点击打开 MainActivity，并带上 auto_check_update 标记。
 *
 * 通知策略：
 * - 服务器 pulse 有推送（versionCode > 本机） → 发通知
 * - 本地 OTA 检测发现新版本 → 发通知
 * - 检测失败 → 返回 retry()，按指数退避重试
 */
class OtaNotifyWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    companion object {
        /**
         * Unique work name; with the UPDATE policy, repeated enqueue calls keep a single periodic
         * job and update its request instead of adding another.
         */
        private const val UNIQUE = "ota_notify_worker"

        /**
         * 发送新版本通知（通道 ota_update_channel，通知 ID 9002）。
         *
         * @return true 已发通知；false 通知被关闭或异常
         */
        fun postUpdateNotification(
            ctx: Context,
            version: String,
        ): Boolean {
            // Any exception while building or posting, including a failed system-service cast,
            // yields false, which doWork treats as a reason to retry.
            return try {
                val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                val channelId = "ota_update_channel"
                val ch = NotificationChannel(
                    channelId,
                    "版本更新",
                    NotificationManager.IMPORTANCE_HIGH,
                ).apply {
                    description = "脑口袋新版本提醒"
                    enableVibration(true)
                }
                // Safe to call on every post, because creating a channel whose ID already exists
                // does not make a duplicate.
                nm.createNotificationChannel(ch)
                val nmCompat = NotificationManagerCompat.from(ctx)
                // Checked after the channel is created, so the channel exists even when
                // notifications are off. Returning false here makes the caller retry instead of
                // marking the pulse as pushed.
                if (!nmCompat.areNotificationsEnabled()) return false

                val intent = Intent(ctx, MainActivity::class.java).apply {
                    putExtra("auto_check_update", true)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                // Request code 9002 keeps this PendingIntent apart from postNotification's 9001.
                // FLAG_UPDATE_CURRENT refreshes the extras on a matching intent, and a mutability
                // flag is required on recent Android versions.
                val pi = PendingIntent.getActivity(
                    ctx,
                    9002,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
                val notif = NotificationCompat.Builder(ctx, channelId)
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentTitle("脑口袋有新版本 $version")
                    .setContentText("点击打开并一键升级到 $version")
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_SYSTEM)
                    .setAutoCancel(true)
                    .setContentIntent(pi)
                    .build()
                // Reusing ID 9002 replaces an earlier pulse notification rather than stacking
                // another one.
                nm.notify(9002, notif)
                true
            } catch (_: Exception) { false }
        }

        fun enqueue(ctx: Context) {
            // Fifteen minutes is WorkManager's minimum periodic interval. The first run waits one
            // minute, and retries start at 30 seconds and then grow exponentially.
            val req = PeriodicWorkRequestBuilder<OtaNotifyWorker>(
                15, TimeUnit.MINUTES
            )
                .setInitialDelay(1, TimeUnit.MINUTES)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            WorkManager.getInstance(ctx)
                .enqueueUniquePeriodicWork(UNIQUE, ExistingPeriodicWorkPolicy.UPDATE, req)
        }
    }

    override suspend fun doWork(): Result {
        val cfg = OtaConfig.load(applicationContext)
        val current = installedVersionCode()
        // A negative code means the package lookup failed, so the run retries rather than compare
        // pulses against an unknown version.
        if (current < 0) return Result.retry()

        // 1) 服务器 pulse：已推送新版本 → 发通知提醒点开升级
        PushPulse.shouldPush(applicationContext, cfg.otaBaseUrl, current, cfg.shareCode)?.let { pulse ->
            val delivered = postUpdateNotification(applicationContext, pulse.version)
            // Returning before markPushed leaves the pulse unrecorded, so the next run offers it
            // again; this early return also skips the local check for this run.
            if (!delivered) return Result.retry()   // 通知被关闭 / 发送失败 → 重试
            // Besides the dedup keys, markPushed raises the in-app pending flag that PushPulse
            // exposes separately.
            PushPulse.markPushed(applicationContext, pulse)
        }

        // 2) 本地检测（无论 pulse 结果如何都走一遍，兜底）
        return when (val outcome = UpdateChecker.checkDetailed(cfg, current)) {
            is CheckResult.HasNew -> { postNotification(outcome.meta); Result.success() }
            // Both HasNew and UpToDate end in success; only Failed asks WorkManager for a retry.
            CheckResult.UpToDate -> Result.success()
            is CheckResult.Failed -> Result.retry()
        }
    }

    /**
     * Uses the long version code on Android 9 and later and widens the older int field before
     * that. Returns -1 when the package cannot be found.
     */
    private fun installedVersionCode(): Long {
        return try {
            val pi = applicationContext.packageManager
                .getPackageInfo(applicationContext.packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode
            else @Suppress("DEPRECATION") pi.versionCode.toLong()
        } catch (_: PackageManager.NameNotFoundException) { -1L }
    }

    /**
     * Same channel and content as postUpdateNotification, but with request code and ID 9001. It
     * does not check whether notifications are enabled and ignores a failing notify, so doWork
     * reports success either way.
     */
    private fun postNotification(meta: OtaMeta) {
        val nm = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelId = "ota_update_channel"
        val ch = NotificationChannel(
            channelId, "版本更新", NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "脑口袋新版本提醒"
            enableVibration(true)
        }
        nm.createNotificationChannel(ch)
        val intent = Intent(applicationContext, MainActivity::class.java).apply {
            putExtra("auto_check_update", true)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        val pi = PendingIntent.getActivity(
            applicationContext, 9001, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notif = NotificationCompat.Builder(applicationContext, channelId)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle("脑口袋有新版本 ${meta.version}")
            .setContentText("点击打开并一键升级到 ${meta.version}")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_SYSTEM)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()
        runCatching { nm.notify(9001, notif) }
    }
}
