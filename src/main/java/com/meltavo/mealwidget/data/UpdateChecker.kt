package com.meltavo.mealwidget.data

import android.content.Context
import android.util.Log
import androidx.core.content.pm.PackageInfoCompat
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * 앱 업데이트 확인. 설치된 버전과 알림 서버의 최신 버전(/app/latest)을 비교한다.
 * 사용자가 건너뛴 버전 코드는 설정에 남겨, 수동 확인(force)이 아니면 다시 알리지 않는다.
 */
object UpdateChecker {

    private const val TAG = "UpdateChecker"
    /**
     * The same settings file NoticePush uses; the skipped version code is stored beside the other
     * app settings.
     */
    private const val PREFS = "app_settings"
    private const val KEY_SKIPPED = "update_skipped_code"

    /**
     * available already includes the skip and force rules. latestName, apkUrl and notes come from
     * optString, so a missing field gives an empty string.
     */
    data class Info(
        val available: Boolean,
        val currentName: String,
        val latestName: String,
        val latestCode: Long,
        val apkUrl: String,
        val notes: String,
    )

    /**
     * Returns an empty string when the package has no versionName.
     */
    fun currentVersionName(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""

    /**
     * PackageInfoCompat reads the long version code the same way on every API level.
     */
    fun currentVersionCode(context: Context): Long =
        PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))

    /**
     * 서버의 최신 버전을 읽는다. 연결 실패·2xx 아닌 응답·해석 실패면 null.
     * available 은 더 새 버전이고, 건너뛴 버전이 아니거나 [force] 일 때만 true.
     */
    fun check(context: Context, force: Boolean): Info? {
        // Declared outside the try so finally can disconnect. It stays null if building the URL or
        // opening the connection throws.
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL("${NoticeEndpoint.BASE}/app/latest").openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                // Connect and read each allow 8 s, so one check can block for about 16 s. On the
                // main thread Android throws NetworkOnMainThreadException, which the catch below
                // turns into null.
                connectTimeout = 8000
                readTimeout = 8000
            }
            // This early return still runs finally, so the connection is disconnected.
            if (conn.responseCode !in 200..299) return null
            val body = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            val root = JSONObject(body)
            // versionCode is the only required field. If it is missing or not a number, getLong
            // throws and check returns null.
            val latestCode = root.getLong("versionCode")
            // -1 means nothing was skipped, and it never equals a valid version code.
            val skipped = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(KEY_SKIPPED, -1L)
            // Example: installed 1, server 7, skipped 7 gives available=false, and true only when
            // force is set.
            Info(
                available = latestCode > currentVersionCode(context) && (force || latestCode != skipped),
                currentName = currentVersionName(context),
                latestName = root.optString("versionName"),
                latestCode = latestCode,
                apkUrl = root.optString("apkUrl"),
                notes = root.optString("notes"),
            )
        } catch (e: Exception) {
            // Covers I/O errors, JSON errors and runtime errors alike; every failure is logged and
            // returns null.
            Log.w(TAG, "check failed", e)
            null
        } finally {
            conn?.disconnect()
        }
    }

    /** "이 버전 건너뛰기" — 이 코드는 수동 확인 때만 다시 알린다. */
    fun skip(context: Context, versionCode: Long) {
        // apply updates the in-memory value at once, so a check made right after already sees the
        // skip.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong(KEY_SKIPPED, versionCode).apply()
    }
}
