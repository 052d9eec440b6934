/*
 * Keeps a local SQLite log of error texts, capped near 100 rows, and returns them as a ConvertData
 * batch. Each insert first trims the table so the 99 newest rows remain, then adds the new row
 * with a millisecond timestamp. Each read takes up to 100 rows, oldest first, parses each as JSON
 * into ErrorList, and attaches a local IPv4 address and a zoned timestamp. Callers delete rows by
 * passing their ids back as a comma-separated string. Every database step locks on the same
 * interned string literal, so trim, insert, read and delete never overlap, and each step opens and
 * closes its own handle.
 */
package app.repository

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.callback.IntCallback
import app.logger.Logger
import com.google.gson.Gson
import com.skt.tid.common.data.ConvertData
import com.skt.tid.common.data.ErrorList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.Inet4Address
import java.net.NetworkInterface
import java.text.SimpleDateFormat
import java.util.Date

class DatabaseManager(
    context: Context
) {

    // --------------------
    // 内部DB定義
    // --------------------
    inner class DbHelper(
        context: Context
    ) : SQLiteOpenHelper(context, dbName, null, dbVersion) {
        /**
         * Runs when the database file is first created. createTableSql is declared after dbHelper,
         * but it is read here only when the database is opened, so it is already set.
         */
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(createTableSql)
            Logger.log(1, "_SSOCommon_", "Create Table completed")
        }

        override fun onUpgrade(
            db: SQLiteDatabase,
            oldVersion: Int,
            newVersion: Int
        ) {
            // Any version change discards all stored error rows before the table is rebuilt.
            db.execSQL(dropTableSql)
            onCreate(db) // テーブル再作成
        }
    }

    /**
     * Only deleteErrorLogsByList launches in this scope, so its callback runs on an IO worker
     * thread, not the caller's thread.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    private val dbName = "SSOErrorDB"
    private val dbVersion = 1 // DBバージョン変更時はonUpgradeメソッドが呼び出されテーブルdrop createが実施される。
    /**
     * Must stay below dbName and dbVersion, because the helper's superclass constructor reads both
     * during construction.
     */
    private val dbHelper = DbHelper(context)
    private val createTableSql =
        "CREATE TABLE IF NOT EXISTS error_table (_id INTEGER PRIMARY KEY,error_text TEXT, create_date VARCHAR(30))"
    private val dropTableSql = "DROP TABLE IF EXISTS error_table"

    /**
     * Offset into the newest-first order used by trimErrorLogs: the row at position 100 and every
     * older row are removed.
     */
    private val maxRows = 99
    /**
     * Row limit for the read query, passed as text because SQLiteDatabase.query takes the limit as
     * a string.
     */
    private val maxRowsText = "100"

    fun deleteErrorLogsByList(
        ids: String,
        callback: IntCallback
    ) {
        scope.launch {
            val result = withContext(Dispatchers.IO) {
                // An empty id string skips the database and reports -1.
                if (ids.isNotEmpty()) {
                    deleteRowsByIds(ids)
                } else {
                    -1
                }
            }
            callback.onResult(result)
        }
    }

    suspend fun insertErrorLog(
        errorText: String
    ): Int = coroutineScope {
        // async inherits the caller's context, so the blocking insert runs on whatever dispatcher
        // the caller uses; the call suspends until the new row id or 0 is returned.
        async { insertErrorText(errorText) }.await()
    }

    suspend fun selectErrorLog(): ConvertData? = coroutineScope {
        // Follows the same pattern as insertErrorLog; the result is null when no row parses or
        // reading fails.
        async { readErrorLogs() }.await()
    }

    // --------------------
    // 個別のIDを基に削除するメソッド
    // --------------------
    private fun deleteRowsByIds(deleteIds: String): Int {
        // 数値として解釈できるIDのみSQLに埋め込む
        val safeIds = deleteIds.split(",").mapNotNull { it.trim().toLongOrNull() }.joinToString(",")
        // Example: "3, x,7" keeps 3 and 7, giving IN (3,7). If no part parses, nothing is deleted,
        // but 1 is still returned.
        synchronized("error_table") {
            try {
                val writableDatabase = dbHelper.writableDatabase
                if (safeIds.isNotEmpty()) {
                    val cursor = writableDatabase.rawQuery("DELETE FROM error_table WHERE _id IN (" + safeIds + ")", null)
                    // Stepping the cursor is what executes the DELETE; the loop body has no work
                    // to do.
                    while (cursor.moveToNext()) {
                        // 空の処理と同じ
                    }
                    cursor.close()
                }
                writableDatabase.close()
            } catch (e: Exception) {
                Logger.log(3, "_SSOCommon_", e.message)
                return -1
            }
        }
        // The result is 1 unless an exception was thrown, in which case it is -1.
        return 1
    }

    // --------------------
    // データ挿入(insert)処理メソッド
    // --------------------
    private fun insertErrorText(errorText: String): Int {

        // エラーログテーブル件数が100件以上の場合最新の99件以外をdelete
        trimErrorLogs()

        val size = errorText.length
        var result = 0

        // An empty text is not stored and yields 0, though the trim above has already run.
        if (size > 0) {
            try {
                synchronized("error_table"){
                    // Get Create date
                    val currentDateTimeString =
                        SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(
                            Date()
                        )

                    val writableDatabase = dbHelper.writableDatabase

                    // insert Log data
                    val values = ContentValues().apply {
                        put("error_text", errorText)
                        put("create_date", currentDateTimeString)
                    }

                    var insertedRow: Long? = null
                    if (writableDatabase != null) {
                        insertedRow = writableDatabase.insert("error_table", null, values)
                    }
                    Logger.log(1, "_SSOCommon_", "insertedRow:$insertedRow")
                    // SQLiteDatabase.insert returns the new _id, or -1 when the insert fails; an
                    // exception leaves result at 0.
                    result = insertedRow?.toInt() ?: 0
                    writableDatabase?.close()
                }
            } catch (e: Exception) {
                Logger.log(3, "_SSOCommon_", e.message)
            }
        }
        return result
    }

    /**
     * 処理を行った際にテーブル件数が100件ある場合最新の99件を残してそれ以外の行をdelete
     */
    private fun trimErrorLogs() {
        synchronized("error_table") {
            try {
                // The CREATE is re-run in case the table is missing. In the DELETE, with _id 1 to
                // 100 present, LIMIT 99, 1 picks the 100th newest row, _id 1, so only that row is
                // removed and 99 remain before the next insert. With fewer than 100 rows the
                // subquery is empty and nothing is deleted.
                dbHelper.writableDatabase.let { sqliteDb ->
                    //テーブルが存在しない場合、テーブル作成を実施
                    sqliteDb.execSQL(createTableSql)
                    // 最新の99件取得するように削除
                    val cursor = sqliteDb.rawQuery(
                        "DELETE FROM error_table WHERE _id <= (SELECT _id FROM (select * from error_table order by _id DESC limit $maxRows, 1) A)",
                        null
                    )
                    // Stepping the cursor runs the DELETE statement.
                    while (cursor.moveToNext()) {
                        // 空の処理と同じ
                    }
                    cursor.close()
                    sqliteDb.close()
                }
            } catch (e: Exception) {
                Logger.log(3, "_SSOCommon_", e.message)
            }
        }
    }

    /**
     * エラーログ読み込み処理。
     * エラーログテーブル取得レコードが0の場合nullを返却
     * @return [ConvertData]
     */
    private fun readErrorLogs(): ConvertData? {
        var errData: ConvertData? = null

        val errorIdList = ArrayList<Int>()
        val errorArrayList = ArrayList<ErrorList>()
        var createDate: String
        try {

            synchronized("error_table"){
                val readableDatabase = dbHelper.readableDatabase

                // Ascending _id returns the oldest rows first, at most maxRowsText of them; a null
                // database ends the read with null.
                val readCursor = readableDatabase?.query(
                    "error_table",
                    arrayOf("_id", "error_text"),
                    null,
                    null,
                    null,
                    null,
                    "_id",
                    maxRowsText
                ) ?: return null

                while (readCursor.moveToNext()) {
                    val idColumnIndex = readCursor.getColumnIndexOrThrow("_id")
                    val id = readCursor.getInt(idColumnIndex)
                    val textColumnIndex = readCursor.getColumnIndexOrThrow("error_text")
                    val errorText =
                        readCursor.getString(textColumnIndex)// テーブルからerror_textデータ取得
                    var wkErrorData: ErrorList? = null
                    try {
                        wkErrorData =
                            Gson().fromJson(errorText, ErrorList::class.java)// Json->obj convert
                    } catch (e: Exception) {
                        Logger.log(3, "CommonUtils", e.message)
                    }

                    // The id is kept even when the JSON fails to parse, so errorIdList can be
                    // longer than errorArrayList, and a later delete by these ids also removes
                    // rows that did not parse.
                    errorIdList.add(id)

                    if (wkErrorData != null) {
                        errorArrayList.add(wkErrorData)
                    }
                }

                // The batch is built only if at least one row parsed; otherwise errData stays
                // null.
                if (errorIdList.size > 0 && errorArrayList.size > 0) {
                    val ipAddress = run {
                        try {
                            // Takes the first non-loopback IPv4 address in interface enumeration
                            // order. If none is found or enumeration throws, the fixed text below
                            // is used.
                            val en = NetworkInterface.getNetworkInterfaces()
                            while (en.hasMoreElements()) {
                                val i = en.nextElement()
                                val en2 = i.getInetAddresses()
                                while (en2.hasMoreElements()) {
                                    val ip = en2.nextElement()
                                    if (!ip.isLoopbackAddress) {
                                        if (ip is Inet4Address) {
                                            return@run ip.hostAddress
                                        }
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            // 取得失敗時は既定値を返す
                        }
                        return@run "No IP Address"
                    }

                    // This timestamp carries the local zone offset, unlike the create_date column,
                    // which is written without one.
                    val simpleDateFormat =
                        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ") // Date format with timezone
                    createDate = simpleDateFormat.format(Date()) // Get a local date and time
                    errData = ConvertData(
                        errorIdList,
                        errorArrayList,
                        ipAddress,
                        createDate
                    )
                }
                readCursor.close()
                readableDatabase.close()
            }
        } catch (e: Exception) {
            // Any failure, including a missing column from getColumnIndexOrThrow, leaves the
            // result null.
            Logger.log(3, "_SSOCommon_", e.message)
        }
        return errData
    }
}
