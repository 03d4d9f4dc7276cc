package com.welrotec.storage.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.welrotec.api.StorageException;
import com.welrotec.util.ByteUtils;

import java.util.ArrayList;

import org.spongycastle.util.encoders.Base64;

/**
 * This class stores, retrieves and removes key/value pairs in a database table.
 */
public class SqliteTable extends SqliteStorageBase {

    /**
     * Bound to the table name, this returns a row only once that table has been created in the
     * open database file.
     */
    private static final String TABLE_EXISTS_QUERY = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";

    /**
     * Constructor sets up the table.
     *
     * @param tableName Name of table that will store data.
     * @param dbName    String that identifies the database file that will contain the table.
     */
    public SqliteTable(String tableName, String dbName) {
        super(tableName, dbName);
    }

    /**
     * Opens the database for read only
     */
    public void openForRead() {
        openReadable();
    }

    /**
     * Opens the database for write
     */
    public void openForWrite() {
        openWritable();
    }

    /**
     * Inserts or updates keys with values.
     *
     * @param key   byte[] that acts as unique identifier to find value.
     * @param value byte[] that holds data to store.
     * @throws StorageException Thrown if either <code>key</code> or <code>value</code> is empty or null.
     */
    public void upsert(byte[] key, byte[] value) throws StorageException {
        if (key == null || key.length == 0 || value == null || value.length == 0) {
            throw new StorageException("Either one of your parameters is empty or null");
        }

        // create table if necessary
        if (!tableExists()) {
            final SQLiteDatabase database = getDatabase();
            createTable(database);
        }

        // Holding this monitor makes the existence check and the following insert atomic among
        // callers on this instance, so two writers cannot both insert the same key.
        synchronized (this) {
            // if no entry, create, if entry, update
            if (!hasRow(key)) {
                ContentValues values = new ContentValues();
                // Keys are stored as Base64 text, so every lookup, update and delete must encode
                // the key the same way for the equality match to hit.
                String tmpString = new String(Base64.encode(key));
                values.put(getKeyColumn(), tmpString);
                values.put(getValueColumn(), value);
                getDatabase().insert(getTableName(), null, values);

            } else {
                ContentValues values = new ContentValues();
                values.put(getValueColumn(), value);
                String where = getKeyColumn() + "=?";
                String tmpString = new String(Base64.encode(key));
                String[] whereArgs = new String[]{tmpString};
                getDatabase().update(getTableName(), values, where, whereArgs);
            }
        }
    }

    /**
     * Checks for entries with the given key.
     *
     * @param key The current key
     * @return Whether or not there exists an entry in the database
     * that has the given <code>key</code>.
     */
    private boolean hasRow(byte[] key) {
        // attempt to get entries with current key from table
        String where = getKeyColumn() + "=?";
        String tmpString = new String(Base64.encode(key));
        String args[] = new String[]{tmpString};
        SQLiteDatabase database = getDatabase();
        Cursor result = database.query(getTableName(), new String[]{getKeyColumn()}, where, args,
                null, null, null, "1");
        boolean exists = false;
        if (result != null) {
            try {
                // see if any results found
                if (result.getCount() > 0) {
                    // check that the stored key matches the requested one
                    try {
                        result.moveToPosition(0);
                        String keyString = result.getString(result.getColumnIndex(getKeyColumn()));
                        // The stored string is compared again with the encoded key, and any
                        // failure while reading the row leaves exists false.
                        exists = keyString.equals(tmpString);
                    } catch (Exception e) {
                        if (!result.isClosed()) {
                            result.close();
                        }
                    }
                }
            } catch (SQLiteException e) {
                if (!result.isClosed()) {
                    result.close();
                }
            } finally {
                if (result != null && !result.isClosed()) {
                    result.close();
                }
            }
        }

        return exists;
    }

    /**
     * Deletes all rows in table without deleting structure.
     */
    public void clearTable() {
        synchronized (this) {

            if (tableExists()) {
                Cursor pragma = getDatabase().rawQuery(secureDeleteStatement().toString(), null);
                pragma.moveToFirst();
                pragma.close();
                // Rows are deleted but the table stays, so later upserts skip createTable.
                getDatabase().execSQL("DELETE FROM " + getTableName() + ";");
            }
        }
    }

    /**
     * Deletes the table
     */
    public void dropTable() {
        synchronized (this) {

            if (tableExists()) {
                Cursor pragma = getDatabase().rawQuery(secureDeleteStatement().toString(), null);
                pragma.moveToFirst();
                pragma.close();
                // Once the table is dropped, the next upsert creates it again.
                getDatabase().execSQL("DROP TABLE IF EXISTS " + getTableName() + ";");
            }
        }
    }

    /**
     * Returns the 'PRAGMA secure_delete=[true]'.
     */
    private StringBuilder secureDeleteStatement() {
        StringBuilder builder = new StringBuilder();
        return builder.append('P').append('R').append('A').append('G').append('M').append('A')
                .append(' ').append('s').append('e').append('c').append('u').append('r')
                .append('e').append('_').append('d').append('e').append('l').append('e')
                .append('t').append('e').append('=').append('[').append('t').append('r')
                .append('u').append('e').append(']').append(';');
    }

