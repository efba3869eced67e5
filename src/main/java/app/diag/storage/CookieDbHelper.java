/*
 * Builds and migrates the SQLite schema that holds cookie records, Id/Data tables, sync tokens and
 * an ekey table. The database is either the helper's normal internal one or a file on external
 * storage. onCreate picks each table's schema from its index in tableNames, and onUpgrade walks
 * versions 1 to 4 in order, each step in its own transaction. In external mode the constructor
 * creates the file and its schema directly and openDatabase opens that path, so onUpgrade and
 * onDowngrade run only for the internal database. deleteDatabase empties tables rather than
 * dropping them.
 */
package app.diag.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import app.diag.model.BaseRecord;
import app.util.AppLog;
import app.util.ByteUtils;

import java.io.File;
import java.util.Locale;

final class CookieDbHelper extends SQLiteOpenHelper {
    /**
     * Used to build the external files path and to write the upgrade flag to preferences.
     */
    protected Context context;
    private String databaseName;
    /**
     * Stays empty unless external storage was mounted at construction; ensureExternalDatabase
     * fills it.
     */
    private String databasePath = "";
    /**
     * Indexes matter here: onCreate gives entries 1, 32 and 33 special schemas.
     */
    private final String[] tableNames;
    private boolean useExternalStorage;

    public CookieDbHelper(Context context, String name, int version, String[] tables, boolean external) {
        super(context, name, null, version);
        this.context = context;
        this.databaseName = name;
        this.tableNames = tables;
        this.useExternalStorage = external;
        // The check compares against the value of Environment.MEDIA_MOUNTED. When storage is not
        // mounted, nothing is created here.
        if (external && "mounted".equals(Environment.getExternalStorageState())) {
            ensureExternalDatabase();
        }
    }

    private void closeQuietly(Cursor cursor) {
        // Lets a finally block pass a cursor that may never have been opened, and hides close
        // errors so they cannot replace the original outcome.
        if (cursor == null) {
            return;
        }
        try {
            cursor.close();
        } catch (Exception ignored) {
        }
    }

    private void ensureExternalDatabase() {
        // The absolute path of the internal files directory is appended to the external storage
        // root, so the database sits in a matching folder tree there. mkdirs makes any missing
        // parents.
        File dir = new File(Environment.getExternalStorageDirectory().getPath() + context.getFilesDir());
        dir.mkdirs();
        StringBuilder sb = new StringBuilder();
        sb.append(dir);
        sb.append("/");
        sb.append(this.databaseName);
        this.databasePath = sb.toString();
        try {
            // OPEN_READWRITE fails if the file is missing. The catch then creates the
            // file and runs onCreate, so a new file gets its schema once.
            SQLiteDatabase db = SQLiteDatabase.openDatabase(this.databasePath, null, SQLiteDatabase.OPEN_READWRITE);
            db.close();
        } catch (SQLiteException e) {
            SQLiteDatabase db = SQLiteDatabase.openDatabase(this.databasePath, null, SQLiteDatabase.CREATE_IF_NECESSARY);
            onCreate(db);
            db.close();
        }
    }

    private void createEkeyTable(SQLiteDatabase db, String tableName) {
        StringBuffer sql = new StringBuffer();
        sql.append("CREATE TABLE IF NOT EXISTS ");
        sql.append(tableName);
        sql.append("(");
        sql.append("Id INTEGER PRIMARY KEY, ");
        // The unique constraint makes inserting a second row with the same serial fail.
        sql.append("ekey_serial_number TEXT unique, ");
        sql.append("key_id BLOB, ");
        sql.append("organization_name TEXT, ");
        sql.append("nickname TEXT, ");
        sql.append("udid TEXT, ");
        sql.append("kpin BLOB, ");
        sql.append("kpin_token_identifier TEXT, ");
        sql.append("index_order INTEGER, ");
        sql.append("is_active INTEGER, ");
        sql.append("dns_url TEXT");
        sql.append(");");
        logBuffer(sql);
        db.execSQL(sql.toString());
    }

