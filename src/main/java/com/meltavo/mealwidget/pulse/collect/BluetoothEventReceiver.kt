/*
 * Turns Bluetooth ACL connect and disconnect broadcasts into stored events and sessions. It then
 * captures and stores a battery snapshot, evaluates automations with that snapshot, and refreshes
 * the widget, in that order. The work runs under goAsync on one static single-thread executor, so
 * events are handled one at a time in submission order.
 */
package com.meltavo.mealwidget.pulse.collect

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import com.meltavo.mealwidget.pulse.PulseRepository
import com.meltavo.mealwidget.pulse.SnapshotSource
import com.meltavo.mealwidget.pulse.automation.AutomationEngine
import com.meltavo.mealwidget.pulse.automation.TriggerEvent
import com.meltavo.mealwidget.pulse.widget.PulseWidgetProvider
import com.meltavo.mealwidget.pulse.work.PulseScheduler

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 블루투스 ACL 연결/해제 방송을 받아 세션을 기록하고 자동화를 평가한다.
 * 작업은 goAsync 후 정적 단일 스레드에서 처리한다.
 */
class BluetoothEventReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return
        // Unrelated actions return before goAsync is called, so no pending result is left
        // unfinished.
        val isConnected = when (action) {
            BluetoothDevice.ACTION_ACL_CONNECTED -> true
            BluetoothDevice.ACTION_ACL_DISCONNECTED -> false
            else -> return
        }

        // The device is read from the intent on the receiving thread before the work is queued.
        val device = getDevice(intent)

        val app = context.applicationContext
        // The receipt time is captured once and reused for the event row, the session and the
        // automation evaluation, even if the executor queue delays processing.
        val now = System.currentTimeMillis()
        // The pending result keeps the broadcast alive until finish is called in the finally block
        // below.
        val pendingResult = goAsync()
        executor.execute {
            try {
                // When collection is disabled, nothing is written, but finally still finishes the
                // broadcast.
                if (!PulseScheduler.isEnabled(app)) return@execute
                val address = device?.address
                // A null or blank address hashes to the shared id "unknown".
                val deviceId = BluetoothCollector.deviceIdOf(address)
                val name = BluetoothCollector.displayNameOf(app, device)

                if (isConnected) {
                    BluetoothCollector.onConnected(app, deviceId, name, now)
                } else {
                    BluetoothCollector.onDisconnected(app, deviceId, name, now)
                }

                // 연결/해제 시점의 배터리 스냅샷도 저장한다.
                val snapshot = BatteryCollector.captureAndStore(app, SnapshotSource.BLUETOOTH_EVENT)

                val trigger = if (isConnected) TriggerEvent.BT_CONNECTED else TriggerEvent.BT_DISCONNECTED
                // The snapshot may be null when battery capture failed; it is passed through
                // unchanged.
                val evalContext = PulseRepository.evalContext(app, trigger, now, snapshot, null, deviceId)
                AutomationEngine.evaluate(app, evalContext)

                PulseWidgetProvider.refresh(app)
            } catch (e: Exception) {
                Log.w(TAG, "bt event failed", e)
            } finally {
                pendingResult.finish()
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun getDevice(intent: Intent): BluetoothDevice? {
        return intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
    }

    companion object {
        private const val TAG = "PulseBtReceiver"
        /**
         * The executor is shared by every receiver instance, so connect and disconnect work never
         * runs concurrently.
         */
        private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    }
}
