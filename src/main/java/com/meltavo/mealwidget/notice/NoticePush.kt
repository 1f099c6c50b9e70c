package com.meltavo.mealwidget.notice

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import com.meltavo.mealwidget.data.NoticeEndpoint
import org.json.JSONArray
import org.json.JSONObject

/**
 * 급식 공지 알림 등록.
 * 웹이 만든 익명 id 와 고른 급식 키워드를 알림 서버(/register)에 올린다.
 * 마지막으로 등록에 성공한 내용을 기억해, 바뀐 게 없으면 다시 보내지 않는다.
 */
object NoticePush {

    private const val PREFS = "app_settings"
    private const val KEY_ANON = "push_anon"           // CrashLog.send 도 이 키를 읽는다.
    private const val KEY_KEYWORDS = "push_keywords"
    private const val KEY_REGISTERED = "push_registered"

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * No check is made here. isConfigured requires at least 8 characters before anything is sent.
     */
    fun setAnonId(context: Context, anon: String) {
        prefs(context).edit().putString(KEY_ANON, anon).apply()
    }

    /** 키워드 JSON 배열 저장. 배열로 읽히지 않으면 이전 키워드를 그대로 둔다. */
    fun saveFavorites(context: Context, keywordsJson: String) {
        val arr = try {
            JSONArray(keywordsJson)
        } catch (_: Exception) {
            return
        }
        // The array is stored re-serialised, so whitespace in the input never shows up in the
        // register body compared at 146.
        prefs(context).edit().putString(KEY_KEYWORDS, arr.toString()).apply()
    }

    /** 익명 id 가 8자 이상 저장돼 있나 (CrashLog.send 와 같은 기준). */
    fun isConfigured(context: Context): Boolean =
        prefs(context).getString(KEY_ANON, "").orEmpty().length >= 8

    /** 알림이 켜져 있고, Android 13+ 에선 POST_NOTIFICATIONS 권한도 있나. */
    fun canNotify(context: Context): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled() &&
            (Build.VERSION.SDK_INT < 33 ||
                context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)

    /** 네트워크 작업 — 백그라운드 스레드에서 부른다. 성공한 본문만 기억한다. */
    fun ensureRegistered(context: Context) {
        // Without an id nothing is sent and the remembered body is left as it was.
        if (!isConfigured(context)) return
        val p = prefs(context)
        // Missing keywords become an empty array. Body example: {"anon":"abcd1234","keywords":[]}.
        val body = JSONObject()
            .put("anon", p.getString(KEY_ANON, ""))
            .put("keywords", JSONArray(p.getString(KEY_KEYWORDS, null) ?: "[]"))
            .toString()
        // An exact string match. Any change to the id or to the keywords sends the body again.
        if (body == p.getString(KEY_REGISTERED, null)) return
        // The body is remembered only on success, so a failed post is retried on the next call.
        if (NoticeEndpoint.post("/register", body)) p.edit().putString(KEY_REGISTERED, body).apply()
    }
}
