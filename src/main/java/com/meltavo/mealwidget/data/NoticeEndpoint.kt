package com.meltavo.mealwidget.data

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL

/**
 * 알림 관련 API 전송 공용부.
 * URL 베이스를 한곳에 두고, 요청 전송만 여기서 처리한다.
 */
object NoticeEndpoint {
    const val BASE = "https://notice-worker.example"

    private const val TAG = "NoticeEndpoint"

    /**
     * 지정 경로로 본문을 POST한다.
     * @return 2xx 응답이면 true, 네트워크 실패/그 외 응답이면 false.
     */
    fun post(path: String, body: String): Boolean {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(BASE + path).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 6_000
                readTimeout = 6_000
                doOutput = true
                // The body is sent as UTF-8 bytes, so the receiver must decode it as UTF-8.
                setRequestProperty("Content-Type", "text/plain")
            }
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            // Reading the response code completes the request; the response body is never read.
            conn.responseCode in 200..299
        } catch (e: Exception) {
            Log.w(TAG, "post failed: $path", e)
            false
        } finally {
            conn?.disconnect()
        }
    }
}
