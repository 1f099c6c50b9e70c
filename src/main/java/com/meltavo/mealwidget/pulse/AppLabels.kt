package com.meltavo.mealwidget.pulse

import android.content.Context
import android.content.pm.PackageManager

/** 패키지 이름 → 설치된 앱의 표시 이름. 없으면 패키지 이름 그대로. */
object AppLabels {

    fun of(context: Context, pkg: String): String = try {
        val pm = context.packageManager
        // A blank label also falls back to the package name. Exceptions other than
        // NameNotFoundException propagate.
        pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString().ifBlank { pkg }
    } catch (e: PackageManager.NameNotFoundException) {
        pkg
    }
}
