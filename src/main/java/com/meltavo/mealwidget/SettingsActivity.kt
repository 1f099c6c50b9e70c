/*
 * Shows the settings screen where the user picks department, grade, class and widget background,
 * and keeps a preview card drawn the way the widget would look. onCreate loads the stored settings
 * into the inputs and wires the listeners. Saving clamps the inputs, writes them through
 * AppSettings, asks WidgetUpdater to refresh every widget and redraws the preview. refreshPreview
 * takes the background from the radio group even before it is saved, but reads department, grade
 * and class from stored settings. It also redraws whenever a CACHE_UPDATED broadcast arrives while
 * the screen is started.
 */
package com.meltavo.mealwidget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.meltavo.mealwidget.data.AppSettings
import com.meltavo.mealwidget.data.Department
import com.meltavo.mealwidget.data.MealRepository
import com.meltavo.mealwidget.data.MealSchedule
import com.meltavo.mealwidget.data.SchoolSchedule
import com.meltavo.mealwidget.data.TimetableFetchResult
import com.meltavo.mealwidget.data.TimetableRepository
import com.meltavo.mealwidget.data.WidgetBg
import com.meltavo.mealwidget.widget.WidgetContent
import com.meltavo.mealwidget.widget.WidgetUpdater

/**
 * ⚙ 설정 화면. 설정 섹션(학과/학년/반/배경) + 급식 페이지 진입 버튼 + 미리보기 카드.
 */
class SettingsActivity : AppCompatActivity() {

    // 캐시가 없을 때 미리보기에 보여줄 예시 데이터
    private val sampleMeal = listOf("흰쌀밥", "된장찌개", "제육볶음", "시금치나물", "배추김치")
    /**
     * Each pair is a period number and a subject, the same shape refreshPreview builds from a
     * successful timetable result.
     */
    private val sampleTimetable = listOf(
        1 to "국어", 2 to "수학", 3 to "영어", 4 to "통합과학", 5 to "체육", 6 to "실습"
    )

