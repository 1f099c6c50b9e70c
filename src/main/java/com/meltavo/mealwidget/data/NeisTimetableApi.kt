/*
 * Fetches one day's timetable for one class and reduces it to period and subject pairs in period
 * order. fetchDay builds the query from the kind's apiPath and the class identifiers and reads the
 * reply body whatever the status. It passes the body to parse with the kind and department so rows
 * can be filtered. Network failures become Error carrying the exception message. parse tells apart
 * a day with no data (Empty), a failure (Error) and a day with subjects (Success).
 */
package com.meltavo.mealwidget.data

import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * NEIS 학년별 시간표 API 구현체.
 */
object NeisTimetableApi {

    private const val TAG = "NeisTimetableApi"

    fun fetchDay(
        dateYmd: String,
        officeCode: String,
        schoolCode: String,
        kind: SchoolKind,
        department: String,
        grade: Int,
        classNum: Int,
    ): TimetableFetchResult {
        // The department goes into the query only for high schools with a non-blank department,
        // and parse applies the same condition to each row.
        val dept = if (kind == SchoolKind.HIGH && department.isNotBlank()) {
            "&DDDEP_NM=${URLEncoder.encode(department, "UTF-8")}"
        } else ""
        val urlStr =
            "https://neis-proxy.example/${kind.apiPath}?Type=json&pIndex=1&pSize=100" +
                "&ATPT_OFCDC_SC_CODE=$officeCode" +
                "&SD_SCHUL_CODE=$schoolCode" +
                "&ALL_TI_YMD=$dateYmd" +
                "&GRADE=$grade" +
                "&CLASS_NM=$classNum" +
                dept

        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 8_000
                readTimeout = 8_000
            }
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val body = BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
            parse(body, kind, department)
        } catch (e: Exception) {
            Log.w(TAG, "fetchDay failed", e)
            TimetableFetchResult.Error(e.message ?: "네트워크 오류")
        } finally {
            conn?.disconnect()
        }
    }

    fun parse(body: String, kind: SchoolKind, department: String): TimetableFetchResult {
        val rootKey = kind.apiPath
        return try {
            val root = JSONObject(body)
            // Without the root key, the RESULT code decides: INFO-200 means Empty. Any other code,
            // including a missing RESULT, becomes Error.
            if (!root.has(rootKey)) {
                // RESULT.CODE가 INFO-200이면 데이터 없음, 그 외는 오류
                val result = root.optJSONObject("RESULT")
                val code = result?.optString("CODE")
                return if (code == "INFO-200") TimetableFetchResult.Empty
                else TimetableFetchResult.Error(result?.optString("MESSAGE") ?: "알 수 없는 오류")
            }
            val arr = root.getJSONArray(rootKey)
            val rows = arr.getJSONObject(1).getJSONArray("row")

            val seen = LinkedHashMap<Int, String>() // period → subject, 첫 번째 매칭 우선
            for (i in 0 until rows.length()) {
                val r = rows.getJSONObject(i)
                // 고등학교: 학과 필터 (빈 문자열이면 필터 없음)
                if (kind == SchoolKind.HIGH && department.isNotBlank()) {
                    // The row's name is trimmed, but the department argument is compared as given.
                    if (r.optString("DDDEP_NM").trim() != department) continue
                }
                // Rows with a missing or non-numeric PERIO are skipped.
                val period = r.optString("PERIO").toIntOrNull() ?: continue
                val subject = r.optString("ITRT_CNTNT").trim()
                // The first non-blank subject for each period wins. For example, two rows for
                // period 3 keep the earlier one, and a blank earlier row does not block a later
                // one.
                if (subject.isNotEmpty() && period !in seen) seen[period] = subject
            }
            val entries = seen.entries
                .sortedBy { it.key }
                .map { PeriodEntry(it.key, it.value) }
            // If every row was filtered out or blank, the result is Empty rather than an empty
            // Success.
            if (entries.isEmpty()) TimetableFetchResult.Empty
            else TimetableFetchResult.Success(entries)
        } catch (e: Exception) {
            Log.w(TAG, "parse failed", e)
            TimetableFetchResult.Error("데이터 파싱 실패")
        }
    }
}
