/*
 * Keeps keybox data in one SQLite database reached through a CookieDbHelper. It covers a cookie
 * table at table index 1, a key table at index 33, a table at index 32 that updateSyncTokenSerial
 * rewrites, a literal sync_tokens table keyed by eKey serial, and generic Id/Data blob tables
 * chosen by index. Most public methods open a handle with getDatabase, wrap writes and many reads
 * in a transaction, and close in a finally block through closeDatabase, which ends the transaction
 * first when asked. Failures are traced and turned into -1 through handleException, or into a
 * null, false or default return, rather than thrown. Generic record operations first build an
 * ordered id list with getAllRecordIds and then delete or update rows by their Id column.
 */
package app.diag.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.diag.model.BaseRecord;
import app.diag.model.ComplexFrame;
import app.diag.model.EventSink;
import app.diag.model.ExtendedFrame;
import app.util.Record;
import app.diag.model.ServerConfig;
import app.diag.model.ShortFrame;
import app.sync.soap.ClientInfoRequest;
import app.sync.soap.VersionRequest;
import app.util.AppLog;
import app.util.ByteUtils;
import app.util.StringUtils;

import com.brivono.fs.ekey.ui.KeyInfo;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;

/**
 * A keybox store backed by one SQLite database, "eKeyDb" at schema version 4. Most methods open a
 * fresh handle, use it, and close it in a finally block. The exception is the bulk cookie load
 * between beginAddingCookies() and finishAddingCookies(), which keeps transactionDatabase open
 * across calls.
 */
public class SqliteRecordStore extends KeyboxStore {
    /**
     * Set by beginAddingCookies and cleared by finishAddingCookies, so it is non-null only while a
     * bulk cookie load is in progress. deleteBulkCookies and addCookieData write through it and do
     * not open a handle of their own.
     */
    private SQLiteDatabase transactionDatabase;
    /**
     * Created once in the constructor. Every handle this class uses comes from it, through
     * openDatabase in getDatabase or through getReadableDatabase and getWritableDatabase in the
     * sync token methods.
     */
    private CookieDbHelper dbHelper;

    /**
     * The helper receives the table names from the base class together with the database name and
     * version. Nothing is opened here; the first handle is only requested by a later method call.
     */
    public SqliteRecordStore(EventSink eventSink, Context ctx) {
        super(eventSink);
        String[] tables = getTableNames();
        this.dbHelper = new CookieDbHelper(ctx, "eKeyDb", 4, tables, false);
    }

    /**
     * Accepts null and swallows close errors, so finally blocks can call it even when the query
     * threw before the cursor was assigned.
     */
    public static final void closeCursor(Cursor cursor) {
        try {
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception ex) {
            traceError("closeCursor", ex);
        }
    }

    /**
     * Pass commitPending as true only for handles that called beginTransaction. endTransaction
     * then commits if setTransactionSuccessful ran on that handle and rolls back otherwise.
     * Callers that never began a transaction pass false.
     */
    protected static final void closeDatabase(SQLiteDatabase database, boolean commitPending) {
        try {
            if (database != null) {
                if (commitPending) {
                    try {
                        // Errors here are ignored so that close() below still runs, even if ending
                        // the transaction fails.
                        database.endTransaction();
                    } catch (Exception ignore) {
                    }
                }
                database.close();
            }
        } catch (Exception ex) {
            traceError("closeDatabase", ex);
        }
    }

    /**
     * Runs raw SQL with bound arguments on the helper's writable database and does not close that
     * handle. A failure is only logged through AppLog, so callers such as trimSyncTokens and
     * deleteSyncTokens get no signal that the statement did not run.
     */
    private void execSql(String str, Object[] bindArgs) {
        try {
            // Hands the SQL text to noteSyncStep before execution, so an override sees each
            // statement even when it then fails.
            noteSyncStep(str);
            CookieDbHelper dbHelper = this.dbHelper;
            dbHelper.getWritableDatabase().execSQL(str, bindArgs);
        } catch (Exception ex) {
            AppLog.logError(SqliteRecordStore.class, "execSql", ex);
        }
    }

    /**
     * Returns a handle from the helper's openDatabase. Callers own that handle and release it with
     * closeDatabase, or in the two bulk-delete methods with close().
     */
    private SQLiteDatabase getDatabase(int tableIndex) {
        return this.dbHelper.openDatabase();
    }

    /**
     * Paired with traceEnd in each operation's finally block and with traceError in its catch
     * block, using the same operation label and table name.
     */
    protected static final void traceStart(String operation, String tableName) {

    }

    protected static final void traceError(String operation, Throwable throwable) {

    }

    protected static final void traceEnd(String operation, String tableName) {

    }