    /**
     * Gets list of all stored keys.
     *
     * @return Returns the decoded keys, or <code>null</code> if the table does not exist.
     */
    public synchronized ArrayList<byte[]> getAllKeys() {
        // make sure table exists
        if (!tableExists()) {
            return null;
        }

        // get db and create array
        ArrayList<byte[]> keyArray = new ArrayList<byte[]>();

        // get the key column of all entries
        final Cursor result = getDatabase().query(getTableName(),
                new String[]{getKeyColumn()}, null,
                null, null, null, null);

        if (result != null) {
            try {
                // see if any results found
                if (result.getCount() > 0) {
                    // iterate, decode each key and add to list
                    for (int i = 0; i < result.getCount(); i++) {
                        result.moveToPosition(i);
                        // Decoding reverses the Base64 used on write, so callers get back the key
                        // bytes exactly as they were passed to upsert.
                        keyArray.add(Base64.decode(result.getString(result
                                .getColumnIndex(getKeyColumn())).getBytes()));
                    }
                }

            } catch (SQLiteException e) {
                if (!result.isClosed()) {
                    result.close();
                }
            } finally {
                if (result != null && !result.isClosed()) {
                    result.close();
                }
            }
        }

        return keyArray;
    }

    /**
     * Gets value for a given key.
     *
     * @param key The key with which to identify the value to retrieve.
     * @return Returns the value for the given key or <code>null</code> if none found.
     */
    public byte[] getValue(byte[] key) {
        // check against null or zero length keys
        if (key == null || key.length == 0) {
            return null;
        }

        // make sure table exists
        if (!tableExists()) {
            return null;
        }

        // attempt to get entries with current key from table
        String where = getKeyColumn() + "=?";
        String keyString = new String(Base64.encode(key));
        String[] whereArgs = new String[]{keyString};
        // Since upsert keeps one row per key, at most one value can match, and getBlob(0) reads
        // the only selected column.
        final Cursor result = getDatabase().query(true, getTableName(),
                new String[]{getValueColumn()}, where, whereArgs, null, null, null, "1");

        byte[] retValue = null;
        if (result != null) {
            try {
                // see if any results found
                if (result.getCount() > 0) {
                    result.moveToFirst();
                    retValue = result.getBlob(0);
                }

            } catch (SQLiteException e) {
                if (!result.isClosed()) {
                    result.close();
                }
            } finally {
                if (result != null && !result.isClosed()) {
                    result.close();
                }
            }
        }

        return retValue;
    }

    /**
     * Checks if a table exists.
     */
    private boolean tableExists() {
        Cursor cursor = null;
        try {
            String tname = getTableName();
            String[] args = new String[]{tname};
            cursor = getDatabase().rawQuery(TABLE_EXISTS_QUERY, args);

            if (cursor != null) {
                for (int currentRecord = 0; currentRecord < cursor.getCount(); currentRecord++) {
                    cursor.moveToPosition(currentRecord);
                    String result = cursor.getString(0);
                    if (result != null && result.equals(getTableName())) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including querying before a database has been opened, is reported as a
            // missing table, which leads upsert to create it.
            return false;

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return false;
    }

    /**
     * Removes an key/value pair. The stored value is overwritten with cleared values first.
     *
     * @param key The key to delete.
     * @throws StorageException Thrown if overwriting the stored value fails.
     */
    public void remove(byte[] key) throws StorageException {
        if (key == null) {
            return;
        }

        // make sure table exists
        if (!tableExists()) {
            return;
        }

        try {
            synchronized (this) {
                //clear
                byte[] value = getValue(key);
                if (value != null && value.length > 0) {
                    // The row is first overwritten with a zero-filled array of the same length and
                    // then deleted. The length stays above zero, which keeps upsert's non-empty
                    // check satisfied.
                    byte[] clearValue = new byte[value.length];
                    ByteUtils.wipe(clearValue);
                    upsert(key, clearValue);

                    // remove from table
                    String where = getKeyColumn() + "=?";
                    String tmpKeyString = new String(Base64.encode(key));
                    String[] whereArgs = new String[]{tmpKeyString};
                    // The delete runs only when a value was found, so removing an unknown key does
                    // nothing.
                    getDatabase().delete(getTableName(), where, whereArgs);
                }
            }

        } catch (SQLiteException e) {
            throw new StorageException(e.getMessage());
        }
    }

    /**
     * Checks if database is accessible: if the database file exists, it is opened
     * for read and checked for the table.
     */
    public boolean isUsable(Context context) {
        boolean usable;
        // A missing file is reported without opening the database, because opening it through the
        // helper would create the file.
        if (!isDatabaseCreated(context)) {
            usable = false;
        } else {
            openReadable();
            usable = tableExists();
            // The connection is closed here, so this check leaves no connection open.
            close();
        }

        return usable;
    }
}
