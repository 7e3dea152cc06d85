/*
 * Keeps a SQLite log of beacon sightings in one table, one row per visit, keyed by event type,
 * uuid, corp, area and beacon number, with start and end times in epoch milliseconds. A sighting
 * is first inserted as a row. Later updates push its end_time forward and refresh rssi and
 * distance, and other calls move event_type between "ENTER" and "LEAVE". Queries read rows back by
 * status, by area and beacon, or by time window, and deleteData removes rows that ended before a
 * cutoff. Each method builds its own helper, runs one statement, closes the database and logs any
 * exception instead of throwing, so callers see failure only as no change or an empty list.
 */
package jp.ne.fenbefen.beaconscanner

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import jp.lorberex.healthreport.LogUtils

/**
 * All operations sit in the companion object, so callers use them as
 * BeaconResultSql.insertData(...) and so on, with no instance and no state kept between calls.
 */
class BeaconResultSql
{
    companion object
    {
        /*--- insert (ENTER) process status ---*/
        fun insertData (context: Context, event_type: String, uuid: String,
                        corp: Int, area: Int, beacon_num: Int,
                        rssi: Int, distance: Double)
        {
            // Starts a new visit row. start_time and end_time get the same value, so a fresh row
            // has a duration of 0 until updateTime or updateData move end_time forward. For
            // example, a row inserted at 1,000,000 ms needs end_time above 1,090,000 before the
            // 90-second filters in selectLeaveFixedAll and selectAllFixedAll5Min can pick it.
            try {
                // Each call makes its own helper. The first call that opens the database makes
                // SQLiteOpenHelper run onCreate, which creates the table.
                val scannerDbHelper = BeaconResultDbHelper(context, BeaconResultDbHelper.dbName, null, BeaconResultDbHelper.dbVersion)
                val scannerDb = scannerDbHelper.writableDatabase

                val enterTime = System.currentTimeMillis()

                val newRecord = ContentValues().apply {
                    put("event_type", event_type)
                    put("uuid", uuid)
                    put("corp", corp)
                    put("area", area)
                    put("beacon_num", beacon_num)
                    put("rssi", rssi)
                    put("distance", distance)
                    put("start_time", enterTime)
                    put("end_time", enterTime)
                }

                // No id is put, so SQLite assigns one through the integer primary key.
                // insertOrThrow raises on failure, and the catch below turns that into a log line.
                scannerDb.insertOrThrow(BeaconResultDbHelper.tableName, null, newRecord)

                scannerDb.close()
            }
            catch (e: Exception) {
                // The exception is logged and dropped, so the caller cannot tell that no row was
                // written.
                Log.e("insertData", e.toString())
            }
        }

        /*--- update (USUALLY) process status ---*/
        fun updateTime(context: Context, uuid: String,
                       corp: Int, area: Int, beacon_num: Int,
                       distance: Double, rssi: Int)
        {
            // Extends an open visit. Only rows whose event_type is "ENTER" and whose uuid, corp,
            // area and beacon_num all match are changed. If no row matches, the update changes
            // nothing and raises no error. If duplicates match, all of them are updated.
            try {
                val scannerDbHelper = BeaconResultDbHelper(context, BeaconResultDbHelper.dbName, null, BeaconResultDbHelper.dbVersion)
                val scannerDb = scannerDbHelper.writableDatabase

                val updateTime = System.currentTimeMillis()
                // Only end_time, rssi and distance change. start_time stays, so the visit's
                // duration, end_time minus start_time, grows with each call.
                val updateRecord = ContentValues().apply {
                    put("end_time", updateTime)
                    put("rssi", rssi)
                    put("distance", distance)
                }

                // update record.
                val whereArgs: Array<String> = arrayOf("ENTER", uuid, corp.toString(), area.toString(), beacon_num.toString())
                // The integer keys are bound as strings. Because these columns have integer
                // affinity, SQLite converts "3" to 3 before comparing, so the match still works.
                scannerDb.update(BeaconResultDbHelper.tableName, updateRecord, "event_type = ? and uuid = ? and corp = ? and area = ? and beacon_num = ?", whereArgs)

                scannerDb.close()
            }
            catch (e: Exception) {
                // Unlike most methods here, failures go to LogUtils.d rather than Log.e.
                LogUtils.d("updateTime", e.toString())
            }
        }

        /*--- update (USUALLY) process status ---*/
        fun updateData(context: Context, event_type: String, uuid: String,
                       corp: Int, area: Int, beacon_num: Int,
                       distance: Double, rssi: Int)
        {
            // Same match as updateTime, but this also overwrites event_type with the given value.
            // Passing "LEAVE" closes the visit, so the row no longer matches later ENTER-only
            // updates. Passing "ENTER" behaves like updateTime.
            try {
                val scannerDbHelper = BeaconResultDbHelper(context, BeaconResultDbHelper.dbName, null, BeaconResultDbHelper.dbVersion)
                val scannerDb = scannerDbHelper.writableDatabase

                val updateTime = System.currentTimeMillis()
                val updateRecord = ContentValues().apply {
                    put("event_type", event_type)
                    put("end_time", updateTime)
                    put("distance", distance)
                    put("rssi", rssi)
                }

                // update record.
                val whereArgs: Array<String> = arrayOf("ENTER", uuid, corp.toString(), area.toString(), beacon_num.toString())
                // The filter still requires "ENTER", so a row already marked "LEAVE" is left
                // alone. To reopen such a row, use updateForLeaveToEnter with its id.
                scannerDb.update(BeaconResultDbHelper.tableName, updateRecord, "event_type = ? and uuid = ? and corp = ? and area = ? and beacon_num = ?", whereArgs)

                scannerDb.close()
            }
            catch (e: Exception) {
                Log.e("SaveYouBeaconScanner", e.toString())
            }
        }


        /*--- update (LEFT) process status ---*/
        fun forceUpdateData(context: Context)
        {
            // Marks every "ENTER" row as "LEAVE" in one statement. end_time is not touched, so
            // each row keeps the duration it last had. Afterwards, selectAllOpenData and
            // selectEnterNewData return empty lists until new rows are inserted or reopened.
            try {
                val scannerDbHelper = BeaconResultDbHelper(context, BeaconResultDbHelper.dbName, null, BeaconResultDbHelper.dbVersion)
                val scannerDb = scannerDbHelper.writableDatabase

                val updateRecord = ContentValues().apply {
                    put("event_type", "LEAVE")
                }

                // update record.
                val whereArgs: Array<String> = arrayOf("ENTER")
                // No other column is in the filter, so all open visits are closed, whatever their
                // uuid, area or beacon.
                scannerDb.update(BeaconResultDbHelper.tableName, updateRecord, "event_type = ?", whereArgs)

                scannerDb.close()
            }
            catch (e: Exception) {
                Log.e("SaveYouBeaconScanner", e.toString())
            }
        }

        /*--- update (LEAVE > ENTER) process status, and end time to now ---*/
        fun updateForLeaveToEnter(context: Context, id: Int, distance: Double, rssi: Int): Unit
        {
            // Reopens one row, chosen by its primary key, for example an id returned by
            // selectBefore3MinLeaveArea. start_time is kept and end_time moves to now, so the
            // visit carries on as a single row. For example, start 0 and end 100,000, reopened at
            // 200,000, gives a duration of 200,000 ms.
            try {
                val scannerDbHelper = BeaconResultDbHelper(context, BeaconResultDbHelper.dbName, null, BeaconResultDbHelper.dbVersion)
                val scannerDb = scannerDbHelper.writableDatabase

                val timestampNow = System.currentTimeMillis()
                val updateRecord = ContentValues().apply {
                    put("event_type", "ENTER")
                    put("end_time", timestampNow)
                    put("distance", distance)
                    put("rssi", rssi)
                }

                // update record.
                val whereArgs: Array<String> = arrayOf(id.toString())
                // An id that does not exist matches no row, and nothing changes.
                scannerDb.update(BeaconResultDbHelper.tableName, updateRecord, "id = ?", whereArgs)

                scannerDb.close()
            }
            catch (e: Exception) {
                Log.e("SaveYouBeaconScanner", e.toString())
            }

            return
        }

        /*--- select beacon data per event type and area number ---*/
        fun selectAreaData(context: Context, event_type: String, area: Int): List<BeaconData>
        {
            // The list is returned even when the query throws. It is then empty, or holds only the
            // rows read before the failure.
            val beaconResultDataList = ArrayList<BeaconData>()

            try {
                val scannerDbHelper = BeaconResultDbHelper(context, BeaconResultDbHelper.dbName, null, BeaconResultDbHelper.dbVersion)
                // Reads rows of one status in one area, oldest start_time first. event_type is a
                // bound parameter, while area is written into the SQL as a quoted literal. The
                // integer-affinity column makes SQLite compare it as a number.
                val scannerDb = scannerDbHelper.readableDatabase

                // make select string
                val selectString = "select id, event_type, uuid, corp, area, beacon_num, rssi, distance, start_time, end_time from ${BeaconResultDbHelper.tableName} where event_type = ? and area = \"$area\" order by start_time"

                // select record.
                var cursor = scannerDb.rawQuery(selectString, arrayOf(event_type))

                // The row count is checked first, so an empty result skips moveToFirst and the
                // loop and leaves the list empty.
                if(cursor.count > 0) {
                    cursor.moveToFirst()

                    while (!cursor.isAfterLast) {
                        // The column positions follow the select list: 0 id, 1 event_type, 2 uuid,
                        // 3 corp, 4 area, 5 beacon_num, 6 rssi, 7 distance, 8 start_time, 9
                        // end_time. These must stay in the order BeaconData takes its arguments.
                        val data = BeaconData(
                            cursor.getInt(0),
                            cursor.getString(1), cursor.getString(2),
                            cursor.getInt(3), cursor.getInt(4), cursor.getInt(5),
                            cursor.getInt(6), cursor.getDouble(7),
                            cursor.getLong(8), cursor.getLong(9))
                        beaconResultDataList.add(data)
                        cursor.moveToNext()
                    }
                }
                // The cursor is closed before the database that produced it.
                cursor.close()

                scannerDb.close()
            }
            catch (e: Exception) {
                LogUtils.d("SaveYouBeaconScanner", e.toString())
            }

            return beaconResultDataList
        }

        /*--- select all open (ENTER) beacon data ---*/
        fun selectAllOpenData(context: Context) : List<BeaconData>
        {
            // Returns every open ("ENTER") row across all areas, oldest start_time first.
            // selectEnterNewData returns the same rows newest first.
            val beaconResultDataList = ArrayList<BeaconData>()

            try {
                val scannerDbHelper = BeaconResultDbHelper(context, BeaconResultDbHelper.dbName, null, BeaconResultDbHelper.dbVersion)
                val scannerDb = scannerDbHelper.readableDatabase

                // make select string
                val selectString = "select id, event_type, uuid, corp, area, beacon_num, rssi, distance, start_time, end_time from ${BeaconResultDbHelper.tableName} where event_type = \"ENTER\" order by start_time"

                // select record.
                var cursor = scannerDb.rawQuery(selectString, null)

                if(cursor.count > 0) {
                    cursor.moveToFirst()

                    while (!cursor.isAfterLast) {
                        val data = BeaconData(
                            cursor.getInt(0),
                            cursor.getString(1), cursor.getString(2),
                            cursor.getInt(3), cursor.getInt(4), cursor.getInt(5),
                            cursor.getInt(6), cursor.getDouble(7),
                            cursor.getLong(8), cursor.getLong(9))
                        beaconResultDataList.add(data)
                        cursor.moveToNext()
                    }
                }
                cursor.close()

                scannerDb.close()
            }
            catch (e: Exception) {
                LogUtils.d("SaveYouBeaconScanner", e.toString())
            }

            return beaconResultDataList
        }

        /*--- select ALL beacon data, newest first ---*/
        fun selectAllCurrentData(context: Context): List<BeaconData>
        {
            // Returns every row of either status, newest start_time first, with no time or area
            // filter.
            val beaconResultDataList = ArrayList<BeaconData>()

            try {
                val scannerDbHelper = BeaconResultDbHelper(context, BeaconResultDbHelper.dbName, null, BeaconResultDbHelper.dbVersion)
                val scannerDb = scannerDbHelper.readableDatabase

                // make select string
                val selectString = "select id, event_type, uuid, corp, area, beacon_num, rssi, distance, start_time, end_time from ${BeaconResultDbHelper.tableName} order by start_time DESC"

                // select record.
                var cursor = scannerDb.rawQuery(selectString, null)

                if(cursor.count > 0) {
                    cursor.moveToFirst()

                    while (!cursor.isAfterLast) {
                        val data = BeaconData(
                            cursor.getInt(0),
                            cursor.getString(1), cursor.getString(2),
                            cursor.getInt(3), cursor.getInt(4), cursor.getInt(5),
                            cursor.getInt(6), cursor.getDouble(7),
                            cursor.getLong(8), cursor.getLong(9))
                        beaconResultDataList.add(data)
                        cursor.moveToNext()
                    }
                }
                cursor.close()

                scannerDb.close()
            }
            catch (e: Exception) {
                Log.e("selectData", e.toString())
            }

            return beaconResultDataList
        }

        /*--- select ALL leave beacon data ---*/
        fun selectAllData(context: Context) : List<BeaconData>
        {
            // Returns only "LEAVE" rows, newest start_time first, in spite of the method name.
            val beaconResultDataList = ArrayList<BeaconData>()

            try {
                val scannerDbHelper = BeaconResultDbHelper(context, BeaconResultDbHelper.dbName, null, BeaconResultDbHelper.dbVersion)
                val scannerDb = scannerDbHelper.readableDatabase

                // make select string
                val selectString = "select id, event_type, uuid, corp, area, beacon_num, rssi, distance, start_time, end_time from ${BeaconResultDbHelper.tableName} where event_type = \"LEAVE\" order by start_time DESC"

                // select record.
                var cursor = scannerDb.rawQuery(selectString, null)

                if(cursor.count > 0) {
                    cursor.moveToFirst()

                    while (!cursor.isAfterLast) {
                        val data = BeaconData(
                            cursor.getInt(0),
                            cursor.getString(1), cursor.getString(2),
                            cursor.getInt(3), cursor.getInt(4), cursor.getInt(5),
                            cursor.getInt(6), cursor.getDouble(7),
                            cursor.getLong(8), cursor.getLong(9))
                        beaconResultDataList.add(data)
                        cursor.moveToNext()
                    }
                }
                cursor.close()

                scannerDb.close()
            }
            catch (e: Exception) {
                Log.e("selectData", e.toString())
            }

            return beaconResultDataList
        }

        /*--- select all open beacon data ---*/
        fun selectEnterNewData(context: Context) : List<BeaconData>
        {
            // Returns the same "ENTER" rows as selectAllOpenData, but sorted by start_time
            // descending.
            val beaconResultDataList = ArrayList<BeaconData>()

            try {
                val scannerDbHelper = BeaconResultDbHelper(context, BeaconResultDbHelper.dbName, null, BeaconResultDbHelper.dbVersion)
                val scannerDb = scannerDbHelper.readableDatabase

                // make select string
                val selectString = "select id, event_type, uuid, corp, area, beacon_num, rssi, distance, start_time, end_time from ${BeaconResultDbHelper.tableName} where event_type = \"ENTER\" order by start_time DESC"

                // select record.
                var cursor = scannerDb.rawQuery(selectString, null)

                if(cursor.count > 0) {
                    cursor.moveToFirst()

                    while (!cursor.isAfterLast) {
                        val data = BeaconData(
                            cursor.getInt(0),
                            cursor.getString(1), cursor.getString(2),
                            cursor.getInt(3), cursor.getInt(4), cursor.getInt(5),
                            cursor.getInt(6), cursor.getDouble(7),
                            cursor.getLong(8), cursor.getLong(9))
                        beaconResultDataList.add(data)
                        cursor.moveToNext()
                    }
                }
                cursor.close()

                scannerDb.close()
            }
            catch (e: Exception) {
                Log.e("selectData", e.toString())
            }

            return beaconResultDataList
        }

        /*--- select before 3min, leave status, data ---*/
        fun selectBefore3MinLeaveArea(context: Context, area: Int, beacon_num: Int): List<BeaconData>
        {
            // Finds "LEAVE" rows for one area and beacon that were active within the last three
            // minutes. The id of such a row can be passed to updateForLeaveToEnter to continue
            // that visit instead of inserting a new one.
            val beaconResultDataList = ArrayList<BeaconData>()

            try {
                val scannerDbHelper = BeaconResultDbHelper(context, BeaconResultDbHelper.dbName, null, BeaconResultDbHelper.dbVersion)
                val scannerDb = scannerDbHelper.writableDatabase

                val timestampNow = System.currentTimeMillis()
                // 1000 * 60 * 3 is 180,000 ms, computed as Int and widened when subtracted from
                // the Long. If now is 1,000,000, the cutoff is 820,000: a row with end_time
                // 900,000 is returned, one with 800,000 is not.
                val beforeThreeMinute = timestampNow - (1000 * 60 * 3)

                // make select string
                val selectString = "select id, event_type, uuid, corp, area, beacon_num, rssi, distance, start_time, end_time from ${BeaconResultDbHelper.tableName} where event_type = \"LEAVE\" and area = \"$area\" and beacon_num = \"$beacon_num\" and end_time > $beforeThreeMinute order by start_time DESC"

                // select record.
                var cursor = scannerDb.rawQuery(selectString, null)

                if(cursor.count > 0) {
                    cursor.moveToFirst()

                    while (!cursor.isAfterLast) {
                        val data = BeaconData(
                            cursor.getInt(0),
                            cursor.getString(1), cursor.getString(2),
                            cursor.getInt(3), cursor.getInt(4), cursor.getInt(5),
                            cursor.getInt(6), cursor.getDouble(7),
                            cursor.getLong(8), cursor.getLong(9))
                        beaconResultDataList.add(data)
                        cursor.moveToNext()
                    }
                }
                cursor.close()

                scannerDb.close()
            }
            catch (e: Exception) {
                Log.e("selectData", e.toString())
            }

            return beaconResultDataList
        }


        /*--- select before 3min, enter status, data ---*/
        fun selectBefore3MinEnterArea(context: Context, area: Int, beacon_num: Int): List<BeaconData>
        {
            // Same area, beacon and three-minute window as selectBefore3MinLeaveArea, but returns
            // only "ENTER" rows, newest start_time first.
            val beaconResultDataList = ArrayList<BeaconData>()

            try {
                val scannerDbHelper = BeaconResultDbHelper(context, BeaconResultDbHelper.dbName, null, BeaconResultDbHelper.dbVersion)
                val scannerDb = scannerDbHelper.writableDatabase

                val timestampNow = System.currentTimeMillis()
                // end_time must be strictly greater than now minus 180,000 ms, so a row last
                // touched exactly three minutes ago is excluded.
                val beforeThreeMinute = timestampNow - (1000 * 60 * 3)

                // make select string
                val selectString = "select id, event_type, uuid, corp, area, beacon_num, rssi, distance, start_time, end_time from ${BeaconResultDbHelper.tableName} where event_type = \"ENTER\" and area = \"$area\" and beacon_num = \"$beacon_num\" and end_time > $beforeThreeMinute order by start_time DESC"

                // select record.
                var cursor = scannerDb.rawQuery(selectString, null)

                if(cursor.count > 0) {
                    cursor.moveToFirst()

                    while (!cursor.isAfterLast) {
                        val data = BeaconData(
                            cursor.getInt(0),
                            cursor.getString(1), cursor.getString(2),
                            cursor.getInt(3), cursor.getInt(4), cursor.getInt(5),
                            cursor.getInt(6), cursor.getDouble(7),
                            cursor.getLong(8), cursor.getLong(9))
                        beaconResultDataList.add(data)
                        cursor.moveToNext()
                    }
                }
                cursor.close()

                scannerDb.close()
            }
            catch (e: Exception) {
                Log.e("selectData", e.toString())
            }

            return beaconResultDataList
        }

        /*--- select before 3min ALL, (ENTER or LEAVE) status, data ---*/
        fun selectBefore3MinArea(context: Context, area: Int, beacon_num: Int): List<BeaconData>
        {
            // Same three-minute filter on area and beacon_num, with no event_type condition, so
            // open and closed visits both come back, newest start first.
            val beaconResultDataList = ArrayList<BeaconData>()

            try {
                val scannerDbHelper = BeaconResultDbHelper(context, BeaconResultDbHelper.dbName, null, BeaconResultDbHelper.dbVersion)
                val scannerDb = scannerDbHelper.writableDatabase

                val timestampNow = System.currentTimeMillis()
                val beforeThreeMinute = timestampNow - (1000 * 60 * 3)

                // make select string
                val selectString = "select id, event_type, uuid, corp, area, beacon_num, rssi, distance, start_time, end_time from ${BeaconResultDbHelper.tableName} where area = \"$area\" and beacon_num = \"$beacon_num\" and end_time > $beforeThreeMinute order by start_time DESC"

                // select record.
                var cursor = scannerDb.rawQuery(selectString, null)

                if(cursor.count > 0) {
                    cursor.moveToFirst()

                    while (!cursor.isAfterLast) {
                        val data = BeaconData(
                            cursor.getInt(0),
                            cursor.getString(1), cursor.getString(2),
                            cursor.getInt(3), cursor.getInt(4), cursor.getInt(5),
                            cursor.getInt(6), cursor.getDouble(7),
                            cursor.getLong(8), cursor.getLong(9))
                        beaconResultDataList.add(data)
                        cursor.moveToNext()
                    }
                }
                cursor.close()

                scannerDb.close()
            }
            catch (e: Exception) {
                Log.e("selectData", e.toString())
            }

            return beaconResultDataList
        }

        // LEAVE records lasting over 90 seconds that ended more than 3 minutes ago
        /*--- select ALL leave data ---*/
        fun selectLeaveFixedAll(context: Context) : List<BeaconData>
        {
            // The end_time test points the other way from the three-minute lookups: these rows
            // have been idle for at least three minutes rather than active within them. For
            // example, with now at 1,000,000 and the limit at 820,000, a row from 600,000 to
            // 700,000 lasts 100,000 ms and qualifies. A row ending at 830,000 is too recent. A row
            // lasting exactly 90,000 ms fails the strict > test.
            val beaconResultDataList = ArrayList<BeaconData>()
            var cursor: Cursor

            try {
                val scannerDbHelper = BeaconResultDbHelper(context, BeaconResultDbHelper.dbName, null, BeaconResultDbHelper.dbVersion)
                val scannerDb = scannerDbHelper.writableDatabase

                // 1000 * 60 * 3 gives 180,000 ms, so rows must have ended before now minus three
                // minutes.
                val endTimeLimit = System.currentTimeMillis() - (1000 * 60 * 3)

                // make select string
                val selectString = "select id, event_type, uuid, corp, area, beacon_num, rssi, distance, start_time, end_time from ${BeaconResultDbHelper.tableName} where (end_time - start_time) > 90000 and event_type = \"LEAVE\" and end_time < $endTimeLimit order by start_time DESC"

                // select record.
                cursor = scannerDb.rawQuery(selectString, null)

                if(cursor.count > 0) {
                    cursor.moveToFirst()

                    while (!cursor.isAfterLast) {
                        val data = BeaconData(
                            cursor.getInt(0),
                            cursor.getString(1), cursor.getString(2),
                            cursor.getInt(3), cursor.getInt(4), cursor.getInt(5),
                            cursor.getInt(6), cursor.getDouble(7),
                            cursor.getLong(8), cursor.getLong(9))
                        beaconResultDataList.add(data)
                        cursor.moveToNext()
                    }
                }
                cursor.close()

                scannerDb.close()
            }
            catch (e: Exception) {
                // Passing the exception as the third argument logs its stack trace, not only its
                // message.
                Log.e("selectLeavelFixedlAll", "select LEAFE all data.", e)
            }

            return beaconResultDataList
        }

        // records of any status lasting over 90 seconds that ended more than 5 minutes ago
        /*--- select ALL open/close data ---*/
        fun selectAllFixedAll5Min(context: Context) : List<BeaconData>
        {
            // Like selectLeaveFixedAll, but with no status filter and a five-minute idle window.
            // An "ENTER" row whose end_time has not advanced for five minutes is returned
            // alongside closed ones.
            val beaconResultDataList = ArrayList<BeaconData>()
            var cursor: Cursor

            try {
                val scannerDbHelper = BeaconResultDbHelper(context, BeaconResultDbHelper.dbName, null, BeaconResultDbHelper.dbVersion)
                val scannerDb = scannerDbHelper.writableDatabase

                // 1000 * 60 * 5 is 300,000 ms. With now at 1,000,000, only rows with end_time
                // below 700,000 and a duration over 90,000 ms qualify.
                val endTimeLimit = System.currentTimeMillis() - (1000 * 60 * 5)

                // make select string
                val selectString = "select id, event_type, uuid, corp, area, beacon_num, rssi, distance, start_time, end_time from ${BeaconResultDbHelper.tableName} where (end_time - start_time) > 90000 and end_time < $endTimeLimit order by start_time DESC"

                // select record.
                cursor = scannerDb.rawQuery(selectString, null)

                if(cursor.count > 0) {
                    cursor.moveToFirst()

                    while (!cursor.isAfterLast) {
                        val data = BeaconData(
                            cursor.getInt(0),
                            cursor.getString(1), cursor.getString(2),
                            cursor.getInt(3), cursor.getInt(4), cursor.getInt(5),
                            cursor.getInt(6), cursor.getDouble(7),
                            cursor.getLong(8), cursor.getLong(9))
                        beaconResultDataList.add(data)
                        cursor.moveToNext()
                    }
                }
                cursor.close()

                scannerDb.close()
            }
            catch (e: Exception) {
                // Uses the same log tag and message as selectLeaveFixedAll, so the stack trace is
                // the only way to tell the two apart in the log.
                Log.e("selectLeavelFixedlAll", "select LEAFE all data.", e)
            }

            return beaconResultDataList
        }


        /*--- delete beacon data  ---*/
        fun deleteData(context: Context, whereTimestamp: Long)
        {
            // Removes every row whose end_time is strictly earlier than whereTimestamp, whatever
            // its status. whereTimestamp is in the same epoch milliseconds as
            // System.currentTimeMillis. For example, passing now minus 86,400,000 drops visits
            // idle for more than a day, open ones included.
            try {
                val scannerDbHelper = BeaconResultDbHelper(
                    context,
                    BeaconResultDbHelper.dbName,
                    null,
                    BeaconResultDbHelper.dbVersion
                )
                val scannerDb = scannerDbHelper.writableDatabase

                val whereArgs: Array<String> = arrayOf(whereTimestamp.toString())
                // The timestamp is bound as a string and compared against the integer column with
                // numeric affinity. A row whose end_time equals whereTimestamp is kept.
                scannerDb.delete(BeaconResultDbHelper.tableName, "end_time < ?", whereArgs)

                scannerDb.close()
            } catch (e: Exception) {
                Log.e("deleteData", e.toString())
            }
        }
    }

