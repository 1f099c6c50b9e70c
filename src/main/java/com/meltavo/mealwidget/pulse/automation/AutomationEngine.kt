package com.meltavo.mealwidget.pulse.automation

import android.content.Context
import android.util.Log
import com.meltavo.mealwidget.pulse.PulseConfig

/**
 * 규칙 평가 + 액션 실행 + 결과 기록을 묶는 엔진.
 *
 * suspend 가 아니며 호출 스레드에서 동기로 실행됩니다.
 *
 * 액션 실패는 예외 대신 결과 객체로 돌아오므로 한 액션 실패가 다른 액션을 막지 않습니다.
 */
object AutomationEngine {

    private const val TAG = "PulseAutomation"

    private val lock = Any()

    fun evaluate(context: Context, ctx: EvalContext) {
        // Evaluations run one at a time, so the armed flag, cooldown reads and markTriggered
        // writes for a rule cannot interleave between two callers.
        synchronized(lock) {
            val rules = try { RuleStore.all(context) } catch (e: Exception) {
                Log.w(TAG, "rule load failed", e); return
            }
            for (rule in rules) {
                // 무장 해제된 규칙은 재무장 조건을 만족하면 다시 무장
                if (!rule.armed && RuleEvaluator.shouldRearm(rule, ctx.batteryPercent, PulseConfig.AUTOMATION_REARM_MARGIN)) {
                    RuleStore.setArmed(context, rule.id, true)
                    // 재무장만 하고 이번 틱은 발동하지 않음
                    continue
                }
                if (!RuleEvaluator.matches(rule, ctx)) continue
                if (!RuleEvaluator.cooldownPassed(rule, ctx.now)) continue
                // The armed flag only gates rules with a threshold condition. Other rules rely on
                // the cooldown alone.
                if (RuleEvaluator.hasThresholdCondition(rule) && !rule.armed) continue

                execute(context, rule, ctx.now)
            }
        }
    }

    private fun execute(context: Context, rule: Rule, now: Long) {
        val summaries = mutableListOf<String>()
        val failures = mutableListOf<String>()
        for (action in rule.actions) {
            val r = try {
                ActionExecutor.run(context, rule, action)
            } catch (e: Exception) {
                // 방어적: 액션 구현이 예외를 던져도 다른 액션과 규칙 평가는 계속
                ActionResult(false, action.type, e.message)
            }
            summaries += r.summary
            if (!r.ok) {
                failures += "${r.summary}(${r.failure ?: "실패"})"
            }
        }
        // 임계 규칙은 발동 후 무장 해제
        val stillArmed = !RuleEvaluator.hasThresholdCondition(rule)
        // This runs even when every action failed, so the cooldown starts whether or not the
        // actions succeeded.
        RuleStore.markTriggered(context, rule.id, now, stillArmed)
        RuleStore.logExecution(
            context,
            rule.id,
            now,
            failures.isEmpty(),
            failures.joinToString(", ").ifBlank { null },
            "${rule.name} · ${summaries.joinToString(", ")}",
        )
    }
}