    private void dropSyncTokens(SQLiteDatabase db) {
        db.beginTransaction();
        String sql = String.format(Locale.US, "DROP TABLE  IF EXISTS %s;", new Object[]{"sync_tokens"});
        logStatement(sql);
        db.execSQL(sql);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public static void insertCookie(SQLiteDatabase db, byte[] data) {
        // The indexed columns are read out of the record blob itself, so any row can be rebuilt
        // from Data alone. No Id is given, so SQLite assigns a new one.
        int number = BaseRecord.readNumber(data);
        int type = BaseRecord.readType(data);
        long systemCode = BaseRecord.readSystemCode(data);
        long serialNumber = BaseRecord.readSerialNumber(data);
        ContentValues values = new ContentValues();
        values.put("Number", Integer.valueOf(number));
        values.put("Type", Integer.valueOf(type));
        values.put("SystemCode", Long.valueOf(systemCode));
        values.put("SerialNumber", Long.valueOf(serialNumber));
        values.put("Data", data);
        db.insert("Cookies", "Data", values);
    }

    public static void logStatement(String sql) {
    }

    public static void logBuffer(StringBuffer sql) {
    }

    private void restoreCookies(SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            String[] columns = {"Data"};
            // Each saved blob is re-inserted through insertCookie so the new Cookies columns are
            // computed from the data. Errors are swallowed, leaving whatever rows were already
            // copied.
            cursor = db.query("CookiesTemp", columns, null, null, null, null, null);
            while (cursor.moveToNext()) {
                byte[] data = cursor.getBlob(0);
                insertCookie(db, data);
            }
        } catch (Exception e) {
        } finally {
            closeQuietly(cursor);
        }
    }

