package com.meltavo.mealwidget.data

/** Which timetable endpoint/level a school uses (derived from the NEIS kind name). */
enum class SchoolKind(val apiPath: String) {
    ELEMENTARY("elsTimetable"),
    MIDDLE("misTimetable"),
    HIGH("hisTimetable");

    companion object {
        /**
         * Order matters: names are tested for 초등 first, then 중학, and a null or unmatched name
         * falls back to HIGH.
         */
        fun fromNeisName(name: String?): SchoolKind = when {
            name?.contains("초등") == true -> ELEMENTARY
            name?.contains("중학") == true -> MIDDLE
            else -> HIGH
        }
    }
}