    /**
     * Any matching broadcast simply redraws the preview, so newly cached meal or timetable data
     * appears without reopening the screen.
     */
    private val cacheReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) = refreshPreview()
    }

    override fun onStart() {
        super.onStart()
        // Registration lives in onStart and removal in onStop, so the receiver is active only
        // while the activity is started; NOT_EXPORTED keeps other apps from delivering this
        // action.
        ContextCompat.registerReceiver(
            this,
            cacheReceiver,
            IntentFilter("com.meltavo.mealwidget.CACHE_UPDATED"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    override fun onStop() {
        super.onStop()
        // This must stay paired with the onStart registration, because unregistering a receiver
        // that is not registered throws IllegalArgumentException.
        unregisterReceiver(cacheReceiver)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        val inputGrade = findViewById<EditText>(R.id.input_grade)
        val inputClass = findViewById<EditText>(R.id.input_class)
        val deptGroup = findViewById<RadioGroup>(R.id.dept_group)
        val bgGroup = findViewById<RadioGroup>(R.id.bg_group)
        val classRangeLabel = findViewById<TextView>(R.id.class_range_label)

        // 저장된 값 불러오기
        inputGrade.setText(AppSettings.getGrade(this).toString())
        inputClass.setText(AppSettings.getClassNum(this).toString())
        // The department is stored as its NEIS name (Department.apiName), as the timetable code reads it.
        val savedDept = Department.entries.firstOrNull { it.apiName == AppSettings.getDepartment(this) }
            ?: Department.ELECTRONIC
        // Only two radio buttons exist, so any saved department other than MECHATRONICS, including
        // an unknown name that fell back to ELECTRONIC, checks the electronic button.
        deptGroup.check(
            if (savedDept == Department.MECHATRONICS) R.id.dept_mechatronics
            else R.id.dept_electronic
        )
        val savedBg = AppSettings.getWidgetBg(this)
        bgGroup.check(bgToId(savedBg))
        classRangeLabel.text = "반 (1~${savedDept.maxClass})"
        // The first render runs before the listeners below are attached, so it does not depend on
        // them.
        refreshPreview()

        // 학과를 바꾸면 반수 최대값이 바뀌므로 라벨 갱신
        deptGroup.setOnCheckedChangeListener { _, checkedId ->
            val dept = if (checkedId == R.id.dept_mechatronics)
                Department.MECHATRONICS else Department.ELECTRONIC
            // This only changes the label; a class number already typed is not clamped to the new
            // limit until Save is pressed.
            classRangeLabel.text = "반 (1~${dept.maxClass})"
        }

        // 배경 선택 바꾸면 바로 즉시 적용(라이브 미리보기)
        bgGroup.setOnCheckedChangeListener { _, _ -> refreshPreview() }

        // 급식 페이지 열기
        findViewById<TextView>(R.id.btn_open_meal_page).setOnClickListener {
            startActivity(Intent(this, MainActivity::class.java))
        }

        findViewById<android.widget.Button>(R.id.btn_save).setOnClickListener {
            val dept = if (deptGroup.checkedRadioButtonId == R.id.dept_mechatronics)
                Department.MECHATRONICS else Department.ELECTRONIC
            // Empty or non-numeric text becomes 1, then the value is clamped, so "7" is stored as
            // 3 and "0" as 1.
            val grade = (inputGrade.text.toString().toIntOrNull() ?: 1).coerceIn(1, 3)
            // The class limit comes from the department selected at save time, so a class number
            // above that department's maxClass is stored as maxClass.
            val classNum = (inputClass.text.toString().toIntOrNull() ?: 1)
                .coerceIn(1, dept.maxClass)

            // Settings are written before refreshAll so that the widget update reads the new
            // values.
            AppSettings.setClassInfo(this, dept.apiName, grade, classNum)
            AppSettings.setWidgetBg(this, selectedBg())

            // The clamped values are written back so the fields show exactly what was stored.
            inputGrade.setText(grade.toString())
            inputClass.setText(classNum.toString())
            // 옵션 바뀌었으니 새로 받아오도록 모든 위젯 갱신
            WidgetUpdater.refreshAll(this)
            refreshPreview()
            Toast.makeText(this, "저장했어요. 위젯이 곧 갱신됩니다.", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Any id not listed, including -1 when nothing is checked, maps to LIGHT.
     */
    private fun selectedBg(): WidgetBg = when (findViewById<RadioGroup>(R.id.bg_group).checkedRadioButtonId) {
        R.id.bg_dark -> WidgetBg.DARK
        R.id.bg_beige -> WidgetBg.BEIGE
        R.id.bg_blue -> WidgetBg.BLUE
        R.id.bg_transparent -> WidgetBg.TRANSPARENT
        else -> WidgetBg.LIGHT
    }

    /**
     * This is the reverse of selectedBg; the two must change together when a background is added.
     */
    private fun bgToId(bg: WidgetBg): Int = when (bg) {
        WidgetBg.DARK -> R.id.bg_dark
        WidgetBg.BEIGE -> R.id.bg_beige
        WidgetBg.BLUE -> R.id.bg_blue
        WidgetBg.TRANSPARENT -> R.id.bg_transparent
        WidgetBg.LIGHT -> R.id.bg_light
    }

    /** 미리보기 카드 배경·색·캐시된 급식/시간표를 렌더링 */
    private fun refreshPreview() {
        // The background follows the unsaved radio choice for live preview, while the class info
        // below reflects only the last save.
        val bg = selectedBg()
        val pal = WidgetContent.palette(bg)
        val mealCode = MealSchedule.defaultMealCode()
        val mealDate = MealSchedule.targetDateFor(mealCode)
        val today = MealSchedule.today()
        val dept = AppSettings.getDepartment(this)
        val grade = AppSettings.getGrade(this)
        val classNum = AppSettings.getClassNum(this)
        val currentPeriod = SchoolSchedule.currentPeriod()

        val root = findViewById<View>(R.id.widget_root)
        root.setBackgroundResource(
            when (bg) {
                WidgetBg.LIGHT -> R.drawable.widget_bg_light
                WidgetBg.DARK -> R.drawable.widget_bg_dark
                WidgetBg.BEIGE -> R.drawable.widget_bg_beige
                WidgetBg.BLUE -> R.drawable.widget_bg_blue
                // A resource id of 0 removes the background, so the card is drawn without a
                // backdrop.
                WidgetBg.TRANSPARENT -> 0
            }
        )

        findViewById<TextView>(R.id.meal_badge).text = mealCode.label
        findViewById<TextView>(R.id.date_label).text = formatDateLabel(mealDate)
        findViewById<TextView>(R.id.date_label).setTextColor(pal.text)

        findViewById<TextView>(R.id.header_title).setTextColor(pal.sub)
        findViewById<TextView>(R.id.meal_label).setTextColor(pal.accent)
        findViewById<TextView>(R.id.timetable_label).setTextColor(pal.accent)

        // Only the slot whose code matches the current meal code is used; no cache, no matching
        // slot or an empty item list falls back to sampleMeal.
        val slot = MealRepository.peekCache(this, mealDate)?.firstOrNull { it.code == mealCode }
        val meal = slot?.items?.takeIf { it.isNotEmpty() } ?: sampleMeal
        // Any result that is not Success becomes null through the safe cast, and the preview then
        // shows sampleTimetable.
        val result = TimetableRepository.getTimetable(
            this, today, dept, grade, classNum
        ) as? TimetableFetchResult.Success
        val timetable = result?.periods?.map { it.period to it.subject }?.takeIf { it.isNotEmpty() }
            ?: sampleTimetable

        findViewById<TextView>(R.id.meal_text).apply {
            text = WidgetContent.buildMealText(meal, pal)
            setTextColor(pal.sub)
        }
        findViewById<TextView>(R.id.timetable_text).apply {
            text = WidgetContent.buildTimetableText(timetable, currentPeriod, pal)
            setTextColor(pal.sub)
        }
    }

    /**
     * Expects at least eight digits in year-month-day order; a shorter string throws
     * StringIndexOutOfBoundsException and non-digits throw NumberFormatException.
     */
    private fun formatDateLabel(dateYmd: String): String {
        val y = dateYmd.substring(0, 4).toInt()
        val m = dateYmd.substring(4, 6).toInt()
        val d = dateYmd.substring(6, 8).toInt()
        // Calendar months are zero-based, hence m - 1.
        val cal = java.util.Calendar.getInstance().apply { set(y, m - 1, d) }
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 indexes this
        // Sunday-first array.
        val dow = arrayOf("일", "월", "화", "수", "목", "금", "토")[
            cal.get(java.util.Calendar.DAY_OF_WEEK) - 1
        ]
        return "$m\uC6D4 $d\uC77C ($dow)"
    }
}