    /**
     * Walks every token row for the serial, newest first, reading the token, id and timestamp
     * columns. A query failure is logged instead of thrown, so the delete and insert methods that
     * wrap their work with these calls still go ahead.
     */
    private void logSyncTokens(String tag, String eKeySerial) {
        Cursor cursor = null;
        try {
            CookieDbHelper helper = this.dbHelper;
            SQLiteDatabase db = helper.getReadableDatabase();
            // The rows are ordered by timestamp descending, the same order getSyncTokens and
            // queryLongCell use. This keeps "first row" meaning "newest token" everywhere.
            cursor = db.query(
                "sync_tokens", new String[]{"id", "timestamp", "token"},
                "ekey_serial_number = ?", new String[]{eKeySerial},
                 null, null, "timestamp DESC");

            while (cursor.moveToNext()) {
                cursor.getBlob(cursor.getColumnIndex("token"));
                cursor.getLong(cursor.getColumnIndex("id"));
                cursor.getLong(cursor.getColumnIndex("timestamp"));
            }
        } catch (Exception ex) {
            AppLog.logError(getClass(), "logSyncTokens", ex);
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Returns -1 when the serial has no tokens or the lookup fails. deleteOldSyncTokens then
     * deletes rows whose id differs from -1.
     */
    private long getLatestTokenId(String eKeySerial) {
        return this.queryLongCell(eKeySerial, -1L);
    }

    /**
     * Ordering by timestamp descending with a limit of 1 selects the newest row's id. For example,
     * rows (id 7, timestamp 100) and (id 9, timestamp 200) give 9. An empty result or an exception
     * leaves defaultValue in place.
     */
    private long queryLongCell(String eKeySerial, long defaultValue) {
        long result = defaultValue;
        Cursor cursor = null;
        try {
            SQLiteDatabase dbReadable = this.dbHelper.getReadableDatabase();
            cursor = dbReadable.query(
                "sync_tokens",
                new String[]{"id"},
                "ekey_serial_number = ?",
                new String[]{eKeySerial},
                null,
                null,
                "timestamp DESC",
                "1");

            if (cursor.moveToFirst()) {
                result = cursor.getLong(0);
            }
        } catch (Exception ex) {
            AppLog.logError(getClass(), "querySingleLongCell", ex);
        } finally {
            closeCursor(cursor);
        }
        return result;
    }

    /**
     * Keeps the count newest tokens for the serial and deletes the rest. The subquery picks the
     * ids to keep, and the outer clause limits the delete to the same serial. For example, with
     * count 5 and seven tokens, the two oldest are removed. Locale.US keeps the formatted limit in
     * plain digits.
     */
    private void trimSyncTokens(int count, String eKeySerial) {
        String sql = String.format(Locale.US,
            "DELETE FROM %s WHERE %s NOT IN (SELECT %s FROM %s WHERE %s = ? ORDER BY %s DESC LIMIT %d) AND %s = ?;",
            "sync_tokens",
            "id",
            "id",
            "sync_tokens",
            "ekey_serial_number",
            "timestamp",
            count,
            "ekey_serial_number");

        // The serial is bound twice because the statement has two placeholders. The first ? is in
        // the subquery and the second is in the outer WHERE clause.
        this.execSql(sql, new Object[]{eKeySerial, eKeySerial});
    }

    @Override
    public Vector getAllCookies() {
        // The selection 1=1 matches every row, so this returns all cookies that getCookiesWithSql
        // can map, ordered by Number. It returns null if the query fails.
        return this.getCookiesWithSql("1=1", null);
    }

    @Override
    protected int handleException(Exception ex) {
        // Every exception maps to -1. Callers that store this result therefore report -1 for any
        // database failure, which keeps it apart from their own -7, -8 and -9 codes.
        return -1;
    }

    /**
     * Drops and recreates the cookies table inside the transaction started by beginAddingCookies().
     * It relies on beginAddingCookies() having set transactionDatabase, and until
     * finishAddingCookies() the wipe can still be rolled back together with the inserts that
     * follow.
     */
    @Override
    protected void deleteBulkCookies() {
        try {
            // Index 1 is the table that clearTable rebuilds with createCookiesTable, so dropping
            // and recreating it here gives the same empty schema that addCookieData inserts into.
            String tokenName = KeyboxStore.getTableName(1);
            CookieDbHelper dbHelper = this.dbHelper;
            dbHelper.dropTable(this.transactionDatabase, tokenName);
            dbHelper = this.dbHelper;
            // The table has to exist again before the inserts that follow in the same transaction,
            // or addCookieData would have no table to write to.
            dbHelper.createCookiesTable(this.transactionDatabase);
        } catch (Exception ex) {
            traceError("deleteBulkCookies", ex);
        }
    }

    /**
     * Marks the bulk transaction successful and closes its handle, which commits the recreated
     * table and every added cookie. Without a prior beginAddingCookies() this does nothing.
     */
    @Override
    public synchronized void finishAddingCookies() {
        SQLiteDatabase dbHandle = this.transactionDatabase;
        if (dbHandle != null) {
            AppLog.log("finishAddingCookies, committing transaction");
            dbHandle.setTransactionSuccessful();
            closeDatabase(this.transactionDatabase, true);
            // Clearing the field lets the next beginAddingCookies open a new transaction.
            // Otherwise it would see a non-null field and reuse the handle that was just closed.
            this.transactionDatabase = null;
        }
    }

    /**
     * Writes into the open bulk transaction. Nothing becomes durable until finishAddingCookies().
     */
    @Override
    protected synchronized int addCookieData(byte[] data) {
        // The helper writes through the shared bulk handle. This method returns 0 without looking
        // at the outcome of the insert.
        CookieDbHelper.insertCookie(this.transactionDatabase, data);
        return 0;
    }

    /**
     * Upserts one cookie row. The key, type, system code and serial number all come from the
     * header of recordData, read by the BaseRecord helpers. Number is the match key. It returns 0,
     * -9 when update reports -1, -8 when insert fails, or -1 on an exception.
     */
    @Override
    public synchronized int writeCookieRecord(int recordNumber, byte[] recordData) {
        int dbResult = 0;
        String tableName = KeyboxStore.getTableName(1);
        traceStart("updateCookieByNumber", tableName);
        SQLiteDatabase dbWritable = null;
        Cursor dbCursor = null;
        try {
            dbWritable = getDatabase(1);
            // The existence check and the following update or insert run in one transaction.
            // Another writer therefore cannot add the same Number in between, and a failure rolls
            // back both steps.
            dbWritable.beginTransaction();

            int cookieCount = BaseRecord.readNumber(recordData);
            int cookieType = BaseRecord.readType(recordData);
            long cookieSystemCode = BaseRecord.readSystemCode(recordData);
            long cookieSerialNumber = BaseRecord.readSerialNumber(recordData);

            ContentValues cv = new ContentValues();
            cv.put("Number", cookieCount);
            cv.put("Type", cookieType);
            cv.put("SystemCode", cookieSystemCode);
            cv.put("SerialNumber", cookieSerialNumber);
            cv.put("Data", recordData);

            String[] whereArgs = new String[]{String.valueOf(cookieCount)};
            dbCursor = dbWritable.query(tableName,
                    new String[]{"Type", "SystemCode", "SerialNumber", "Data"},
                    "Number = ?", whereArgs, null, null, "Number", "1");

            // This choice makes the method an upsert on Number. If Number 12 already has a row,
            // that row's columns and blob are replaced; otherwise a new row with Number 12 is
            // inserted.
            if (dbCursor.moveToNext()) {
                int updateResult = dbWritable.update(tableName, cv,
                        "Number = ?", whereArgs);
                if (updateResult == -1) {
                    dbResult = -9;
                }
            } else {
                long insertId = dbWritable.insert(tableName, "Data", cv);
                if (insertId == -1L) {
                    dbResult = -8;
                }
            }
            // This is reached only when no exception occurred, so closeDatabase in the finally
            // block commits. After an exception the same call rolls back.
            dbWritable.setTransactionSuccessful();
        } catch (Exception ex) {
            dbResult = this.handleException(ex);
            traceError("updateCookieByNumber", ex);
        } finally {
            traceEnd("updateCookieByNumber", tableName);
            closeCursor(dbCursor);
            closeDatabase(dbWritable, true);
        }

        return dbResult;
    }

    @Override
    public synchronized int readCookie(int recordNumber, byte[] buffer, int bufferOffset) {
        String where = "Number = ?";
        String[] whereArgs = new String[]{String.valueOf(recordNumber)};
        return this.getSingleCookie(where, whereArgs, buffer, bufferOffset);
    }

    @Override
    public synchronized int deleteKey(String eKeySerial) {
        SQLiteDatabase dbWritable = null;
        String tableName = KeyboxStore.getTableName(33);
        traceStart("deleteKey", tableName);
        int dbResult = 0;
        try {
            dbWritable = getDatabase(33);
            dbWritable.beginTransaction();

            int rowsDeleted = dbWritable.delete(tableName,
                    "ekey_serial_number = ?", new String[]{String.valueOf(eKeySerial)});

            if (rowsDeleted == 0) {
                dbResult = -9;
            }

            dbWritable.setTransactionSuccessful();
        } catch (Exception ex) {
            dbResult = this.handleException(ex);
            traceError("deleteKey", ex);
        } finally {
            traceEnd("deleteKey", tableName);
            closeDatabase(dbWritable, true);
        }
        return dbResult;
    }

    @Override
    protected synchronized void clearTable(int tableIndex) {
        SQLiteDatabase dbWritable = null;
        String tableName = KeyboxStore.getTableName(tableIndex);
        traceStart("safeDeleteRecordStore", tableName);

        try {
            String dataTableName = KeyboxStore.getTableName(tableIndex);
            dbWritable = getDatabase(tableIndex);
            CookieDbHelper dbHelper = this.dbHelper;
            dbHelper.dropTable(dbWritable, dataTableName);
            if (tableIndex != 1) {
                CookieDbHelper helper = this.dbHelper;
                helper.createDataTable(dbWritable, dataTableName);
            }
            else {
                CookieDbHelper dbHelper1 = this.dbHelper;
                dbHelper1.createCookiesTable(dbWritable);
            }
        } catch (Exception ex) {
            traceError("safeDeleteRecordStore", ex);
        } finally {
            traceEnd("safeDeleteRecordStore", tableName);
            closeDatabase(dbWritable, false);
        }
    }

    @Override
    protected synchronized int getRecordCount(int tableIndex) {
        Cursor dbCursor = null;
        int count = 0;
        SQLiteDatabase dbReadable = null;
        String tableName = KeyboxStore.getTableName(tableIndex);
        traceStart("getRecordCount", tableName);
        try {
            dbReadable = this.getDatabase(tableIndex);
            dbCursor = dbReadable.query(KeyboxStore.getTableName(tableIndex),
                    new String[]{"COUNT(*)"}, null, null, null, null, null);
            count = dbCursor.moveToNext() ? dbCursor.getInt(0) : 0;
        } catch (Exception ex) {
            traceError("getRecordCount", ex);
        } finally {
            closeCursor(dbCursor);
            traceEnd("getRecordCount", tableName);
            closeDatabase(dbReadable, false);
        }
        return count;
    }

    /**
     * The selection is raw SQL whose ? marks are filled from selectionArgs, and rows come back
     * ordered by Number. Any exception makes the method return null rather than the frames read so
     * far.
     */
    public synchronized Vector getCookiesWithSql(String selection, String[] selectionArgs) {
        Vector vecResult = new Vector();
        String tableName = KeyboxStore.getTableName(1);
        traceStart("getCookiesWithSql", tableName);
        Cursor dbCursor = null;
        SQLiteDatabase dbWritable = null;
        try {
            dbWritable = this.getDatabase(1);
            dbCursor = dbWritable.query(tableName,
                    new String[]{"Number", "Type", "SystemCode", "SerialNumber", "Data"},
                    selection, selectionArgs, null, null, "Number");

            // Maps each row to a frame class by its Type. Types 51 and 5 take their systemCode from
            // SystemCode, types 52 and 6 their serialNumber from SerialNumber, and 5 and 6 also
            // decode the Data blob. Rows of
            // any other type, such as 48 or 49, are skipped. The getInt indexes follow the
            // projection order Number, Type, SystemCode, SerialNumber, Data.
            while (true) {
                if (dbCursor.moveToNext()) {
                    Integer cursorType = dbCursor.getInt(1);
                    BaseRecord record;
                    if (cursorType == 51) {
                        record = new ExtendedFrame();
                        record.code = dbCursor.getInt(0);
                        record.version = cursorType;
                        ExtendedFrame extFrame = (ExtendedFrame) record;
                        int cursorIdx = dbCursor.getInt(2);
                        extFrame.systemCode = cursorIdx;
                    } else {
                        if (cursorType == 52) {
                            record = new ComplexFrame();
                            record.code = dbCursor.getInt(0);
                            record.version = cursorType;
                            ComplexFrame conFrame = (ComplexFrame) record;
                            int cursorIdx = dbCursor.getInt(3);
                            conFrame.serialNumber = cursorIdx;
                        } else {
                            ShortFrame scFrame;
                            if (cursorType == 5) {
                                record = new ShortFrame();
                                record.code = dbCursor.getInt(0);
                                record.version = cursorType;
                                scFrame = (ShortFrame) record;
                                int cursorIdx = dbCursor.getInt(2);
                                scFrame.systemCode = cursorIdx;
                                // cursorIdx is reused as column index 4, which is Data in this
                                // projection. decode then parses the stored blob from its start.
                                cursorIdx = 4;
                                scFrame.decode(dbCursor.getBlob(cursorIdx), 0);
                            } else {
                                if (cursorType != 6) {
                                    continue;
                                }

                                record = new ShortFrame();
                                record.code = dbCursor.getInt(0);
                                record.version = cursorType;
                                scFrame = (ShortFrame) record;
                                int cursorIdx =  dbCursor.getInt(3);
                                scFrame.serialNumber = cursorIdx ;
                                cursorIdx = 4;
                                scFrame.decode(dbCursor.getBlob(cursorIdx), 0);
                            }
                        }
                    }
                    vecResult.add(record);
                    continue;
                }
                // The loop ends only here, once the cursor is exhausted. The finally block still
                // closes the cursor and the handle after this return.
                return vecResult;
            }
        } catch (Exception ex) {
            traceError("getCookiesWithSql", ex);
            return null;
        } finally {
            closeCursor(dbCursor);
            traceEnd("getCookiesWithSql", tableName);
            closeDatabase(dbWritable, false);
        }
    }

    @Override
    public synchronized int deleteAuthorizationCookies() {
        SQLiteDatabase dbWritable = null;
        int result = 0;
        String tableName = KeyboxStore.getTableName(1);

        try {
            traceStart("deleteAuthorizationCookies", tableName);
            dbWritable = this.getDatabase(1);
            dbWritable.beginTransaction();
            int rowsDeleted =
                    dbWritable.delete(tableName, "Type = ? OR Type = ? OR Type = ? OR Type = ?",
                            new String[]{"49", "51", "48", "52"});
            if (rowsDeleted == 0) {
                result = -7;
            }

            dbWritable.setTransactionSuccessful();
        } catch (Exception ex) {
            result = this.handleException(ex);
            traceError("deleteAuthorizationCookies", ex);
        } finally {
            traceEnd("deleteAuthorizationCookies", tableName);
            closeCursor(null);
            closeDatabase(dbWritable, true);
        }

        return result;
    }

    @Override
    public synchronized String getDeviceUdid(String eKeySerial) {
        String tableName = KeyboxStore.getTableName(33);
        traceStart("getDeviceUDID", tableName);
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            database = this.getDatabase(33);
            database.beginTransaction();
            cursor = database.query(
                tableName,
                new String[]{"udid"},
                "ekey_serial_number = ?",
                new String[]{eKeySerial},
                null,
                null,
                null);

            if (cursor.moveToNext()) {
                return cursor.getString(cursor.getColumnIndex("udid"));
            }
            database.setTransactionSuccessful();
        } catch (Exception ex) {
            traceError("getDeviceUDID", ex);
        } finally {
            traceEnd("getDeviceUDID", tableName);
            closeCursor(cursor);
            closeDatabase(database, true);
        }
        return null;
    }

    @Override
    public synchronized int getDnsUrl(String eKeySerial, StringBuffer buffer) {
        int result = 0;
        String tableName = KeyboxStore.getTableName(33);
        traceStart("getDnsUrl", tableName);
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            database = this.getDatabase(33);
            database.beginTransaction();
            cursor = database.query(
                tableName,
                new String[]{"dns_url"},
                "ekey_serial_number = ?",
                new String[]{eKeySerial},
                null,
                null,
                null);

            if (cursor.moveToNext()) {
                buffer.append(cursor.getString(cursor.getColumnIndex("dns_url")));
            } else {
                result = -7;
            }
            database.setTransactionSuccessful();
        } catch (Exception ex) {
            result = this.handleException(ex);
            traceError("getDnsUrl", ex);
        } finally {
            traceEnd("getDnsUrl", tableName);
            closeCursor(cursor);
            closeDatabase(database, true);
        }
        return result;
    }

