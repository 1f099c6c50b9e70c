/*
 * Switches the launcher icon by enabling one activity alias from PRESETS and disabling all the
 * others. It reports the current key by finding the first alias whose state is explicitly enabled.
 */
package com.meltavo.mealwidget.data

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager

/**
 * 런처 아이콘 변경 — manifest 의 activity-alias 중 하나만 켠다.
 */
object AppIcon {
  /** 키 → alias. */
  val PRESETS = listOf(
    "DEFAULT" to ".IconDefault",
    "MINT" to ".IconMint",
    "PEACH" to ".IconPeach",
    "NIGHT" to ".IconNight",
    "CAL" to ".IconCal",
  )

  private const val DEFAULT_KEY = "DEFAULT"

  private fun component(context: Context, alias: String): ComponentName =
    ComponentName(context.packageName, context.packageName + alias)

  /** 지금 켜진 alias 의 키(명시적으로 켜진 게 없으면 기본값). */
  fun current(context: Context): String {
    val pm = context.packageManager
    // An alias left in its manifest default state does not count, so when no alias has been
    // explicitly enabled the result is DEFAULT.
    return PRESETS.firstOrNull { (_, alias) ->
      pm.getComponentEnabledSetting(component(context, alias)) ==
        PackageManager.COMPONENT_ENABLED_STATE_ENABLED
    }?.first ?: DEFAULT_KEY
  }

  /** 선택한 키의 alias 만 켜고 나머지를 끈다. */
  fun apply(context: Context, key: String) {
    // An unknown key falls back to the first preset, DEFAULT.
    val target = PRESETS.firstOrNull { it.first == key } ?: PRESETS.first()
    val pm = context.packageManager
    pm.setComponentEnabledSetting(
      component(context, target.second),
      PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
      PackageManager.DONT_KILL_APP,
    )
    // The target is enabled before the others are disabled, so one alias is already on while the
    // rest are switched off. DONT_KILL_APP keeps the process running during each change.
    for ((_, alias) in PRESETS) {
      if (alias == target.second) continue
      pm.setComponentEnabledSetting(
        component(context, alias),
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.DONT_KILL_APP,
      )
    }
  }
}
