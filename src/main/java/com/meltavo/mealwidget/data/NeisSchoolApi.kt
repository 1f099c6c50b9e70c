/*
 * Searches schools by name over HTTP and turns the JSON reply into SchoolInfo values. search
 * builds the query and reads the reply body whatever the status, then hands it to parse. Any
 * exception in either step is logged and becomes an empty list, so callers see a failure and "no
 * matches" the same way.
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
 * NEIS 학교 검색 조회.
 */
object NeisSchoolApi {

    private const val TAG = "NeisSchoolApi"

    fun search(schoolName: String): List<SchoolInfo> {
        // The name is percent-encoded so spaces and non-ASCII letters survive in the query string.
        val q = URLEncoder.encode(schoolName, "UTF-8")
        val urlStr =
            "https://neis-proxy.example/schoolInfo?Type=json&pIndex=1&pSize=30&SCHUL_NM=$q"
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 8_000
                readTimeout = 8_000
            }
            val code = conn.responseCode
            // A non-2xx error body is still parsed; if it lacks the schoolInfo key, parse returns
            // an empty list.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val body = BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
            parse(body)
        } catch (e: Exception) {
            Log.w(TAG, "search failed", e)
            emptyList()
        } finally {
            conn?.disconnect()
        }
    }

    private fun parse(body: String): List<SchoolInfo> {
        return try {
            val root = JSONObject(body)
            if (!root.has("schoolInfo")) return emptyList()
            val arr = root.getJSONArray("schoolInfo")
            // Rows are read from index 1, so the array needs at least two elements; otherwise the
            // exception is caught below.
            val rows = arr.getJSONObject(1).getJSONArray("row")
            (0 until rows.length()).map { i ->
                val r = rows.getJSONObject(i)
                SchoolInfo(
                    r.getString("ATPT_OFCDC_SC_CODE"),
                    r.getString("ATPT_OFCDC_SC_NM"),
                    r.getString("SD_SCHUL_CODE"),
                    r.getString("SCHUL_NM"),
                    SchoolKind.fromNeisName(r.optString("SCHUL_KND_SC_NM")),
                )
            }
        } catch (e: Exception) {
            Log.w(TAG, "parse failed", e)
            emptyList()
        }
    }
}
