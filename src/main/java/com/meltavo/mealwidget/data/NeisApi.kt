/*
 * Fetches one day's meals for an office and school code over HTTP GET and turns the JSON reply
 * into a MealFetchResult. fetchDay builds the query URL, reads the body and hands it to parse.
 * parse maps rows to MealSlot lists with cleaned dish names, maps result code INFO-200 to Empty,
 * and maps anything else, including thrown exceptions, to Error. Neither method throws.
 */
package com.meltavo.mealwidget.data

import android.util.Log
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import kotlin.text.Charsets

/**
 * NEIS Open API 클라이언트.
 * 표준 java.net.HttpURLConnection + JSONObject만 사용한다.
 */
object NeisApi {

    private const val TAG = "NeisApi"

    // 알레르기 번호 (1.2.5.6...) 패턴
    private val ALLERGY_REGEX = Regex("""\([\d.]+\)""")

    fun fetchDay(
        dateYmd: String,
        officeCode: String,
        schoolCode: String
    ): MealFetchResult {
        val u = "${NeisEndpoint.BASE}/mealServiceDietInfo" +
            "?Type=json" +
            "&pIndex=1" +
            "&pSize=10" +
            "&ATPT_OFCDC_SC_CODE=$officeCode" +
            "&SD_SCHUL_CODE=$schoolCode" +
            "&MLSV_YMD=$dateYmd"

        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(u).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                // Connecting and reading each wait at most 8000 ms; a timeout throws and becomes
                // an Error result.
                connectTimeout = 8000
                readTimeout = 8000
            }
            val status = conn.responseCode
            // Non-2xx replies are still read and parsed, so the server's RESULT message can reach
            // the Error result.
            val stream = if (status in 200..299) conn.inputStream else conn.errorStream
            val body = stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            parse(body)
        } catch (e: Exception) {
            Log.w(TAG, "fetchDay failed", e)
            MealFetchResult.Error(e.message ?: "네트워크 오류")
        } finally {
            // Runs on every path, both after parse returns and after an exception is caught.
            conn?.disconnect()
        }
    }

    fun parse(body: String): MealFetchResult {
        return try {
            val root = JSONObject(body)
            if (root.has("mealServiceDietInfo")) {
                // Takes the rows from the second element of the mealServiceDietInfo array; a
                // shorter array or a missing "row" key throws and yields the parse-failure Error.
                val rowArr = root
                    .getJSONArray("mealServiceDietInfo")
                    .getJSONObject(1)
                    .getJSONArray("row")
                val slots = mutableListOf<MealSlot>()
                for (i in 0 until rowArr.length()) {
                    val row = rowArr.getJSONObject(i)
                    val code = MealCode.fromCode(row.getString("MMEAL_SC_CODE"))
                    val raw = row.getString("DDISH_NM")
                    // Splits on <br/> or <br> tags, strips parenthesized allergy numbers and drops
                    // blank entries, so "김치(9.13)<br/>밥" gives ["김치", "밥"].
                    val items = raw
                        .replace("<br/>", "\n")
                        .replace("<br>", "\n")
                        .split("\n")
                        // 알레르기 번호 (1.2.5.6...) 제거
                        .map { it.replace(ALLERGY_REGEX, "").trim() }
                        .filter { it.isNotEmpty() }
                    slots.add(MealSlot(code, items))
                }
                MealFetchResult.Success(slots)
            } else {
                val result = root.optJSONObject("RESULT")
                // INFO-200 is treated as no meals for the date, which MealRepository handles by
                // clearing its cache entry.
                if (result?.optString("CODE") == "INFO-200") {
                    MealFetchResult.Empty
                } else {
                    // The fixed fallback message is used only when RESULT itself is absent; a
                    // RESULT without MESSAGE gives an empty string.
                    MealFetchResult.Error(result?.optString("MESSAGE") ?: "알 수 없는 오류")
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "parse failed", e)
            MealFetchResult.Error("데이터 파싱 실패")
        }
    }
}
