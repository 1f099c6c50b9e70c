/*
 * Reads and writes the selected school, class and widget background in the app_settings
 * SharedPreferences file, which the crash and boot-stage code also use. Each getter goes through
 * read, so a value stored with a different type yields that getter's default instead of throwing.
 */
package com.meltavo.mealwidget.data

import android.content.Context

/** 설정값 저장소. */
object AppSettings {
  /**
   * BootTrace and CrashLog keep boot_stage, stats_consent and push_anon in this same file, so key
   * names must not collide with theirs.
   */
  private const val PREFS = "app_settings"
  private const val KEY_DEPT = "department"
  private const val KEY_GRADE = "grade"
  private const val KEY_CLASS = "class_num"
  private const val KEY_SCHOOL_KIND = "school_kind"
  private const val KEY_OFFICE_CODE = "office_code"
  private const val KEY_SCHOOL_CODE = "school_code"
  private const val KEY_SCHOOL_NAME = "school_name"
  private const val KEY_BG = "widget_bg"

  private fun prefs(context: Context) =
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  /** 저장값의 타입이 어긋나 있으면(ClassCastException) 기본값으로 읽는다. */
  private fun <T> read(default: T, block: () -> T): T =
    try {
      block()
    } catch (_: ClassCastException) {
      // Only ClassCastException is caught here; any other failure still propagates.
      default
    }

  // === 선택한 학교 ===

  fun getOfficeCode(context: Context): String = read("") { prefs(context).getString(KEY_OFFICE_CODE, "") ?: "" }
  fun getSchoolCode(context: Context): String = read("") { prefs(context).getString(KEY_SCHOOL_CODE, "") ?: "" }
  fun getSchoolName(context: Context): String = read("") { prefs(context).getString(KEY_SCHOOL_NAME, "") ?: "" }

  fun getSchoolKind(context: Context): SchoolKind = read(SchoolKind.HIGH) {
    val stored = prefs(context).getString(KEY_SCHOOL_KIND, null)
    // A missing or unrecognised kind name falls back to HIGH.
    SchoolKind.entries.firstOrNull { it.name == stored } ?: SchoolKind.HIGH
  }

  /** 선택한 학교 정보를 저장한다. */
  fun setSchool(context: Context, school: SchoolInfo) {
    // All four school fields are written in one edit so the kind and codes change together; apply
    // writes to disk asynchronously.
    prefs(context).edit()
      .putString(KEY_OFFICE_CODE, school.officeCode)
      .putString(KEY_SCHOOL_CODE, school.schoolCode)
      .putString(KEY_SCHOOL_NAME, school.schoolName)
      .putString(KEY_SCHOOL_KIND, school.kind.name)
      .apply()
  }

  // === 학반 ===

  fun getDepartment(context: Context): String = read("") { prefs(context).getString(KEY_DEPT, "") ?: "" }
  fun getGrade(context: Context): Int = read(1) { prefs(context).getInt(KEY_GRADE, 1) }
  fun getClassNum(context: Context): Int = read(1) { prefs(context).getInt(KEY_CLASS, 1) }

  /** 학과·학년·반 저장. 학년은 1~6, 반은 1~20 범위로 맞춘다. */
  fun setClassInfo(context: Context, department: String, grade: Int, classNum: Int) {
    // For example, grade 0 is stored as 1 and class 25 as 20, and the department is saved trimmed.
    prefs(context).edit()
      .putString(KEY_DEPT, department.trim())
      .putInt(KEY_GRADE, grade.coerceIn(1, 6))
      .putInt(KEY_CLASS, classNum.coerceIn(1, 20))
      .apply()
  }

  // === 위젯 바탕 ===

  fun getWidgetBg(context: Context): WidgetBg = read(WidgetBg.LIGHT) {
    WidgetBg.fromName(prefs(context).getString(KEY_BG, null))
  }

  fun setWidgetBg(context: Context, bg: WidgetBg) {
    prefs(context).edit().putString(KEY_BG, bg.name).apply()
  }
}
