package com.meltavo.mealwidget.data

/**
 * 구미역→김천 버스 시간표. 내장 RAW 목록으로 다음 출발과 노선별 종류·색을 계산한다.
 */
object BusTimetable {
    const val WEB_URL = "https://transit-board.example/"

    const val ROUTE_LABEL = "\uad6c\ubbf8\uc5ed\u2192\uae40\ucc9c"   // 구미역→김천

    /** 한 줄에 "노선번호 HH:MM" 하나. */
    private const val RAW = """553  05:38
5000 06:20
5000 07:10
5000 07:40
5000 08:35
5100 09:25
5200 09:40
553  10:35
5000 10:50
5000 11:00
5000 11:25
554  11:45
5000 12:35
553  12:52
5100 13:03
5000 13:15
5000 14:00
553  14:25
5100 14:33
5000 15:00
553  15:42
5100 16:00
5000 16:30
5000 16:50
553  17:12
5200 17:45
5000 18:30
5200 19:08
5000 19:25
5000 19:58
5000 20:30
553  20:50
553  21:22
5100 21:58
553  22:10
5000 22:38
554  23:07"""

    data class Departure(val route: String, val minuteOfDay: Int) {
        val hhmm: String get() = BusTimetable.hhmm(minuteOfDay)
    }

    /** RAW를 파싱해 출발 시각순으로 정렬한 목록. */
    val DEPARTURES: List<Departure> = RAW.lines()
        .mapNotNull { ln ->
            val p = ln.trim().split(Regex("\\s+"))
            // Lines with fewer than two fields, such as blank lines, are dropped.
            if (p.size < 2) null else {
                val t = p[1].split(":")
                // "05:38" becomes 5 * 60 + 38 = 338 minutes after midnight.
                Departure(p[0], t[0].toInt() * 60 + t[1].toInt())
            }
        }
        .sortedBy { it.minuteOfDay }

    private val KIND = mapOf("5000" to "\uad11\uc5ed", "5100" to "\uad11\uc5ed\u00b7\ud669\uc0c1\ub3d9\ubc1c", "5200" to "\uad11\uc5ed\u00b7\uc591\ud3ec\ub3d9\ubc1c", "553" to "\uc2dc\ub0b4", "554" to "\uc2dc\ub0b4") // 광역, 광역·황상동발, 광역·양포동발, 시내

    private val COLOR = mapOf("5000" to 0xFF2563EB.toInt(), "5100" to 0xFF7C3AED.toInt(), "5200" to 0xFFDB2777.toInt(), "553" to 0xFF059669.toInt(), "554" to 0xFFEA580C.toInt())

    /**
     * Unknown routes fall back to the city-bus kind.
     */
    fun kindOf(route: String): String = KIND[route] ?: "\uc2dc\ub0b4"
    /** 노선 색을 "#RRGGBB" 문자열로. */
    fun colorHexOf(route: String): String = "#%06X".format(0xFFFFFF and (COLOR[route] ?: 0xFF2563EB.toInt()))

    /** 자정 기준 분을 하루 범위로 감싸 "HH:MM"으로. */
    fun hhmm(minuteOfDay: Int): String {
        // Adding 1440 before the second modulo keeps negative input in range: -10 becomes 1430,
        // which is "23:50".
        val m = (minuteOfDay % 1440 + 1440) % 1440
        return "%02d:%02d".format(m / 60, m % 60)
    }

    data class Upcoming(val route: String, val hhmm: String, val minuteOfDay: Int, val waitSeconds: Int, val tomorrow: Boolean)

    /** nowSecond(자정 기준 초) 이후 출발을 최대 count개, 모자라면 다음 날 첫차부터 채운다. */
    fun next(nowSecond: Int, count: Int = 3): List<Upcoming> {
        val day = 86400
        val out = ArrayList<Upcoming>(count)
        for (d in DEPARTURES) {
            if (out.size >= count) break
            val sec = d.minuteOfDay * 60
            // A departure exactly at nowSecond counts as upcoming with a wait of 0.
            if (sec >= nowSecond) out.add(Upcoming(d.route, d.hhmm, d.minuteOfDay, sec - nowSecond, false))
        }
        /**
         * The wrap-around reuses the list from the first departure. If count exceeds the list
         * size, only one day's worth is added.
         */
        if (out.size < count) for (d in DEPARTURES) {
            if (out.size >= count) break
            val sec = d.minuteOfDay * 60
            // For example, at 23:30 (84600 s) the 05:38 bus waits 86400 - 84600 + 20280 = 22080 s.
            out.add(Upcoming(d.route, d.hhmm, d.minuteOfDay, day - nowSecond + sec, true))
        }
        return out
    }

    /** 각 출발 시각 1초 뒤(자정 기준 초), 중복 제거. */
    fun refreshSeconds(): List<Int> = DEPARTURES.map { (it.minuteOfDay * 60 + 1) % 86400 }.distinct()
}