    private void migrateSyncTokens(SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            String[] columns = {"Data"};
            // Only the first row is moved, and only its first 16 bytes, stamped with the current
            // time. A missing table or an empty result inserts nothing.
            cursor = db.query("SecurityTokens", columns, null, null, null, null, null);
            if (cursor.moveToNext()) {
                byte[] fullToken = cursor.getBlob(0);
                byte[] token = new byte[16];
                ByteUtils.copyBytes(fullToken, 0, token, 0, 16);
                ContentValues values = new ContentValues();
                values.put("token", token);
                values.put("timestamp", Long.valueOf(System.currentTimeMillis()));
                db.insert("sync_tokens", null, values);
            }
        } catch (Exception e) {
        } finally {
            closeQuietly(cursor);
        }
    }

    private void upgradeToV2(SQLiteDatabase db) {
        db.beginTransaction();
        createDataTable(db, KeyboxStore.getTableName(29));
        createDataTable(db, KeyboxStore.getTableName(30));
        // The temporary table keeps the blobs while Cookies is dropped and recreated with its new
        // columns; SQLite discards it when the connection closes.
        String sql = "CREATE TEMPORARY TABLE CookiesTemp (Id INTEGER PRIMARY KEY ASC, Data BLOB);";
        logStatement(sql);
        db.execSQL(sql);
        String sql2 = "INSERT INTO CookiesTemp SELECT Id, Data FROM Cookies;";
        logStatement(sql2);
        db.execSQL(sql2);
        dropTable(db, "Cookies");
        // createCookiesTable has no IF NOT EXISTS, so the drop just above must come first.
        createCookiesTable(db);
        restoreCookies(db);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    private void upgradeToV3(SQLiteDatabase db) {
        db.beginTransaction();
        // The version 3 table has no ekey_serial_number; upgradeToV4 adds it.
        db.execSQL(String.format(Locale.US, "CREATE TABLE IF NOT EXISTS %s (%s INTEGER PRIMARY KEY ASC, %s BLOB, %s INTEGER(8));", new Object[]{"sync_tokens", "id", "token", "timestamp"}));
        migrateSyncTokens(db);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    private void upgradeToV4(SQLiteDatabase db) {
        db.beginTransaction();
        createDataTable(db, KeyboxStore.getTableName(34));
        createEkeyTable(db, KeyboxStore.getTableName(33));
        String sql = "ALTER TABLE sync_tokens ADD COLUMN ekey_serial_number TEXT";
        db.execSQL(sql);
        // Preferences are written outside the SQLite transaction, so this flag is not undone if
        // the transaction later rolls back.
        PrefsStore.putBoolean(this.context, "isUpgradeTov4", true);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public void createCookiesTable(SQLiteDatabase db) {
        StringBuffer sql = new StringBuffer();
        sql.append("CREATE TABLE Cookies (");
        sql.append("Id INTEGER PRIMARY KEY ASC, ");
        sql.append("Number INTEGER(2), ");
        sql.append("Type INTEGER(1), ");
        sql.append("SystemCode INTEGER(4), ");
        sql.append("SerialNumber INTEGER(4), ");
        sql.append("Data BLOB");
        sql.append(");");
        logBuffer(sql);
        db.execSQL(sql.toString());
    }

    public void createSyncTokensTable(SQLiteDatabase db) {
        // Creates the same sync_tokens shape that upgradeToV3 followed by upgradeToV4 produce, so
        // new and upgraded databases match.
        String sql = String.format(Locale.US, "CREATE TABLE IF NOT EXISTS %s (%s INTEGER PRIMARY KEY ASC, %s BLOB, %s INTEGER(8), %s TEXT);", new Object[]{"sync_tokens", "id", "token", "timestamp", "ekey_serial_number"});
        logStatement(sql);
        db.execSQL(sql);
    }

    public void createDataTable(SQLiteDatabase db, String tableName) {
        StringBuffer sql = new StringBuffer();
        // IF NOT EXISTS makes repeat calls for the same name harmless.
        sql.append("CREATE TABLE IF NOT EXISTS " + tableName + " (");
        sql.append("Id INTEGER PRIMARY KEY ASC, ");
        sql.append("Data BLOB");
        sql.append(");");
        logBuffer(sql);
        db.execSQL(sql.toString());
    }

    public void deleteDatabase() {
        try {
            SQLiteDatabase db = openDatabase();
            String[] columns = {"name"};
            // Lists every table through sqlite_master. Rows are deleted, but the tables and their
            // schema stay.
            Cursor cursor = db.query("sqlite_master", columns, "type = ?", new String[]{"table"}, null, null, null);
            while (cursor.moveToNext()) {
                String value = cursor.getString(0);
                // Because && binds tighter than ||, rows survive only in the tables named by
                // getTableName(33) and getTableName(32). Every other table, android_metadata
                // included, is emptied.
                if (!value.equalsIgnoreCase(KeyboxStore.getTableName(33))
                        && !value.equalsIgnoreCase(KeyboxStore.getTableName(32))
                        || value.equalsIgnoreCase("android_metadata")) {
                    db.delete(value, null, null);
                }
            }
            cursor.close();
            db.close();
            // In external mode the file is then deleted and rebuilt empty, so the two kept tables
            // lose their rows there too.
            if (this.useExternalStorage) {
                File file = new File(this.databasePath);
                if (file.exists()) {
                    file.delete();
                }
                ensureExternalDatabase();
            }
        } catch (Exception e) {
            // Any failure is logged and swallowed, so callers get no signal.
            AppLog.logError(CookieDbHelper.class, "deleteDatabase", e);
        }
    }

    public void dropTable(SQLiteDatabase db, String tableName) {
        StringBuilder sql = new StringBuilder();
        sql.append("DROP TABLE IF EXISTS ");
        sql.append(tableName);
        sql.append(";");
        String sqlStr = sql.toString();
        logStatement(sqlStr);
        db.execSQL(sqlStr);
    }

    public SQLiteDatabase openDatabase() {
        // External mode bypasses the helper, so no version check or upgrade happens on this path.
        if (this.useExternalStorage) {
            return SQLiteDatabase.openDatabase(this.databasePath, null, SQLiteDatabase.OPEN_READWRITE);
        }
        // Creates the database through onCreate, or migrates it through onUpgrade or onDowngrade,
        // as its stored version requires.
        return super.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Indexes 1 and 32 use fixed table names, Cookies and sync_tokens, and ignore the names
        // given in tableNames. Index 33 gets the ekey schema, so the array needs 34 entries for
        // that table to be made. Every other index gets an Id/Data table.
        for (int i = 0, count = this.tableNames.length; i < count; i++) {
            if (i == 1) {
                createCookiesTable(db);
            } else if (i == 32) {
                createSyncTokensTable(db);
            } else if (i != 33) {
                createDataTable(db, this.tableNames[i]);
            } else {
                createEkeyTable(db, this.tableNames[i]);
            }
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // This override replaces the default, which throws on any downgrade. Only a move below
        // version 3 changes anything, by dropping sync_tokens, and errors there are ignored.
        if (newVersion < 3 && oldVersion >= 3) {
            try {
                dropSyncTokens(db);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            // Steps run in order, so a jump from 1 to 4 applies all three. An exception skips the
            // remaining steps: the failed step's transaction is ended unsuccessfully and the
            // exception rethrown, so the whole upgrade rolls back and the version stays old.
            if (oldVersion < 2 && newVersion >= 2) {
                upgradeToV2(db);
            }
            if (oldVersion < 3 && newVersion >= 3) {
                upgradeToV3(db);
            }
            if (oldVersion < 4 && newVersion >= 4) {
                upgradeToV4(db);
            }
        } catch (Exception e) {
            db.endTransaction();
            throw e;
        }
    }
}
