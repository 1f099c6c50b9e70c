/*
 * Runs an Action according to its type and returns an ActionResult for success or failure instead
 * of throwing. Media volume goes through AudioManager. Notifications go through the automation
 * channel, which is created on first use. A SecurityException from either becomes a failed result,
 * and an unknown type fails with a fixed message.
 */
package com.meltavo.mealwidget.pulse.automation

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.meltavo.mealwidget.R
import com.meltavo.mealwidget.pulse.PermState
import com.meltavo.mealwidget.pulse.PulsePermissions
import kotlin.math.roundToInt

/**
 * 등록된 [Action] 타입을 실행하는 단일 진입점.
 *
 * 권한이 없거나 기기가 거부하면 예외 대신 실패 [ActionResult] 로 보고합니다.
 */
object ActionExecutor {

    private const val TAG = "PulseAutomation"

    const val CHANNEL_AUTOMATION = "pulse_automation"

    fun ensureChannel(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            ?: return
        if (nm.getNotificationChannel(CHANNEL_AUTOMATION) != null) return
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_AUTOMATION,
                "자동화",
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply { description = "자동화 규칙이 실행됐을 때 알려줍니다." }
        )
    }

    fun run(context: Context, rule: Rule, action: Action): ActionResult = when (action.type) {
        Action.SET_MEDIA_VOLUME -> setMediaVolume(context, action.intValue)
        // Nothing is recorded here; the summary, which is the action text or else the rule name,
        // is what the engine later logs.
        Action.RECORD_TIMELINE ->
            ActionResult(true, action.text ?: rule.name)
        Action.SHOW_NOTIFICATION ->
            showNotification(context, rule.name, action.text ?: rule.name)
        else -> ActionResult(false, action.type, "지원하지 않는 동작")
    }

    private fun setMediaVolume(context: Context, percent: Int?): ActionResult {
        percent ?: return ActionResult(false, "볼륨", "값 없음")
        val am = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            ?: return ActionResult(false, "볼륨", "AudioManager 없음")
        return try {
            val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            // The clamped percent is scaled to the stream's step range and rounded. With max 15,
            // 30% gives 4.5, which roundToInt turns into 5. An input of 150 is first clamped to
            // 100.
            val target = (percent.coerceIn(0, 100) * max / 100.0).roundToInt()
                .coerceIn(0, max)
            am.setStreamVolume(AudioManager.STREAM_MUSIC, target, 0)
            // The summary reports the requested percent, not the clamped or rounded step.
            ActionResult(true, "미디어 볼륨 → ${percent}%")
        } catch (e: SecurityException) {
            // 거부되면 실패로 보고, 크래시 금지
            ActionResult(false, "볼륨", "권한 거부: ${e.message}")
        }
    }

    private fun showNotification(
        context: Context,
        title: String,
        body: String,
    ): ActionResult {
        // Only an explicit DENIED state blocks posting; any other state goes ahead.
        if (PulsePermissions.notificationPermission(context) == PermState.DENIED) {
            return ActionResult(false, "알림", "알림 권한 없음")
        }
        ensureChannel(context)
        return try {
            val n = NotificationCompat.Builder(context, CHANNEL_AUTOMATION)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .build()
            // The id is derived from the title, which is the rule name, so a later notification
            // from the same rule replaces the earlier one instead of stacking.
            NotificationManagerCompat.from(context).notify(title.hashCode(), n)
            ActionResult(true, "알림: $body")
        } catch (e: SecurityException) {
            ActionResult(false, "알림", e.message)
        }
    }
}