    @Override
    public synchronized boolean hasKpinTokenLocation(String eKeySerial) {
        boolean result = false;
        String tableName = KeyboxStore.getTableName(33);
        traceStart("hasKeyKpinTokenLocation", tableName);
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            database = this.getDatabase(33);
            database.beginTransaction();
            cursor = database.query(
                tableName,
                new String[]{"kpin_token_identifier"},
                "ekey_serial_number = ?",
                new String[]{eKeySerial},
                null,
                null,
                null);

            if (cursor.moveToNext() && cursor.getInt(cursor.getColumnIndex("kpin_token_identifier")) > 0) {
                result = true;
            }
            database.setTransactionSuccessful();
        } catch (Exception ex) {
            this.handleException(ex);
            traceError("hasKeyKpinTokenLocation", ex);
        } finally {
            traceEnd("hasKeyKpinTokenLocation", tableName);
            closeCursor(cursor);
            closeDatabase(database, true);
        }
        return result;
    }

    @Override
    public synchronized boolean hasMultipleKeys() {
        String tableName = KeyboxStore.getTableName(33);
        traceStart("hasMultipleKeys", tableName);
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            database = this.getDatabase(33);
            database.beginTransaction();
            cursor = database.query(tableName, new String[]{"ekey_serial_number"},
                    null, null, null, null, null);

            if (cursor.getCount() > 1) {
                return true;
            }
            database.setTransactionSuccessful();
        } catch (Exception ex) {
            traceError("hasMultipleKeys", ex);
        } finally {
            traceEnd("hasMultipleKeys", tableName);
            closeCursor(cursor);
            closeDatabase(database, true);
        }
        return false;
    }

    @Override
    public synchronized int getKpinLocation(String serial) {
        int result = -7;
        String tableName = KeyboxStore.getTableName(33);
        traceStart("getKpinCodeLocation", tableName);
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            database = this.getDatabase(33);
            database.beginTransaction();
            cursor = database.query(
                tableName,
                new String[]{"kpin_token_identifier"},
                "ekey_serial_number = ?",
                new String[]{serial},
                 null,
                 null,
                 null);

            if (cursor.moveToNext()) {
                int value = cursor.getInt(cursor.getColumnIndex("kpin_token_identifier"));
                result = value;
            }
            database.setTransactionSuccessful();
        } catch (Exception ex) {
            this.handleException(ex);
            traceError("getKpinCodeLocation", ex);
        } finally {
            traceEnd("getKpinCodeLocation", tableName);
            closeCursor(cursor);
            closeDatabase(database, true);
        }
        return result;
    }

    @Override
    public synchronized boolean hasCookie(int type) {
        String tableName = KeyboxStore.getTableName(1);
        Cursor dbCursor = null;
        SQLiteDatabase dbWritable = null;

        boolean result;
        try {
            traceStart("hasCookie", tableName);
            dbWritable = this.getDatabase(1);
            String[] whereArgs = new String[]{String.valueOf(type)};
            dbCursor =
                    dbWritable.query(tableName, new String[]{"COUNT(*)"}, "Type = ?", whereArgs,
                            null, null, null);
            int count = 0;
            if (dbCursor.moveToNext()) {
                count = dbCursor.getInt(0);
            }

            if (count <= 0) {
                result = false;
                return result;
            }

            result = true;
        } catch (Exception ex) {
            traceError("hasCookie", ex);
            return false;
        } finally {
            closeCursor(dbCursor);
            traceEnd("hasCookie", tableName);
            closeDatabase(dbWritable, false);
        }

        return result;
    }

    @Override
    public String[] getOneTimeAccessSystemCodes() {
        String[] values = null;
        StringBuffer selection = new StringBuffer();
        selection.append(" Type IN (?,?)");
        Vector args = new Vector();
        args.add(String.valueOf(49));
        args.add(String.valueOf(51));
        values = new String[args.size()];

        int i;
        for (i = 0; i < args.size(); ++i) {
            values[i] = (String) args.elementAt(i);
        }

        Vector cookies = this.getCookiesWithSql(selection.toString(), values);
        values = new String[cookies.size()];

        // A frame whose system code is 0 leaves its slot null. The returned array has one slot per
        // frame, not one per non-null value.
        for (i = 0; i < cookies.size(); ++i) {
            // The stored long is narrowed to int before hex formatting. A nonzero code becomes its
            // StringUtils.intToHex text in the slot at the same index.
            int systemCode = (int) ((ExtendedFrame) cookies.elementAt(i)).systemCode;
            if (systemCode != 0) {
                String hex = StringUtils.intToHex(systemCode);
                values[i] = hex;
            }
        }
        return values;
    }

    @Override
    public synchronized int updateSyncTokenSerial(String serial) {
        int result = 0;
        String tableName = KeyboxStore.getTableName(32);
        traceStart("updateSyncTableSerial", tableName);
        SQLiteDatabase database = null;
        try {
            database = this.getDatabase(32);
            database.beginTransaction();

            ContentValues cv = new ContentValues();
            cv.put("ekey_serial_number", serial);
            int rowsUpdated = database.update(tableName, cv, null, null);

            if (rowsUpdated == 0) {
                result = -9;
            }

            database.setTransactionSuccessful();
        } catch (Exception ex) {
            result = this.handleException(ex);
            traceError("updateSyncTableSerial", ex);
        } finally {
            traceEnd("updateSyncTableSerial", tableName);
            closeDatabase(database, true);
        }
        return result;
    }

    @Override
    public synchronized int readBlock(int type, byte[] buffer, int offset) {
        int result = 0;
        String[] whereArgs = new String[]{String.valueOf(type)};
        result = this.getSingleCookie("Type = ?", whereArgs, buffer, offset);
        return result;
    }

    @Override
    public synchronized byte[] getCookieTable(Vector records) {
        byte[] result = null;

        for (int i = 0; i < records.size(); ++i) {
            byte[] record = (byte[]) records.elementAt(i);
            byte recordType = record[2];
            if (recordType == 48 || recordType == 49 || recordType == 51) {
                result = new byte[18];
                ByteUtils.copyBytes(record, 15, result, 0, 18);
                break;
            }
        }

        return result;
    }

    @Override
    public synchronized Vector getDatabaseTableNames() {
        Vector vecResultArray = null;
        Cursor dbCursor = null;
        SQLiteDatabase dbReadable = null;
        String traceString = "";
        try {
            traceStart("getAllRecordStoreNames", traceString);
            CookieDbHelper dbHelper = this.dbHelper;
            dbReadable = dbHelper.getReadableDatabase();
            Vector vecAllTableNames = new Vector();
            dbCursor = dbReadable.query("sqlite_master",
                    new String[]{"name"}, "type = ?",
                    new String[]{"table"}, 
                    null, null, null);

            while (dbCursor.moveToNext()) {
                String tableName = dbCursor.getString(0);
                // compareToIgnoreCase returning 0 means the name equals android_metadata ignoring
                // case, so only that exact name is excluded.
                if (tableName != null && tableName.length() > 0 && 
                    "android_metadata".compareToIgnoreCase(tableName) != 0) {
                    vecAllTableNames.addElement(tableName);
                }
            }
            return vecAllTableNames;
        } catch (Exception ex) {
            traceError("getAllRecordStoreNames", ex);
        } finally {
            traceEnd("getAllRecordStoreNames", traceString);
            closeCursor(dbCursor);
            closeDatabase(dbReadable, false);
        }
        return vecResultArray;
    }

    @Override
    protected boolean hasRecords(int tableIndex, ByteValidator byteValidator, ByteComparer byteComparer) {
        Vector records = this.getRecords(tableIndex, byteValidator, byteComparer, new RawBlock(-1));
        return records != null && records.size() > 0;
    }

    @Override
    public synchronized int readKpin(String eKeySerial, byte[] buffer, int offset) {
        int result = 0;
        String tableName = KeyboxStore.getTableName(33);
        traceStart("getKpin", tableName);
        SQLiteDatabase database = null;
        Cursor cursor = null;

        try {
            database = this.getDatabase(33);
            database.beginTransaction();
            String[] columns = new String[]{"kpin"};
            String[] whereArgs = new String[]{eKeySerial};
            cursor =
                    database.query(tableName, columns, "ekey_serial_number = ?", whereArgs,
                            null, null, null);
            if (cursor.moveToNext()) {
                int columnIndex = cursor.getColumnIndex("kpin");
                byte[] kpin = cursor.getBlob(columnIndex);
                System.arraycopy(kpin, 0, buffer, offset, kpin.length);
            } else {
                result = -7;
            }

            database.setTransactionSuccessful();
        } catch (Exception ex) {
            result = this.handleException(ex);
            traceError("getKpin", ex);
        } finally {
            traceEnd("getKpin", tableName);
            closeCursor(cursor);
            closeDatabase(database, true);
        }
        return result;
    }

    @Override
    public synchronized void deleteAllKeys() {
        String tableName = KeyboxStore.getTableName(33);
        SQLiteDatabase database = this.getDatabase(33);
        database.delete(tableName, null, null);
        database.close();
    }

    @Override
    public synchronized void deleteAllSyncTokens() {
        String tableName = KeyboxStore.getTableName(32);
        SQLiteDatabase database = this.getDatabase(32);
        database.delete(tableName, null, null);
        database.close();
    }

    @Override
    public synchronized boolean isNicknameTaken(String nickname, String eKeySerial) {
        boolean result = false;
        if (nickname != null && nickname.length() == 0) {
            return false;
        }

        String tableName = KeyboxStore.getTableName(33);
        traceStart("hasKeyKpinTokenLocation", tableName);
        SQLiteDatabase database = null;
        Cursor cursor = null;

        try {
            database = this.getDatabase(33);
            database.beginTransaction();
            String[] columns = new String[]{"ekey_serial_number"};
            String[] whereArgs = new String[]{nickname};
            cursor =
                    database.query(tableName, columns, "nickname = ?", whereArgs, null,
                            null, null);
            if (eKeySerial == null) {
                if (cursor.moveToNext() && cursor.getCount() > 0) {
                    result = true;
                }
            } else if (cursor.moveToNext()) {
                int columnIndex = cursor.getColumnIndex("ekey_serial_number");
                result = !cursor.getString(columnIndex).equals(eKeySerial);
            }

            database.setTransactionSuccessful();
        } catch (Exception ex) {
            this.handleException(ex);
            traceError("hasKeyKpinTokenLocation", ex);
        } finally {
            traceEnd("hasKeyKpinTokenLocation", tableName);
            closeCursor(cursor);
            closeDatabase(database, true);
        }

        return result;
    }

    /**
     * execSql calls this with each SQL string just before running it. The body does nothing here,
     * so it affects nothing unless a subclass overrides it.
     */
    public void noteSyncStep(String token) {
    }

    @Override
    public synchronized ArrayList<KeyInfo> getKeys(String filterString) {
        ArrayList<KeyInfo> listKeys = new ArrayList<>();
        String tableName = KeyboxStore.getTableName(33);
        traceStart("getAllKeys", tableName);
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            database = this.getDatabase(33);
            database.beginTransaction();
            if (filterString == null) {
                cursor = database.query(
                        tableName,
                        new String[]{
                            "ekey_serial_number",
                            "organization_name",
                            "nickname",
                            "index_order",
                            "is_active"
                        },
                        null,
                        null,
                        null,
                        null,
                        "index_order asc");
            } else {
                // The filter text is bound as a parameter, so quotes in it cannot change the SQL.
                // Any % or _ it contains still act as LIKE wildcards.
                cursor = database.query(
                    tableName,
                    new String[]{"ekey_serial_number", "organization_name", "nickname", "is_active"},
                    "organization_name like ? or nickname like ?",
                    new String[]{
                        "%" + filterString + "%",
                        "%" + filterString + "%"
                    },
                    null,
                    null,
                    "index_order asc");
            }

            while (cursor.moveToNext()) {
                KeyInfo keyInfo = new KeyInfo(
                    cursor.getString(cursor.getColumnIndex("ekey_serial_number")),
                    cursor.getString(cursor.getColumnIndex("organization_name")),
                    cursor.getString(cursor.getColumnIndex("nickname")),
                    cursor.getInt(cursor.getColumnIndex("is_active")));
                listKeys.add(keyInfo);
            }
            database.setTransactionSuccessful();

        } catch (Exception ex) {
            traceError("getAllKeys", ex);
        } finally {
            traceEnd("getAllKeys", tableName);
            closeCursor(cursor);
            closeDatabase(database, true);
        }

        return listKeys;
    }

    @Override
    public synchronized int updateKeyNickname(String eKeySerial, String nickname) {
        int result = 0;
        String tableName = KeyboxStore.getTableName(33);
        traceStart("updateKeyNickname", tableName);
        SQLiteDatabase database = null;

        try {
            database = this.getDatabase(33);
            database.beginTransaction();
            ContentValues cv = new ContentValues();
            cv.put("nickname", nickname);
            int rowsUpdated = database.update(tableName, cv, "ekey_serial_number = ?",
                    new String[]{String.valueOf(eKeySerial)});
            if (rowsUpdated == 0) {
                result = -9;
            }

            database.setTransactionSuccessful();
        } catch (Exception ex) {
            result = this.handleException(ex);
            traceError("updateKeyNickname", ex);
        } finally {
            traceEnd("updateKeyNickname", tableName);
            closeDatabase(database, true);
        }

        return result;
    }

    @Override
    public void setCounter(int first, int second) {
    }

    @Override
    public void reset() {
    }

    @Override
    public synchronized void deleteOldSyncTokens(String eKeySerial) {
        logSyncTokens("deleteOldSyncTokens, BEFORE", eKeySerial);
        long latestTokenId = this.getLatestTokenId(eKeySerial);
        String sqlFormat = "DELETE FROM %s WHERE %s != %d AND %s = ?;";
        Locale locale = Locale.US;
        Object[] args = new Object[] { "sync_tokens", "id", latestTokenId, "ekey_serial_number" };
        // The id is formatted with %d under Locale.US into the SQL text, while the serial stays a
        // bound parameter supplied to execSql.
        String sql = String.format(locale, sqlFormat, args);
        execSql(sql, new Object[] { eKeySerial });
        logSyncTokens("deleteOldSyncTokens, AFTER", eKeySerial);
    }

    @Override
    public synchronized void deleteSyncTokens(String eKeySerial) {
        logSyncTokens("deleteSyncTokens, BEFORE", eKeySerial);
        String sqlFormat = "DELETE FROM %s WHERE %s = ?;";
        Locale locale = Locale.US;
        Object[] args = new Object[] { "sync_tokens", "ekey_serial_number" };
        String sql = String.format(locale, sqlFormat, args);
        execSql(sql, new Object[] { eKeySerial });
        logSyncTokens("deleteSyncTokens, AFTER", eKeySerial); 
    }

    @Override
    public void prepare() {
        AppLog.flush();
        ServerConfig config = new ServerConfig();
        KeyboxStore keyboxStore = this;
        keyboxStore.readConfigRecord(config);
        this.dbHelper.deleteDatabase();
        ServerConfig serverConfig = getApplicationProfile();
        serverConfig.serverHost = config.serverHost;
        keyboxStore.writeConfig(serverConfig);
    }

    @Override
    protected synchronized int writeRaw(int recordType, byte[] dataBuffer, int dataOffset, int length) {
        int result = 0;
        SQLiteDatabase dbHandle = null;
        String tableName = KeyboxStore.getTableName(recordType);
        traceStart("internalAddRecord", tableName);

        try {
            dbHandle = this.getDatabase(recordType);
            ContentValues cv = new ContentValues();
            byte[] dataBufferCopy = new byte[length];
            System.arraycopy(dataBuffer, dataOffset, dataBufferCopy, 0, length);
            cv.put("Data", dataBufferCopy);
            String tableNameCopy = KeyboxStore.getTableName(recordType);
            long insertResult = dbHandle.insert(tableNameCopy, "Data", cv);
            if (insertResult == -1L) {
                result = -8;
            }
        } catch (Exception ex) {
            result = this.handleException(ex);
            traceError("internalAddRecord", ex);
        } finally {
            String tableNameDup = tableName;
            traceEnd("internalAddRecord", tableNameDup);
            closeDatabase(dbHandle, false);
        }

        return result;
    }

    @Override
    public synchronized KeyInfo getActiveKey() {
        KeyInfo keyInfo = null;
        String tableName = KeyboxStore.getTableName(33);
        traceStart("getActiveKeyName", tableName);
        SQLiteDatabase dbWritable = null;
        Cursor dbCursor = null;
        try {
            dbWritable = this.getDatabase(33);
            dbWritable.beginTransaction();
            String serialColumn = "ekey_serial_number";
            String orgNameCol = "organization_name";
            String nicknameCol = "nickname";
            String[] selectColumns = new String[]{serialColumn, orgNameCol, nicknameCol};
            dbCursor = dbWritable.query(tableName, selectColumns, 
                    "is_active = ?", new String[]{"1"}, null, null, null);

            if (dbCursor.moveToNext()) {
                int serialColIdx = dbCursor.getColumnIndex(serialColumn);
                String serialValue = dbCursor.getString(serialColIdx);
                int orgColIdx = dbCursor.getColumnIndex(orgNameCol);
                String orgValue = dbCursor.getString(orgColIdx);
                int nicknameColIdx = dbCursor.getColumnIndex(nicknameCol);
                String nicknameValue = dbCursor.getString(nicknameColIdx);
                // The last argument is 1 because the query selected only active rows.
                keyInfo = new KeyInfo(serialValue, orgValue, nicknameValue, 1);
            }

            dbWritable.setTransactionSuccessful();
        } catch (Exception ex) {
            traceError("getActiveKeyName", ex);
        } finally {
            traceEnd("getActiveKeyName", tableName);
            closeCursor(dbCursor);
            closeDatabase(dbWritable, true);
        }

        return keyInfo;
    }

    @Override
    protected synchronized int deleteRecords(int tableIndex, ByteValidator validator, ByteComparer comparer) {
        IntHolder status = new IntHolder(0);
        Vector recordIds = this.getAllRecordIds(tableIndex, validator, comparer, status);
        return recordIds != null && recordIds.size() > 0 ? this.deleteMultipleRecords(tableIndex, recordIds) : 0;
    }

    @Override
    protected synchronized Vector queryRecords(int recordType, ByteValidator validator, ByteComparer comparator, Record recordTemplate, IntHolder errorHolder) {
        Vector dataList = new Vector();
        byte[] buffer = null;
        int errorCode = 0;
        SQLiteDatabase dbWritable = null;
        Cursor dbCursor = null;
        traceStart("internalGetAllRecords", KeyboxStore.getTableName(recordType));

        try {
            dbWritable = this.getDatabase(recordType);
            String tableName = KeyboxStore.getTableName(recordType);
            dbCursor = dbWritable.query(tableName, 
                    new String[]{"Data"}, null, null, null, null, null);

            while (dbCursor.moveToNext()) {
                byte[] blobData = dbCursor.getBlob(0);
                boolean isValid = validator == null || validator.validate(blobData);

                if (isValid) {
                    this.addSorted(dataList, blobData, comparator, 0);
                }
            }
        } catch (Exception ex) {
            errorCode = handleException(ex);
            traceError("internalGetAllRecords", ex);
            dataList = null;
        } finally {
            closeCursor(dbCursor);
            traceEnd("internalGetAllRecords", KeyboxStore.getTableName(recordType));
            closeDatabase(dbWritable, false);
        }

        if (errorHolder != null) {
            errorHolder.value = errorCode;
        }

        Vector resultVector = null;
        if (dataList != null) {
            resultVector = new Vector();
            int dataCount = dataList.size();
            int bufferSize = recordTemplate.size();
            // With a positive template size, each blob is padded in a scratch buffer of at least
            // that size. A 20-byte blob under a 32-byte template decodes as 20 bytes followed by
            // 12 zeros.
            if (bufferSize > 0) {
                buffer = new byte[bufferSize];
            }

            for (int i = 0; i < dataCount; i++) {
                byte[] dataItem = (byte[]) dataList.elementAt(i);

                if (buffer != null) {
                    // A blob longer than the current buffer replaces it with one that has 1024
                    // bytes to spare. For example, a 40-byte blob yields a 1064-byte buffer, which
                    // is kept for later items.
                    if (buffer.length < dataItem.length) {
                        buffer = new byte[dataItem.length + 1024];
                    }

                    // The buffer is reused across items, so zeroing it stops bytes of a longer
                    // earlier blob from trailing into a shorter later one.
                    ByteUtils.clearBytes(buffer, 0, buffer.length);
                    ByteUtils.copyBytes(dataItem, 0, buffer, 0, dataItem.length);
                    dataItem = buffer;
                }

                Record clonedRecord = recordTemplate.copy();
                clonedRecord.decode(dataItem, 0);
                resultVector.addElement(clonedRecord);
            }
        }

        return resultVector;
    }

    @Override
    protected int readFirstRaw(int recordType, ByteValidator validator, ByteComparer comparator, byte[] targetBuffer, int offset) {
        Vector records = this.getRecords(recordType, validator, comparator, new RawBlock(-1));

        if (records != null && records.size() > 0) {
            RawBlock rawBlock = (RawBlock) records.elementAt(0);
            byte[] rawData = rawBlock.data;
            System.arraycopy(rawData, 0, targetBuffer, offset, rawData.length);
            return rawData.length;
        } else {
            return -7;
        }
    }

    @Override
    protected synchronized int setFirstRecord(int tableIndex, ByteValidator validator, ByteComparer comparer, byte[] data, int dataOffset, int length, boolean addIfMissing) {
        byte[] dataCopy = null;
        SQLiteDatabase database = null;
        int result = 0;
        IntHolder status = new IntHolder(0);
        Vector recordIds = this.getAllRecordIds(tableIndex, validator, comparer, status);
        if (recordIds != null && recordIds.size() > 0) {
            traceStart("internalSetFirstRecord", KeyboxStore.getTableName(tableIndex));

            try {
                database = this.getDatabase(tableIndex);
                Long firstId = (Long) recordIds.elementAt(0);
                String idValue = String.valueOf(firstId);
                String[] whereArgs = new String[]{idValue};
                ContentValues cv = new ContentValues();
                dataCopy = new byte[length];
                System.arraycopy(data, dataOffset, dataCopy, 0, length);
                cv.put("Data", dataCopy);
                database.update(KeyboxStore.getTableName(tableIndex), cv, "Id = ?",
                        whereArgs);
            } catch (Exception ex) {
                result = this.handleException(ex);
                traceError("internalSetFirstRecord", ex);
            } finally {
                traceEnd("internalSetFirstRecord", KeyboxStore.getTableName(tableIndex));
                closeDatabase(database, false);
            }
        } else if (addIfMissing) {
            result = this.writeRaw(tableIndex, data, dataOffset, length);
        }
        return result;
    }

    @Override
    protected int trimRecords(int tableIndex, int maxCount, ByteComparer comparer) {
        int result = 0;
        IntHolder status = new IntHolder(0);
        Vector recordIds = this.getAllRecordIds(tableIndex, null, comparer, status);
        if (recordIds != null && recordIds.size() > maxCount) {
            Vector toDelete = new Vector();

            while (recordIds.size() > maxCount) {
                toDelete.addElement(recordIds.elementAt(0));
                recordIds.remove(0);
            }

            result = this.deleteMultipleRecords(tableIndex, toDelete);
        }

        return result;
    }

    @Override
    public synchronized Vector getAuthorizationCookies(long systemCode, long serialNumber) {
        Vector params = new Vector();
        StringBuffer selection = new StringBuffer();
        if (systemCode != 0L) {
            selection.append("SystemCode = ? AND Type IN (?,?)");
            params.add(String.valueOf(systemCode));
            params.add(String.valueOf(49));
            params.add(String.valueOf(51));
        }

        if (serialNumber != 0L) {
            if (selection.length() > 0) {
                selection.append(" OR ");
            }

            selection.append("SerialNumber = ? AND Type IN (?,?)");
            params.add(String.valueOf(serialNumber));
            params.add(String.valueOf(48));
            params.add(String.valueOf(52));
        }

        String[] selectionArgs = new String[params.size()];

        for (int i = 0; i < params.size(); ++i) {
            String param = (String) params.elementAt(i);
            selectionArgs[i] = param;
        }

        this.getCookiesWithSql(selection.toString(), selectionArgs);
        Vector rawCookies = this.getRawCookiesWithSql(selection.toString(), selectionArgs);
        return rawCookies;
    }

    /**
     * Starts the long-running bulk transaction used by deleteBulkCookies, addCookieData and
     * finishAddingCookies. A second call while it is open does nothing, so nested calls share one
     * transaction.
     */
    @Override
    public synchronized void beginAddingCookies() {
        if (this.transactionDatabase == null) {
            this.transactionDatabase = this.getDatabase(1);
            AppLog.log("beginAddingCookies, starting transaction");
            this.transactionDatabase.beginTransaction();
        }
    }

    /**
     * Fills two parallel vectors through insertSorted so that each Id stays at the index of its
     * blob, then returns only the Ids in comparer order. On failure both become null and status
     * receives the handleException code.
     */
    protected synchronized Vector getAllRecordIds(int tableIndex, ByteValidator validator, ByteComparer comparer, IntHolder status) {
        Vector records = new Vector();
        Vector recordIds = new Vector();
        traceStart("getAllRecordIds", KeyboxStore.getTableName(tableIndex));
        SQLiteDatabase database = null;
        Cursor cursor = null;
        int errorCode = 0;

        try {
            database = this.getDatabase(tableIndex);
            String tableName = KeyboxStore.getTableName(tableIndex);
            cursor = database.query(tableName, new String[]{"Id", "Data"}, null, null,
                    null, null, null);

            while (cursor.moveToNext()) {
                Long id = cursor.getLong(0);
                byte[] data = cursor.getBlob(1);
                boolean accepted = true;
                if (validator != null) {
                    accepted = validator.validate(data);
                }

                if (accepted) {
                    this.insertSorted(records, recordIds, data, id, comparer, 0);
                }
            }
        } catch (Exception ex) {
            errorCode = this.handleException(ex);
            traceError("getAllRecordIds", ex);
            records = null;
            recordIds = null;
        } finally {
            closeCursor(cursor);
            traceEnd("getAllRecordIds", KeyboxStore.getTableName(tableIndex));
            closeDatabase(database, false);
        }

        if (status != null) {
            status.value = errorCode;
        }
        return recordIds;
    }

    /**
     * Issues one DELETE per Id inside a single transaction. An exception skips
     * setTransactionSuccessful, so closeDatabase rolls back every delete already run. A null
     * vector returns 0 without opening the database.
     */
    protected synchronized int deleteMultipleRecords(int tableIndex, Vector recordIds) {
        int result = 0;
        if (recordIds != null) {
            int count = recordIds.size();
            SQLiteDatabase dbWritable = null;
            String tableName = KeyboxStore.getTableName(tableIndex);
            traceStart("deleteMultipleRecords", tableName);

            try {
                dbWritable = this.getDatabase(tableIndex);
                dbWritable.beginTransaction();
                String sqlPrefix = "DELETE FROM " + KeyboxStore.getTableName(tableIndex) + " WHERE Id = ";

                for (int i = 0; i < count; i++) {
                    Long idValue = (Long) recordIds.elementAt(i);
                    // The Long is appended as its decimal text, so the statement reads as WHERE Id
                    // = 42 for Id 42.
                    String sql = sqlPrefix + idValue;
                    dbWritable.execSQL(sql);
                }

                dbWritable.setTransactionSuccessful();
            } catch (Exception ex) {
                result = this.handleException(ex);
                traceError("deleteMultipleRecords", ex);
            } finally {
                traceEnd("deleteMultipleRecords", KeyboxStore.getTableName(tableIndex));
                closeDatabase(dbWritable, true);
            }
        }

        return result;
    }

    @Override
    public synchronized Vector getRemoteProgrammingCookies(long systemCode, long serialNumber) {
        Vector vecResult = new Vector();
        Vector paramList = new Vector();
        StringBuffer whereClauseBuilder = new StringBuffer();
        String tableName = KeyboxStore.getTableName(1);

        if (systemCode != 0L) {
            whereClauseBuilder.append("(SystemCode = ? AND Type = 5)");
            paramList.add(String.valueOf(systemCode));
        }
        if (serialNumber != 0L) {
            if (whereClauseBuilder.length() > 0) {
                whereClauseBuilder.append(" OR ");
            }
            whereClauseBuilder.append("(SerialNumber = ? AND Type= 6)");
            paramList.add(String.valueOf(serialNumber));
        }

        String[] queryParams = new String[paramList.size()];
        for (int i = 0; i < paramList.size(); i++) {
            String val = (String) paramList.elementAt(i);
            queryParams[i] = val;
        }

        traceStart("getCookiesWithSql", tableName);
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = this.getDatabase(1);
            String whereClause = whereClauseBuilder.toString();

            cursor = db.query(tableName,
                new String[] { "Data", "Number", "Type" },
                whereClause, queryParams,
                null, null, "Number");

            while (cursor.moveToNext()) {
                ShortFrame shortFrame = new ShortFrame();
                byte[] data = cursor.getBlob(0);
                shortFrame.decode(data, 0);
                vecResult.add(shortFrame);
            }

            return vecResult;
        } catch (Exception ex) {
            traceError("getCookiesWithSql", ex);
            return null;
        } finally {
            closeCursor(cursor);
            traceEnd("getCookiesWithSql", tableName);
            closeDatabase(db, false);
        }
    }

    @Override
    public synchronized Vector getSyncTokens(String eKeySerial) {
        logSyncTokens("getSyncTokens", eKeySerial);
        Vector tokens = new Vector();
        Cursor cursor = null;
        try {
            cursor = this.dbHelper.getReadableDatabase().query(
                "sync_tokens",
                new String[]{"token"},
                "ekey_serial_number = ?",
                new String[]{eKeySerial},
                null,
                null,
                "timestamp DESC");

            while (cursor.moveToNext()) {
                tokens.addElement(cursor.getBlob(0));
            }
        } catch (Exception ex) {
            AppLog.logError(getClass(), "getSyncTokens", ex);
        } finally {
            closeCursor(cursor);
        }
        return tokens;
    }

    @Override
    public synchronized int readKeyId(String serialNumber, byte[] buffer, int offset) {
        int errorCode = 0;
        String tableName = KeyboxStore.getTableName(33);
        traceStart("getCookieForSync", tableName);
        Cursor cursor = null;
        SQLiteDatabase database = null;
        try {
            database = this.getDatabase(33);
            database.beginTransaction();
            String[] columns = new String[]{"key_id"};
            String whereClause = "ekey_serial_number = ?";
            String[] whereArgs = new String[]{serialNumber};
            cursor = database.query(
                tableName, 
                columns, 
                whereClause, 
                whereArgs,
                null, 
                null, 
                null);

            if (cursor.moveToNext()) {
                int columnIndex = cursor.getColumnIndex("key_id");
                byte[] retrievedBlob = cursor.getBlob(columnIndex);
                System.arraycopy(retrievedBlob, 0, buffer, offset, retrievedBlob.length);
            } else {
                errorCode = -7;
            }
            database.setTransactionSuccessful();
        } catch (Exception ex) {
            errorCode = this.handleException(ex);
            traceError("getCookieForSync", ex);
        } finally {
            traceEnd("getCookieForSync", tableName);
            closeCursor(cursor);
            closeDatabase(database, true);
        }
        return errorCode;
    }

    @Override
    public synchronized int updateKeyOrder(ArrayList<KeyInfo> connectedKeyboxList) {
        int successCode = 0;
        String tableName = KeyboxStore.getTableName(33);
        traceStart("updateKeyIndexOrder", tableName);
        SQLiteDatabase database = null;

        try {
            database = this.getDatabase(33);
            database.beginTransaction();
            int totalItems = connectedKeyboxList.size();

            for (int itemIndex = 0; itemIndex < totalItems; itemIndex++) {
                ContentValues rowValues = new ContentValues();
                int currentIndex = itemIndex;
                Integer currentIndexObj = Integer.valueOf(currentIndex);
                rowValues.put("index_order", currentIndexObj);
                KeyInfo connectedKeyInfo = connectedKeyboxList.get(itemIndex);
                String updateWhereClause = "ekey_serial_number = ?";
                String serialValue = String.valueOf(connectedKeyInfo.getSerialNumber());
                String[] whereArgs = new String[]{serialValue};

                int updateCount = database.update(
                    tableName,
                    rowValues,
                    updateWhereClause,
                    whereArgs);

                if (updateCount == 0) {
                    successCode = -9;
                }
            }

            database.setTransactionSuccessful();
        } catch (Exception ex) {
            successCode = this.handleException(ex);
            traceError("updateKeyIndexOrder", ex);
        } finally {
            traceEnd("updateKeyIndexOrder", tableName);
            closeDatabase(database, true);
        }
        return successCode;
    }

    @Override
    public synchronized int addKey(String eKeySerialNumber, byte[] keyId, String nickname, String udid, String organizationNameTemp, byte[] pinToken, int kpinLocation, String dnsUrl) {
        String organizationName = organizationNameTemp;
        ContentValues cv = null;
        int dbResult = 0;
        String tableName = KeyboxStore.getTableName(33);
        traceStart("addKeys", tableName);
        SQLiteDatabase dbWritable = null;
        Cursor kpinCursorEmpty = null;
        Cursor dbCursor = null;
        try {
            dbWritable = this.getDatabase(33);
            dbWritable.beginTransaction();
            cv = new ContentValues();
            cv.put("ekey_serial_number", eKeySerialNumber);
            cv.put("key_id", keyId);

            if (organizationNameTemp != null && organizationNameTemp.length() > 0) {
                int likeResult = organizationNameTemp.lastIndexOf("^");
                if (likeResult != -1) {
                    organizationName = organizationNameTemp.substring(0, likeResult);
                }
            }
            
            cv.put("organization_name", organizationName);
            if (nickname.length() > 0) {
                cv.put("nickname", nickname);
            }
            cv.put("udid", udid);
            if (pinToken != null) {
                cv.put("kpin", pinToken);
            }
            if (kpinLocation != -1) {
                cv.put("kpin_token_identifier", kpinLocation);
            }
            cv.put("dns_url", dnsUrl);
            cv.put("is_active", 1);

            // Clears is_active on every row before the target row is written with 1. After a
            // successful call, exactly one key is active, which getActiveKey relies on.
            ContentValues resetCv = new ContentValues();
            resetCv.put("is_active", 0);
            // This reset runs in the same transaction as the write below, so if that write fails,
            // the rollback restores the previously active key.
            dbWritable.update(tableName, resetCv, "is_active = 1", null);

            String[] whereArgs = new String[]{String.valueOf(eKeySerialNumber)};

            dbCursor = dbWritable.query(
                tableName, 
                new String[]{"ekey_serial_number"}, 
                "ekey_serial_number = ?", 
                whereArgs,
                null, 
                null, 
                null
            );

            // Check if the record exists to call update or insert 
            if (dbCursor.moveToNext()) { // Update
                int updateResult = dbWritable.update(tableName, cv, "ekey_serial_number = ?", whereArgs);
                if (updateResult == 0) {
                    dbResult = -9;
                }
            }
            else {
                kpinCursorEmpty = dbWritable.query(
                    tableName,
                    new String[]{"ekey_serial_number"},
                    null, 
                    null, 
                    null, 
                    null,
                    null
                );
                // The row count is taken before the insert, so a new key gets the next zero-based
                // position. With three existing keys, it gets index_order 3 and lists last in
                // getKeys.
                cv.put("index_order", kpinCursorEmpty.getCount());
                long insertResult = dbWritable.insert(tableName, "Data", cv);
                if (insertResult == -1L) {
                    dbResult = -8;
                }
            }
            dbWritable.setTransactionSuccessful();
        } catch (Exception ex) {
            dbResult = this.handleException(ex);
            traceError("addKeys", ex);
        } finally {
            traceEnd("addKeys", tableName);
            closeCursor(dbCursor);
            closeCursor(kpinCursorEmpty);
            closeDatabase(dbWritable, true);
        }
        return dbResult;
    }

    @Override
    public synchronized void addSyncToken(byte[] data, String eKeySerial) {
        logSyncTokens("addSyncToken, BEFORE Trim", eKeySerial);
        trimSyncTokens(5, eKeySerial);

        try {
            logSyncTokens("addSyncToken, BEFORE Insert", eKeySerial);
            ContentValues contentVals = new ContentValues();
            contentVals.put("token", data);
            contentVals.put("timestamp", System.currentTimeMillis());
            contentVals.put("ekey_serial_number", eKeySerial);
            CookieDbHelper dbHelper = this.dbHelper;
            dbHelper.getWritableDatabase().insert(
                            "sync_tokens",
                            null,
                            contentVals);
        } catch (Exception ex) {
            AppLog.logError(SqliteRecordStore.class, "addSyncToken", ex);
        }

        logSyncTokens("addSyncToken, AFTER", eKeySerial);
    }

    @Override
    public VersionRequest createClientInfoRequest() {
        return new ClientInfoRequest(this);
    }

    @Override
    public Vector getAllRawRecords(int tableIndex) {
        String tableName = KeyboxStore.getTableName(tableIndex);
        traceStart("getAllRawRecords", tableName);
        SQLiteDatabase dbHandle = null;
        Cursor cursor = null;
        try {
            dbHandle = this.getDatabase(tableIndex);
            String dbTableName = KeyboxStore.getTableName(tableIndex);
            cursor = dbHandle.query(dbTableName, new String[]{"Data"}, null, null, null, null, null);

            Vector recordsVector = new Vector();
            while (cursor.moveToNext()) {
                byte[] dataBytes = cursor.getBlob(0);
                recordsVector.add(dataBytes);
            }
            return recordsVector;

        } catch (Exception ex) {
            this.handleException(ex);
            traceError("getAllRawRecords", ex);
            return null;
        } finally {
            closeCursor(cursor);
            traceEnd("getAllRawRecords", tableName);
            closeDatabase(dbHandle, false);
        }
    }

    /**
     * Scans from startIndex and inserts before the first element for which compare returns -1 or
     * 0. Any other result, including values below -1, moves on. Ties land before the equal
     * element. For [5, 9] and new 7, compare(7,5) is 1 and compare(7,9) is -1, so 7 goes to index
     * 1. A null comparer or no stop point appends.
     */
    protected int insertSorted(Vector elements, Vector elementIds, byte[] newElement, Object newId, ByteComparer comparer, int startIndex) {
        int resultIndex = 0;
        if (comparer != null) {
            int size = elements.size();
            int i = startIndex;
            while (i < size) {
                byte[] currentElement = (byte[]) elements.elementAt(i);
                int comparisonResult = comparer.compare(newElement, currentElement);
                if (comparisonResult != -1 && comparisonResult != 0) {
                    i++;
                    continue;
                }
                elements.insertElementAt(newElement, i);
                elementIds.insertElementAt(newId, i);
                resultIndex = i;
                return resultIndex;
            }
        }
        elements.addElement(newElement);
        elementIds.addElement(newId);
        resultIndex = elements.size();
        resultIndex--;
        return resultIndex;
    }

    @Override
    protected void logOperation(int totalRetries, int totalAttempts, int finalResult, long startTimestamp) {
        try {
            if (retryCount != 0) {
                if (retryCount == 2 && finalResult >= 0) {
                    return;
                } else {
                    if (totalRetries == 0) {
                        return;
                    } else {
                        DatabaseLogRecord logRecord = new DatabaseLogRecord();
                        logRecord.startTime = startTimestamp;
                        logRecord.endTime = System.currentTimeMillis();
                        logRecord.retries = totalRetries;
                        logRecord.attempts = totalAttempts;
                        logRecord.status = finalResult;
                        addRecord(14, logRecord);
                    }
                }
            } else {
                return;
            }
        } catch (Exception ex) {
            traceError("logDatabaseAction", ex);
        }
    }

    protected synchronized int getSingleCookie(String selection, String[] selectionArgs, byte[] dataBuffer, int dataOffset) {
        // The Number ordering with a limit of 1 means the lowest Number wins when several rows
        // match. The blob is copied into dataBuffer at dataOffset. Returns its length, -7 when
        // nothing matches, or -1 on failure.
        int dbStatus = -7;
        String tableName = KeyboxStore.getTableName(1);
        traceStart("getSingleCookie", tableName);
        SQLiteDatabase dbWritable = null;
        Cursor dbCursor = null;

        try {
            dbWritable = this.getDatabase(1);
            String[] columnsToRetrieve = new String[]{"Data"};
            dbCursor = dbWritable.query(
                tableName,
                columnsToRetrieve,
                selection,
                selectionArgs,
                null,
                null,
                "Number",
                "1"
            );

            if (dbCursor.moveToNext()) {
                byte[] blobData = dbCursor.getBlob(0);
                ByteUtils.copyBytes(blobData, 0, dataBuffer, dataOffset, blobData.length);
                dbStatus = blobData.length;
            }
        } catch (Exception ex) {
            dbStatus = this.handleException(ex);
            traceError("getSingleCookie", ex);
        } finally {
            closeCursor(dbCursor);
            traceEnd("getSingleCookie", tableName);
            closeDatabase(dbWritable, false);
        }
        return dbStatus;
    }

    /**
     * Uses the same selection rules and Number ordering as getCookiesWithSql but returns the
     * undecoded Data blobs, so rows of every Type are included. Returns null on failure.
     */
    protected synchronized Vector getRawCookiesWithSql(String selection, String[] selectionArgs) {
        Vector vecResult = new Vector();
        String tableName = KeyboxStore.getTableName(1);
        traceStart("getRawCookiesWithSql", tableName);
        Cursor dbCursor = null;
        SQLiteDatabase dbWritable = null;

        try {
            dbWritable = this.getDatabase(1);
            String[] columnsToFetch = new String[]{"Data"};
            dbCursor = dbWritable.query(
                tableName,
                columnsToFetch,
                selection,
                selectionArgs,
                null,
                null,
                "Number"
            );

            while (dbCursor.moveToNext()) {
                byte[] dataBytes = dbCursor.getBlob(0);
                vecResult.add(dataBytes);
            }
            return vecResult;
        } catch (Exception ex) {
            traceError("getRawCookiesWithSql", ex);
            return null;
        } finally {
            closeCursor(dbCursor);
            traceEnd("getRawCookiesWithSql", tableName);
            closeDatabase(dbWritable, false);
        }
    }
}