    // A nested, not inner, class, so it holds no reference to BeaconResultSql. SQLiteOpenHelper
    // creates or opens the file only when writableDatabase or readableDatabase is first read.
    class BeaconResultDbHelper(context: Context, databaseName: String,
                               factory: SQLiteDatabase.CursorFactory?, version: Int) :
        SQLiteOpenHelper(context, databaseName, factory, version)
    {
        companion object {
            /**
             * Every helper in this file is built with these three values, so all methods share one
             * database file and table.
             */
            val dbName = "beaconScanResultDB"
            /**
             * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open.
             */
            val dbVersion = 1

            val tableName = "beaconScanTable"
        }

        /**
         * Runs only when the database file is first created. The id column is an integer primary
         * key, so SQLite fills it when an insert omits it. The times are stored as integer
         * milliseconds. The end_time default of 0 applies only to inserts that leave it out, and
         * insertData always sets it.
         */
        override fun onCreate(db: SQLiteDatabase?) {
            val createTable = "create table if not exists $tableName (" +
                    "id integer primary key, " +
                    "event_type text, " +
                    "uuid text, " +
                    "corp integer, " +
                    "area integer, " +
                    "beacon_num integer, " +
                    "rssi integer, " +
                    "distance double, " +
                    "start_time integer, " +
                    "end_time integer default 0" +
                    ")"

            // The parameter is declared nullable, so the safe call skips execSQL if it is ever
            // null.
            db?.execSQL(createTable)
        }

        /**
         * Empty: a raised dbVersion calls this and leaves the existing table and its rows as they
         * are, so a changed schema in onCreate would not reach databases that already exist.
         */
        override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {

        }
    }
}
