/*
 * Stores the app's collected device history in one SQLite file and offers typed read and write
 * helpers for each table. The companion's get hands out a single shared helper, whose onConfigure
 * turns on write-ahead logging before onCreate builds every table and index on first open. Raw
 * usage and Bluetooth events are appended and deduplicated through UNIQUE fingerprint columns,
 * while battery snapshots are appended with no uniqueness. Derived rows such as app sessions and
 * daily summaries are rewritten by time range or by day key. Range readers filter on timestamps
 * against a from/to pair, and deleteOlderThan, clearRecords and clearAll prune or wipe the stored
 * data.
 */
package com.meltavo.mealwidget.pulse

import android.app.usage.UsageEvents
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * SQLite store for usage, battery, Bluetooth, automation and summary records.
 * All queries take their values as bound arguments.
 */
class PulseDb private constructor(context: Context) :
    SQLiteOpenHelper(context.applicationContext, NAME, null, VERSION) {

    /**
     * The framework runs onConfigure on every open, before onCreate or onUpgrade, so each
     * connection uses write-ahead logging; readers can then see the last committed state while a
     * write transaction is still open.
     */
    override fun onConfigure(db: SQLiteDatabase) {
        db.enableWriteAheadLogging()
    }

    override fun onCreate(db: SQLiteDatabase) {
        // The UNIQUE fingerprint is what lets insertUsageEvents re-import overlapping windows: a
        // repeated event is dropped instead of being stored twice.
        db.execSQL(
            "CREATE TABLE usage_event (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "ts INTEGER NOT NULL," +
                "pkg TEXT NOT NULL," +
                "event_type INTEGER NOT NULL," +
                "cls TEXT," +
                "fingerprint TEXT NOT NULL UNIQUE" +
                ")",
        )
        // The ts index serves the time-range scans in usageEvents and screenStateBefore; the (pkg,
        // ts) index covers lookups filtered by package and ordered by time.
        db.execSQL("CREATE INDEX idx_usage_ts ON usage_event(ts)")
        db.execSQL("CREATE INDEX idx_usage_pkg_ts ON usage_event(pkg, ts)")

        // UNIQUE(pkg, start_ts) combined with CONFLICT_REPLACE in replaceSessions means a later
        // row with the same package and start time overwrites the earlier one.
        db.execSQL(
            "CREATE TABLE app_session (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "pkg TEXT NOT NULL," +
                "start_ts INTEGER NOT NULL," +
                "end_ts INTEGER NOT NULL," +
                "duration_ms INTEGER NOT NULL," +
                "truncated INTEGER NOT NULL DEFAULT 0," +
                "UNIQUE(pkg, start_ts)" +
                ")",
        )
        db.execSQL("CREATE INDEX idx_session_start ON app_session(start_ts)")
        db.execSQL("CREATE INDEX idx_session_pkg_start ON app_session(pkg, start_ts)")

        // The nullable columns match the nullable fields of BatterySnapshot, and readSnapshot maps
        // SQL NULL back to Kotlin null; with no unique key, every insertSnapshot call adds a row.
        db.execSQL(
            "CREATE TABLE battery_snapshot (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "ts INTEGER NOT NULL," +
                "percent INTEGER NOT NULL," +
                "level INTEGER NOT NULL," +
                "scale INTEGER NOT NULL," +
                "is_charging INTEGER NOT NULL," +
                "status INTEGER NOT NULL," +
                "plug INTEGER NOT NULL," +
                "temp_c REAL," +
                "voltage_mv INTEGER," +
                "current_now_ua INTEGER," +
                "current_avg_ua INTEGER," +
                "charge_counter_uah INTEGER," +
                "health INTEGER," +
                "screen_on INTEGER," +
                "source TEXT NOT NULL" +
                ")",
        )
        db.execSQL("CREATE INDEX idx_batt_ts ON battery_snapshot(ts)")

        // Here the fingerprint is built by insertBtEvent as deviceId|type|ts, so one device
        // reporting the same event type at the same millisecond is kept once.
        db.execSQL(
            "CREATE TABLE bt_event (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "ts INTEGER NOT NULL," +
                "device_id TEXT NOT NULL," +
                "name TEXT," +
                "event_type TEXT NOT NULL," +
                "fingerprint TEXT NOT NULL UNIQUE" +
                ")",
        )
        db.execSQL("CREATE INDEX idx_bt_ts ON bt_event(ts)")

        // A NULL end_ts marks an open session: openBtSession and allOpenBtSessions select on it,
        // and closeBtSession fills end_ts and duration_ms together.
        db.execSQL(
            "CREATE TABLE bt_session (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "device_id TEXT NOT NULL," +
                "name TEXT," +
                "start_ts INTEGER NOT NULL," +
                "end_ts INTEGER," +
                "duration_ms INTEGER," +
                "recovered INTEGER NOT NULL DEFAULT 0" +
                ")",
        )
        db.execSQL("CREATE INDEX idx_btses_start ON bt_session(start_ts)")

        // conditions and actions are stored as plain text and nothing in this class parses them;
        // within this class rules are only created here and deleted by clearAll.
        db.execSQL(
            "CREATE TABLE automation_rule (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "name TEXT NOT NULL," +
                "enabled INTEGER NOT NULL DEFAULT 1," +
                "match_mode TEXT NOT NULL DEFAULT 'ALL'," +
                "conditions TEXT NOT NULL," +
                "actions TEXT NOT NULL," +
                "cooldown_ms INTEGER NOT NULL," +
                "last_triggered_at INTEGER," +
                "armed INTEGER NOT NULL DEFAULT 1," +
                "created_at INTEGER NOT NULL," +
                "updated_at INTEGER NOT NULL" +
                ")",
        )

        // The (rule_id, ts) index supports reading one rule's executions in time order;
        // deleteOlderThan prunes this table by ts.
        db.execSQL(
            "CREATE TABLE automation_exec (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "rule_id INTEGER NOT NULL," +
                "ts INTEGER NOT NULL," +
                "success INTEGER NOT NULL," +
                "failure TEXT," +
                "summary TEXT NOT NULL" +
                ")",
        )
        db.execSQL("CREATE INDEX idx_exec_rule_ts ON automation_exec(rule_id, ts)")

        // day_key is the primary key, so one row exists per day; dailySummaries sorts on this
        // text, which makes the order lexical rather than numeric.
        db.execSQL(
            "CREATE TABLE daily_summary (" +
                "day_key TEXT PRIMARY KEY," +
                "screen_time_ms INTEGER NOT NULL," +
                "foreground_ms INTEGER NOT NULL," +
                "batt_start INTEGER," +
                "batt_end INTEGER," +
                "batt_drain INTEGER," +
                "charging_ms INTEGER NOT NULL," +
                "bt_ms INTEGER NOT NULL," +
                "top_pkg TEXT," +
                "calculated_at INTEGER NOT NULL" +
                ")",
        )

        db.execSQL(
            "CREATE TABLE data_gap (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "start_ts INTEGER NOT NULL," +
                "end_ts INTEGER NOT NULL," +
                "reason TEXT NOT NULL" +
                ")",
        )
        db.execSQL("CREATE INDEX idx_gap_start ON data_gap(start_ts)")

        // meta holds every value as text; metaLong parses it back, and putMeta stamps updated_at
        // on each write.
        db.execSQL("CREATE TABLE meta (k TEXT PRIMARY KEY, v TEXT NOT NULL, updated_at INTEGER NOT NULL)")
    }

    /**
     * Because VERSION is 1 this is not called yet; raising VERSION without adding migration steps
     * here would leave an existing schema unchanged.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Only version 1 exists; nothing to migrate.
    }

    // ========== meta ==========

    fun metaLong(key: String): Long? = readableDatabase.rawQuery(
        "SELECT v FROM meta WHERE k=?",
        arrayOf(key),
    ).use { if (it.moveToFirst()) it.getString(0).toLongOrNull() else null }

    /**
     * Returns the raw stored text, or null when the key is absent; metaLong above reads the same
     * row but also returns null when the text is not a valid Long, e.g. "12x".
     */
    fun metaString(key: String): String? = readableDatabase.rawQuery(
        "SELECT v FROM meta WHERE k=?",
        arrayOf(key),
    ).use { if (it.moveToFirst()) it.getString(0) else null }

    /**
     * CONFLICT_REPLACE on the primary key k makes this an upsert: writing an existing key replaces
     * its value and refreshes updated_at.
     */
    fun putMeta(key: String, value: String) {
        val cv = ContentValues().apply {
            put("k", key)
            put("v", value)
            put("updated_at", System.currentTimeMillis())
        }
        writableDatabase.insertWithOnConflict("meta", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
    }

    // ========== usage_event ==========

    fun insertUsageEvents(rows: List<RawUsageEvent>): Int {
        // An empty list returns 0 before any transaction is opened. Otherwise the result counts
        // only newly stored rows: passing 5 events, 2 of whose fingerprints are already stored,
        // returns 3.
        if (rows.isEmpty()) return 0
        var inserted = 0
        val db = writableDatabase
        db.beginTransaction()
        try {
            for (r in rows) {
                val cv = ContentValues().apply {
                    put("ts", r.ts)
                    put("pkg", r.pkg)
                    put("event_type", r.eventType)
                    put("cls", r.cls)
                    put("fingerprint", r.fingerprint)
                }
                // With CONFLICT_IGNORE a duplicate fingerprint makes insertWithOnConflict return
                // -1 and the row is skipped instead of failing the batch.
                if (db.insertWithOnConflict("usage_event", null, cv, SQLiteDatabase.CONFLICT_IGNORE) != -1L) inserted++
            }
            // Marking success only after the loop means an exception on any row ends the
            // transaction in the finally block without success, rolling back every row of the
            // batch.
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return inserted
    }

    fun usageEvents(from: Long, to: Long): List<RawUsageEvent> {
        val list = ArrayList<RawUsageEvent>()
        // The range is half-open: an event exactly at to is excluded, and one exactly at from is
        // included. Events with equal ts come back in no fixed order.
        readableDatabase.rawQuery(
            "SELECT ts,pkg,event_type,cls,fingerprint FROM usage_event WHERE ts>=? AND ts<? ORDER BY ts ASC",
            arrayOf(from.toString(), to.toString()),
        ).use { c ->
            while (c.moveToNext()) {
                list.add(
                    RawUsageEvent(
                        ts = c.getLong(0),
                        pkg = c.getString(1),
                        eventType = c.getInt(2),
                        cls = c.getString(3),
                        fingerprint = c.getString(4),
                    ),
                )
            }
        }
        return list
    }

    /**
     * true if the latest screen event before [ts] is event type 15, false if it is 16,
     * null if there is none.
     */
    fun screenStateBefore(ts: Long): Boolean? = readableDatabase.rawQuery(
        "SELECT event_type FROM usage_event WHERE ts<? AND event_type IN (?,?) ORDER BY ts DESC LIMIT 1",
        arrayOf(ts.toString(), UsageEvents.Event.SCREEN_INTERACTIVE.toString(),
            UsageEvents.Event.SCREEN_NON_INTERACTIVE.toString()),
    ).use { c ->
        if (c.moveToFirst()) c.getInt(0) == UsageEvents.Event.SCREEN_INTERACTIVE else null
    }

    // ========== app_session ==========

    /** Rebuilds the sessions starting in [from, to): deletes them and inserts [sessions] in one transaction. */
    fun replaceSessions(from: Long, to: Long, sessions: List<AppSession>) {
        // The delete and the inserts share one transaction, so other readers see either the old
        // sessions for the range or the new ones, never a half-rebuilt range.
        val db = writableDatabase
        db.beginTransaction()
        try {
            // Only sessions that start inside [from, to) are removed: for from=100 and to=200, a
            // session from 150 to 260 is deleted, but one from 90 to 160 is kept.
            db.delete(
                "app_session",
                "start_ts>=? AND start_ts<?",
                arrayOf(from.toString(), to.toString()),
            )
            for (s in sessions) {
                val cv = ContentValues().apply {
                    put("pkg", s.pkg)
                    put("start_ts", s.startTs)
                    put("end_ts", s.endTs)
                    put("duration_ms", s.durationMs)
                    put("truncated", if (s.truncated) 1 else 0)
                }
                // REPLACE resolves clashes on (pkg, start_ts), so if the list holds two sessions
                // with the same package and start, the last one wins.
                db.insertWithOnConflict("app_session", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun sessions(from: Long, to: Long): List<AppSession> {
        val list = ArrayList<AppSession>()
        // This selects sessions that overlap the window, not only those starting in it. For [100,
        // 200), a session from 90 to 160 is returned, but one ending exactly at 100 is not.
        readableDatabase.rawQuery(
            "SELECT id,pkg,start_ts,end_ts,duration_ms,truncated FROM app_session " +
                "WHERE end_ts>? AND start_ts<? ORDER BY start_ts ASC",
            arrayOf(from.toString(), to.toString()),
        ).use { c ->
            while (c.moveToNext()) {
                list.add(
                    AppSession(
                        id = c.getLong(0),
                        pkg = c.getString(1),
                        startTs = c.getLong(2),
                        endTs = c.getLong(3),
                        durationMs = c.getLong(4),
                        truncated = c.getInt(5) == 1,
                    ),
                )
            }
        }
        return list
    }

    // ========== battery_snapshot ==========

    fun insertSnapshot(s: BatterySnapshot): Long {
        // A null nullable field is stored as SQL NULL; screenOn becomes 1, 0 or NULL, and source
        // is saved by enum name, which readSnapshot converts back.
        val cv = ContentValues().apply {
            put("ts", s.ts)
            put("percent", s.percent)
            put("level", s.level)
            put("scale", s.scale)
            put("is_charging", if (s.isCharging) 1 else 0)
            put("status", s.status)
            put("plug", s.plug)
            put("temp_c", s.temperatureC)
            put("voltage_mv", s.voltageMv)
            put("current_now_ua", s.currentNowUa)
            put("current_avg_ua", s.currentAverageUa)
            put("charge_counter_uah", s.chargeCounterUah)
            put("health", s.health)
            put("screen_on", s.screenOn?.let { if (it) 1 else 0 })
            put("source", s.source.name)
        }
        // The result is the new row id, or -1 if SQLiteDatabase.insert fails.
        return writableDatabase.insert("battery_snapshot", null, cv)
    }

    fun snapshots(from: Long, to: Long): List<BatterySnapshot> {
        val list = ArrayList<BatterySnapshot>()
        // The window is half-open on ts and ordered oldest first, the same as usageEvents.
        readableDatabase.rawQuery(
            "SELECT id,ts,percent,level,scale,is_charging,status,plug,temp_c,voltage_mv," +
                "current_now_ua,current_avg_ua,charge_counter_uah,health,screen_on,source " +
                "FROM battery_snapshot WHERE ts>=? AND ts<? ORDER BY ts ASC",
            arrayOf(from.toString(), to.toString()),
        ).use { c -> while (c.moveToNext()) list.add(readSnapshot(c)) }
        return list
    }

    /**
     * "Latest" means the largest ts, not the largest id, so a snapshot inserted later with an
     * older timestamp is not returned. An empty table gives null.
     */
    fun latestSnapshot(): BatterySnapshot? = readableDatabase.rawQuery(
        "SELECT id,ts,percent,level,scale,is_charging,status,plug,temp_c,voltage_mv," +
            "current_now_ua,current_avg_ua,charge_counter_uah,health,screen_on,source " +
            "FROM battery_snapshot ORDER BY ts DESC LIMIT 1",
        null,
    ).use { if (it.moveToFirst()) readSnapshot(it) else null }

    /**
     * The column positions must match the SELECT lists in snapshots and latestSnapshot. A source
     * string that names no SnapshotSource constant makes valueOf throw, and runCatching turns that
     * into OTHER.
     */
    private fun readSnapshot(c: Cursor): BatterySnapshot = BatterySnapshot(
        id = c.getLong(0),
        ts = c.getLong(1),
        percent = c.getInt(2),
        level = c.getInt(3),
        scale = c.getInt(4),
        isCharging = c.getInt(5) == 1,
        status = c.getInt(6),
        plug = c.getInt(7),
        temperatureC = if (c.isNull(8)) null else c.getDouble(8),
        voltageMv = if (c.isNull(9)) null else c.getInt(9),
        currentNowUa = if (c.isNull(10)) null else c.getLong(10),
        currentAverageUa = if (c.isNull(11)) null else c.getLong(11),
        chargeCounterUah = if (c.isNull(12)) null else c.getLong(12),
        health = if (c.isNull(13)) null else c.getInt(13),
        screenOn = if (c.isNull(14)) null else c.getInt(14) == 1,
        source = runCatching { SnapshotSource.valueOf(c.getString(15)) }.getOrDefault(SnapshotSource.OTHER),
    )

    // ========== bt_event / bt_session ==========

    fun insertBtEvent(ts: Long, deviceId: String, name: String?, type: String): Boolean {
        // The result is false when an event with the same device, type and timestamp already
        // exists, because the fingerprint conflict is ignored.
        val cv = ContentValues().apply {
            put("ts", ts)
            put("device_id", deviceId)
            put("name", name)
            put("event_type", type)
            put("fingerprint", "$deviceId|$type|$ts")
        }
        return writableDatabase.insertWithOnConflict(
            "bt_event",
            null,
            cv,
            SQLiteDatabase.CONFLICT_IGNORE,
        ) != -1L
    }

    /**
     * If a device has more than one open session, only the one with the latest start_ts is
     * returned.
     */
    fun openBtSession(deviceId: String): BtSession? = readableDatabase.rawQuery(
        "SELECT id,device_id,name,start_ts,end_ts,duration_ms,recovered FROM bt_session " +
            "WHERE device_id=? AND end_ts IS NULL ORDER BY start_ts DESC LIMIT 1",
        arrayOf(deviceId),
    ).use { if (it.moveToFirst()) readBtSession(it) else null }

    /**
     * This returns open sessions for every device, in no fixed order because the query has no
     * ORDER BY.
     */
    fun allOpenBtSessions(): List<BtSession> {
        val list = ArrayList<BtSession>()
        readableDatabase.rawQuery(
            "SELECT id,device_id,name,start_ts,end_ts,duration_ms,recovered FROM bt_session WHERE end_ts IS NULL",
            null,
        ).use { c -> while (c.moveToNext()) list.add(readBtSession(c)) }
        return list
    }

    /**
     * end_ts and duration_ms are left NULL so the new row counts as open, and recovered takes its
     * default of 0. Any open session the device already has is not checked here.
     */
    fun startBtSession(deviceId: String, name: String?, ts: Long): Long {
        val cv = ContentValues().apply {
            put("device_id", deviceId)
            put("name", name)
            put("start_ts", ts)
        }
        return writableDatabase.insert("bt_session", null, cv)
    }

    /**
     * The duration comes from the startTs the caller passes, not from the stored start_ts, and is
     * clamped at zero: endTs=1000 with startTs=1500 stores 0.
     */
    fun closeBtSession(id: Long, endTs: Long, startTs: Long, recovered: Boolean) {
        writableDatabase.execSQL(
            "UPDATE bt_session SET end_ts=?, duration_ms=?, recovered=? WHERE id=?",
            arrayOf<Any>(endTs, (endTs - startTs).coerceAtLeast(0L), if (recovered) 1 else 0, id),
        )
    }

    /**
     * This only sets the flag and leaves end_ts and duration_ms as they are, so an open session
     * stays open.
     */
    fun markBtSessionRecovered(id: Long) {
        writableDatabase.execSQL("UPDATE bt_session SET recovered=1 WHERE id=?", arrayOf<Any>(id))
    }

    fun btSessions(from: Long, to: Long): List<BtSession> {
        val list = ArrayList<BtSession>()
        // Open sessions match whenever they start before to, whatever from is. The arguments are
        // given in the order to, from to match the placeholders.
        readableDatabase.rawQuery(
            "SELECT id,device_id,name,start_ts,end_ts,duration_ms,recovered FROM bt_session " +
                "WHERE start_ts<? AND (end_ts IS NULL OR end_ts>?) ORDER BY start_ts ASC",
            arrayOf(to.toString(), from.toString()),
        ).use { c -> while (c.moveToNext()) list.add(readBtSession(c)) }
        return list
    }

    /**
     * The column order must match the SELECT lists in openBtSession, allOpenBtSessions and
     * btSessions; name may be null because that column is nullable.
     */
    private fun readBtSession(c: Cursor): BtSession = BtSession(
        id = c.getLong(0),
        deviceId = c.getString(1),
        name = c.getString(2),
        startTs = c.getLong(3),
        endTs = if (c.isNull(4)) null else c.getLong(4),
        durationMs = if (c.isNull(5)) null else c.getLong(5),
        recovered = c.getInt(6) == 1,
    )

    // ========== data_gap ==========

    fun insertGap(from: Long, to: Long, reason: String) {
        // Empty or inverted ranges are dropped silently: from=500 with to=500 stores nothing.
        if (to <= from) return
        writableDatabase.execSQL(
            "INSERT INTO data_gap(start_ts,end_ts,reason) VALUES(?,?,?)",
            arrayOf<Any>(from, to, reason),
        )
    }

    fun gaps(from: Long, to: Long): List<Triple<Long, Long, String>> {
        val list = ArrayList<Triple<Long, Long, String>>()
        // Gaps are returned when they overlap the window, using the same end_ts>from AND
        // start_ts<to test as sessions.
        readableDatabase.rawQuery(
            "SELECT start_ts,end_ts,reason FROM data_gap WHERE end_ts>? AND start_ts<? ORDER BY start_ts ASC",
            arrayOf(from.toString(), to.toString()),
        ).use { c -> while (c.moveToNext()) list.add(Triple(c.getLong(0), c.getLong(1), c.getString(2))) }
        return list
    }

    // ========== daily_summary ==========

    fun putDailySummary(
        dayKey: String,
        screenTimeMs: Long,
        foregroundMs: Long,
        battStart: Int?,
        battEnd: Int?,
        battDrain: Int?,
        chargingMs: Long,
        btMs: Long,
        topPkg: String?,
    ) {
        // CONFLICT_REPLACE on day_key means recalculating a day overwrites the whole row, and
        // calculated_at records when this write happened.
        val cv = ContentValues().apply {
            put("day_key", dayKey)
            put("screen_time_ms", screenTimeMs)
            put("foreground_ms", foregroundMs)
            put("batt_start", battStart)
            put("batt_end", battEnd)
            put("batt_drain", battDrain)
            put("charging_ms", chargingMs)
            put("bt_ms", btMs)
            put("top_pkg", topPkg)
            put("calculated_at", System.currentTimeMillis())
        }
        writableDatabase.insertWithOnConflict("daily_summary", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun dailySummaries(limit: Int): List<DailySummaryRow> {
        val list = ArrayList<DailySummaryRow>()
        // The limit is written straight into the SQL text rather than bound as an argument. In
        // SQLite a negative LIMIT means no limit, so -1 returns every stored day, newest key
        // first.
        readableDatabase.rawQuery(
            "SELECT day_key,screen_time_ms,foreground_ms,batt_start,batt_end,batt_drain," +
                "charging_ms,bt_ms,top_pkg FROM daily_summary ORDER BY day_key DESC LIMIT $limit",
            null,
        ).use { c ->
            while (c.moveToNext()) {
                list.add(
                    DailySummaryRow(
                        dayKey = c.getString(0),
                        screenTimeMs = c.getLong(1),
                        foregroundMs = c.getLong(2),
                        battStart = if (c.isNull(3)) null else c.getInt(3),
                        battEnd = if (c.isNull(4)) null else c.getInt(4),
                        battDrain = if (c.isNull(5)) null else c.getInt(5),
                        chargingMs = c.getLong(6),
                        btMs = c.getLong(7),
                        topPkg = c.getString(8),
                    ),
                )
            }
        }
        return list
    }

    // ========== retention and cleanup ==========

    fun deleteOlderThan(cutoff: Long) {
        // Each table is pruned by its own time column in one transaction. Sessions and gaps are
        // kept while their end_ts is at or after cutoff, even if they started long before it, and
        // open Bluetooth sessions are never removed. daily_summary, automation_rule and meta are
        // not touched.
        val db = writableDatabase
        val c = cutoff.toString()
        db.beginTransaction()
        try {
            db.delete("usage_event", "ts<?", arrayOf(c))
            db.delete("app_session", "end_ts<?", arrayOf(c))
            db.delete("battery_snapshot", "ts<?", arrayOf(c))
            db.delete("bt_event", "ts<?", arrayOf(c))
            db.delete("bt_session", "end_ts IS NOT NULL AND end_ts<?", arrayOf(c))
            db.delete("automation_exec", "ts<?", arrayOf(c))
            db.delete("data_gap", "end_ts<?", arrayOf(c))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /** Clears all recorded data and the collection meta keys; automation rules are kept. */
    fun clearRecords() {
        // The table wipe and the meta-key delete commit together, so a failure leaves both the
        // records and the collection markers as they were.
        val db = writableDatabase
        db.beginTransaction()
        try {
            for (t in RECORD_TABLES) db.delete(t, null, null)
            // Only these four collection keys are removed; any other meta entries stay.
            db.delete(
                "meta",
                "k IN (?,?,?,?)",
                arrayOf(
                    "lastUsageImportTimestamp",
                    "lastCollectTimestamp",
                    "lastObservedWallClock",
                    "lastObservedElapsedRealtime",
                ),
            )
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * The rule delete runs as its own statement after the clearRecords transaction has committed,
     * so the two are not atomic with each other.
     */
    fun clearAll() {
        clearRecords()
        writableDatabase.delete("automation_rule", null, null)
    }

    /**
     * LinkedHashMap keeps the order of COUNT_TABLES in the result. data_gap and daily_summary are
     * not counted.
     */
    fun rowCounts(): Map<String, Int> {
        val out = LinkedHashMap<String, Int>()
        for (t in COUNT_TABLES) {
            readableDatabase.rawQuery("SELECT COUNT(*) FROM $t", null).use { c ->
                out[t] = if (c.moveToFirst()) c.getInt(0) else 0
            }
        }
        return out
    }

    companion object {
        private const val NAME = "pulse.db"
        private const val VERSION = 1

        /**
         * These are the tables clearRecords empties; automation_rule is not in the list, which is
         * why rules survive clearRecords.
         */
        private val RECORD_TABLES = listOf(
            "usage_event", "app_session", "battery_snapshot", "bt_event", "bt_session",
            "automation_exec", "data_gap", "daily_summary",
        )
        private val COUNT_TABLES = listOf(
            "usage_event", "app_session", "battery_snapshot", "bt_event", "bt_session",
            "automation_rule", "automation_exec",
        )

        @Volatile
        private var instance: PulseDb? = null

        /**
         * The constructor passes context.applicationContext to the helper, so calling this with an
         * Activity does not keep that Activity alive in the singleton.
         */
        fun get(context: Context): PulseDb = instance ?: synchronized(this) {
            instance ?: PulseDb(context).also { instance = it }
        }
    }
}
