package com.welrotec.storage.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welrotec.api.StorageContext;

import java.util.Arrays;

/**
 * The class provides the base for classes that want to store and retrieve
 * data from a SQLite database table. This class provides base functionality
 * for opening the database, creating the table and closing the database.
 */
abstract class SqliteStorageBase {

    private static final String DB_NAME_SUFFIX = "StorageDb";
    /**
     * Raising this version triggers onUpgrade, which drops the table by name and loses the stored
     * entries.
     */
    private static final int DB_VERSION = 1;

    /**
     * The database and helper are replaced on each open, and the previous connection is released
     * only through close(), so every open must be paired with a close.
     */
    private SQLiteDatabase database;
    private DbOpenHelper helper;
    private String dbFileName;
    private String tableName = null;

    private static final String KEY_COLUMN = "RmllbGQx";
    private static final String VALUE_COLUMN = "VmFsdWU";

    /**
     * Constructor sets up the table and database file names.
     *
     * @param tableName Name of table that will store data.
     * @param dbName    String that identifies the database file that will contain the table.
     * @throws IllegalArgumentException Thrown if either name is <code>null</code> or empty.
     */
    SqliteStorageBase(final String tableName, final String dbName) {
        if (tableName == null || tableName.length() == 0 || dbName == null || dbName.length() == 0) {
            throw new IllegalArgumentException("Invalid table and db name parameters.");
        }

        // For example, dbName "app" gives the file "app_StorageDb", the exact name that
        // isDatabaseCreated looks for.
        dbFileName = dbName + "_" + DB_NAME_SUFFIX;

        this.tableName = tableName;
    }

    /**
     * Opens the database for writes
     */
    protected void openWritable() {
        helper = new DbOpenHelper(StorageContext.getInstance().getContext());
        database = helper.getWritableDatabase();
    }

    /**
     * Opens the database for reads
     */
    protected void openReadable() {
        helper = new DbOpenHelper(StorageContext.getInstance().getContext());
        database = helper.getReadableDatabase();
    }

    /**
     * Closes the database.
     */
    public void close() {
        if (database != null) {
            try {
                // A transaction left open is ended before closing. Errors at this step are ignored
                // so that the close in finally still runs.
                if (database.inTransaction()) {
                    database.endTransaction();
                }
            } catch (Exception e) {
            } finally {
                if (database.isOpen()) {
                    database.close();
                }
            }
        }
    }

    /**
     * Create command to create a table to store name/value pairs.
     */
    protected void createTable(final SQLiteDatabase database) {
        database.execSQL("PRAGMA foreign_keys=ON;");

        final StringBuilder table = new StringBuilder();
        // The table name is quoted in the statement, and CREATE IF NOT EXISTS makes a repeated
        // call harmless.
        table.append("CREATE TABLE IF NOT EXISTS '").append(getTableName())
                .append("' (_id integer primary key autoincrement, ")
                .append(getKeyColumn()).append(" BLOB NOT NULL, ")
                .append(getValueColumn()).append(" BLOB NOT NULL);");

        database.execSQL(table.toString());
    }

    /**
     * Returns the table name in use by ths storage.
     */
    protected String getTableName() {
        return tableName;
    }

    /**
     * Returns the {@link SQLiteDatabase} reference needed to perform operations
     * within the open database.
     *
     * @return SQLiteDatabase The database used to perform actions on.
     */
    protected final SQLiteDatabase getDatabase() {
        return database;
    }

    /**
     * Returns whether or not the database is available.
     *
     * @return <code>true</code> if the database has been created,
     * <code>false</code> otherwise.
     */
    protected final boolean isDatabaseCreated(final Context context) {
        // databaseList only lists file names in the app's database directory, so this check
        // neither opens nor creates the file.
        return Arrays.asList(context.databaseList()).contains(dbFileName);
    }

    /**
     * Returns expected key column name.
     *
     * @return A string representation of the name of the key column.
     */
    protected final String getKeyColumn() {
        return KEY_COLUMN;
    }

    /**
     * Returns expected value column name.
     *
     * @return A string representation of the name of the value column.
     */
    protected final String getValueColumn() {
        return VALUE_COLUMN;
    }

    /**
     * Provides required callbacks to manage database creation and upgrade.
     */
    private class DbOpenHelper extends SQLiteOpenHelper {

        DbOpenHelper(final Context context) {
            super(context, dbFileName, null, DB_VERSION);
        }

        @Override
        public void onOpen(final SQLiteDatabase database) {
        }

        @Override
        public void onCreate(final SQLiteDatabase database) {
        }

        /**
         * Upgrade drops the table and calls {@link #onCreate(SQLiteDatabase)}.
         *
         * @param database   the database
         * @param oldVersion The old database version
         * @param newVersion The new database version
         */
        @Override
        public void onUpgrade(final SQLiteDatabase database, int oldVersion, int newVersion) {
            if (database != null) {
                // drop table with old name
                database.execSQL("DROP TABLE IF EXISTS '" + tableName + "'");

                // re-create
                onCreate(database);
            }
        }
    }
}
