package com.meltavo.mealwidget.pulse.collect

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.util.Log

import com.meltavo.mealwidget.pulse.BtSession
import com.meltavo.mealwidget.pulse.BtState
import com.meltavo.mealwidget.pulse.PermState
import com.meltavo.mealwidget.pulse.PulseDb
import com.meltavo.mealwidget.pulse.PulsePermissions

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object BluetoothCollector {

    private const val TAG = "PulseBt"

    const val EVENT_CONNECTED = "CONNECTED"
    const val EVENT_DISCONNECTED = "DISCONNECTED"

    /**
     * 기기 주소를 그대로 저장하지 않는다. 주소의 SHA-256 해시 앞 8바이트를
     * 16진 문자열로 써서, 같은 기기면 같은 id 로 세션을 묶는다.
     */
    @Throws(NoSuchAlgorithmException::class)
    fun deviceIdOf(address: String?): String {
        // Every blank or missing address shares the one id "unknown", so those devices are grouped
        // into a single session.
        if (address.isNullOrBlank()) return "unknown"
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(address.toByteArray(Charsets.UTF_8))
        // Eight bytes as two-digit lowercase hex always give a 16-character id.
        return digest.take(8).joinToString("") { "%02x".format(it) }
    }

    /** 블루투스 권한이 거부된 상태면 기기명을 읽지 않는다 */
    fun displayNameOf(context: Context, device: BluetoothDevice?): String? {
        device ?: return null
        if (PulsePermissions.bluetoothPermission(context) == PermState.DENIED) return null
        return try {
            @Suppress("MissingPermission")
            device.name
        } catch (e: SecurityException) {
            null
        }
    }

    fun onConnected(context: Context, deviceId: String, name: String?, ts: Long) {
        val db = PulseDb.get(context)
        // A false result from insertBtEvent stops the session update, so a rejected event never
        // opens a session.
        if (!db.insertBtEvent(ts, deviceId, name, EVENT_CONNECTED)) return
        if (db.openBtSession(deviceId) != null) return  // 이미 열린 세션이 있으면 새 세션을 열지 않는다
        db.startBtSession(deviceId, name, ts)
    }

    fun onDisconnected(context: Context, deviceId: String, name: String?, ts: Long) {
        val db = PulseDb.get(context)
        if (!db.insertBtEvent(ts, deviceId, name, EVENT_DISCONNECTED)) return
        // A disconnect with no open session for this id still keeps its event row but closes
        // nothing.
        val open = db.openBtSession(deviceId) ?: return
        db.closeBtSession(open.id, ts, open.startTs, recovered = false)
    }

    /**
     * 열린 채 남은 세션을 정리한다. 현재 오디오 기기가 하나도 연결돼 있지 않을 때만
     * 모든 열린 세션을 now 시각으로 recovered 표시와 함께 닫는다.
     */
    fun recoverSessions(context: Context, now: Long = System.currentTimeMillis()) {
        val db = PulseDb.get(context)
        val open = db.allOpenBtSessions()
        if (open.isEmpty()) return

        val stillConnected = isAnyAudioDeviceConnected(context)
        // null = 판단 불가(권한 거부, 어댑터 없음 등). 이 상태에서는 닫지 않는다.
        if (stillConnected == true) return
        // Sessions stay open while a device is connected or the state can't be read, so no real
        // session is cut short on a guess.
        if (stillConnected == null) return

        for (session in open) {
            // All open sessions are closed at the same now, not at their true disconnect time, and
            // are marked recovered.
            db.closeBtSession(session.id, endTs = now, startTs = session.startTs, recovered = true)
        }
    }

    /**
     * 현재 블루투스 오디오 기기(A2DP 또는 HEADSET)가 하나라도 연결돼 있는가.
     * getProfileConnectionState 로 동기 조회한다. BT 가 꺼져 있으면 false.
     *
     * null 은 "판단 불가"(권한 거부·어댑터 없음·SecurityException)다.
     * 호출부는 null 에서 세션을 닫지 않아야 한다.
     */
    fun isAnyAudioDeviceConnected(context: Context): Boolean? {
        if (PulsePermissions.bluetoothPermission(context) == PermState.DENIED) return null
        val adapter = PulsePermissions.adapter(context) ?: return null
        return try {
            if (!adapter.isEnabled) {
                false
            } else {
                // Only the A2DP and HEADSET profiles are checked, so a connected non-audio device
                // counts as not connected.
                val a2dp = adapter.getProfileConnectionState(BluetoothProfile.A2DP)
                val headset = adapter.getProfileConnectionState(BluetoothProfile.HEADSET)
                a2dp == BluetoothProfile.STATE_CONNECTED || headset == BluetoothProfile.STATE_CONNECTED
            }
        } catch (se: SecurityException) {
            Log.w(TAG, "bluetooth permission revoked", se)
            null
        }
    }

    /**
     * 권한 기반 상태가 UNKNOWN 이 아니면 그대로 쓰고,
     * UNKNOWN 이면 오디오 기기 연결 여부로 판정한다.
     */
    fun currentState(context: Context): BtState = PulsePermissions.bluetoothState(context).let { permState ->
        if (permState != BtState.UNKNOWN) return permState
        // This path is reached only when the permission-based state is UNKNOWN.
        when (isAnyAudioDeviceConnected(context)) {
            true -> BtState.CONNECTED
            false -> BtState.DISCONNECTED
            null -> BtState.UNKNOWN  // 판단 불가
        }
    }
}
