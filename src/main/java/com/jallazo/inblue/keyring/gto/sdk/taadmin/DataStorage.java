package com.jallazo.inblue.keyring.gto.sdk.taadmin;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Singleton helper over one SQLite file with two tables, each holding at most one BLOB row at id
 * 1. All public methods synchronize on the single instance and open and close the database on
 * every call.
 */
public class DataStorage extends SQLiteOpenHelper {

    // ---------------------------------------------------------------------------
    // -------------------------- private constants ------------------------------
    // ---------------------------------------------------------------------------
    /**
     * Current database version
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * File name for data storage
     */
    private static final String DATABASE_NAME = "VirtualsKeys.db";

    /**
     * Table for SIR data
     */
    private static final String TABLE_SIR = "SIRTAB";
    /**
     * Table for virtuals keys
     */

    private static final String TABLE_VK = "VKTAB";

    protected static final String TAG  = "DataStorage ";

    // ---------------------------------------------------------------------------
    // ------------------------- private attributes ------------------------------
    // ---------------------------------------------------------------------------

    /**
     * Instance of DataStorage created
     */
    private static DataStorage instance;

    // ---------------------------------------------------------------------------
    // ------------------------------- public ------------------------------------
    // ---------------------------------------------------------------------------

    /**
     * Bulds an instance of data base
     *
     * @param context parent class context
     * @return instance of DataStorage
     */
    public synchronized static DataStorage getInstance(Context context) {
        // Check and create run under the static lock, so concurrent first callers share one helper
        // over the same file.
        if (instance == null) {
            instance = new DataStorage(context);
        }
        return instance;
    }

    // ---------------------------------------------------------------------------
    // ------------------------------ private ------------------------------------
    // ---------------------------------------------------------------------------

    /**
     * DataStorage constructor
     *
     * @param context parent class context
     */
    private DataStorage(Context context) {
        // A null factory gives the default cursor. Raising DATABASE_VERSION makes the next open
        // run onUpgrade, which drops both tables.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // ---------------------------------------------------------------------------
    // ---------------------- implements SQLiteOpenHelper ------------------------
    // ---------------------------------------------------------------------------

    @Override
    public void onCreate(final SQLiteDatabase db) {
        // A failure here is logged and rethrown, so the version is not recorded and the next open
        // retries creation. Callers receive the SQLiteException as StorageException.
        try {
            db.execSQL("CREATE TABLE "
                    + DataStorage.TABLE_VK
                    + "( id    INTEGER PRIMARY KEY , KEYS  BLOB NOT NULL)");
            db.execSQL("CREATE TABLE "
                    + DataStorage.TABLE_SIR
                    + "( id    INTEGER PRIMARY KEY , SIR  BLOB NOT NULL)");

        } catch (SQLiteException exception) {
            Log.v(DataStorage.TAG,"Virtuals Keys data base  " + "Creation failed"
                    + exception.getMessage());
            throw exception;
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // There is no migration: an upgrade discards all stored keys and SIR data before
        // recreating empty tables.
        db.execSQL("DROP TABLE IF EXISTS " + DataStorage.TABLE_VK);
        db.execSQL("DROP TABLE IF EXISTS " + DataStorage.TABLE_SIR);
        // Create table again
        onCreate(db);
    }





    /**
     * Insert virtuals keys to the database.
     *
     * @param data The virtuals keys to be inserted.
     * @throws StorageException
     */
    public synchronized void insertKEYS(final byte[] data)
            throws StorageException {

        // Null is rejected with an unchecked IllegalArgumentException, not StorageException. An
        // empty array is accepted and stored.
        DataStorage.checkIfArgIsNull(data,
                "Vituals keys  must not be null");

        SQLiteDatabase db = null;
        try {
            String tableName = DataStorage.TABLE_VK;
            final ContentValues values = new ContentValues();
            long updateStatus = 0;
            values.put("KEYS", data);
            // existsKeys opens and closes its own connection before the writable one is opened.
            // Check and write stay consistent only because every writer on this instance is
            // synchronized.
            if (existsKeys(1)) {
                db = getWritableDatabase();
                updateStatus = db.update(tableName, values, "id = ?",
                        new String[]{String.valueOf(1)});
            } else {
                db = getWritableDatabase();
                // No id is given. With INTEGER PRIMARY KEY on an empty table, SQLite assigns rowid
                // 1, so the row lands where readKeys looks, including after removeKeys has emptied
                // the table.
                updateStatus = db.insert(tableName, null, values);
            }

            // update returns the number of rows changed and insert returns the new rowid or -1. So
            // -1 can only come from the insert branch, and 0 from the update branch means the id 1
            // row disappeared after the check.
            if (updateStatus == -1) {
                throw new StorageException("database insertion failed");
            } else if (updateStatus == 0) {
                throw new StorageException("record not found");
            }

        } catch (SQLiteException exception) {
            throw new StorageException(
                    "database cannot be opened for writing");
        } finally {
            if (db != null) {
                db.close();
            }
        }

    }

    /**
     * Insert SIR data to the database.
     *
     * @param data The sir to be inserted.
     * @throws StorageException
     */
    public synchronized void insertSIR(final byte[] data)
                throws StorageException {

            // Same steps as insertKEYS, applied to the SIR table and SIR column.
            DataStorage.checkIfArgIsNull(data,
                    "data SIR Secure Object must not be null");

            SQLiteDatabase db = null;
            try {
                String tableName = DataStorage.TABLE_SIR;
                ContentValues values = new ContentValues();
                long updateStatus = 0;
                values.put("SIR", data);
                if (existsSIR(1)) {
                    db = getWritableDatabase();
                    updateStatus = db.update(tableName, values, "id = ?",
                            new String[]{String.valueOf(1)});
                } else {
                    db = getWritableDatabase();
                    updateStatus = db.insert(tableName, null, values);
                }

                if (updateStatus == -1) {
                    throw new StorageException("database insertion failed");
                } else if (updateStatus == 0) {
                    throw new StorageException("record not found");
                }

            } catch (SQLiteException exception) {
                throw new StorageException(
                        "database cannot be opened for writing");
            } finally {
                if (db != null) {
                    db.close();
                }
            }

        }


    /**
     * Throw IllegalArgumentException if argument is null.
     *
     * @param arg     The argument to check.
     * @param message The not null check error message.
     */
    private static void checkIfArgIsNull(final Object arg, final String message) {
        if (arg == null) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Check if a VK record with the given id exists in the database.
     *
     * @param id The record id.
     * @return true if the record exists.
     * @throws StorageException
     */
    private boolean existsKeys(final int id) throws StorageException {
        int count = 0;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = getReadableDatabase();
            cursor = db.query(DataStorage.TABLE_VK, null, " id" + " = ?",
                    new String[]{String.valueOf(id)}, null, null, null, null);
            count = cursor.getCount();
            cursor.close();

        } catch (SQLiteException exception) {
            throw new StorageException(
                    "database cannot be opened for reading");
        } finally {
            if (db != null) {
                db.close();
            }
        }

        // True for one or more matching rows.
        return count != 0;
    }
    /**
     * Check if a SIR record with the given id exists in the database.
     *
     * @param id The record id.
     * @return true if the record exists.
     * @throws StorageException
     */
    private boolean existsSIR(final int id) throws StorageException {
        int count = 0;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = getReadableDatabase();
            cursor = db.query(DataStorage.TABLE_SIR, null, " id" + " = ?",
                    new String[]{String.valueOf(id)}, null, null, null, null);
            count = cursor.getCount();
            cursor.close();

        } catch (SQLiteException exception) {
            throw new StorageException(
                    "database cannot be opened for reading");
        } finally {
            if (db != null) {
                db.close();
            }
        }

        return count != 0;
    }


    /**
     * Remover  for VK records stored in the database.
     *
     * @return true if records has been removed successfully.
     * @throws StorageException
     */
    public synchronized boolean removeKeys() throws StorageException {

        SQLiteDatabase db = null;
        int deletedVK = -1;
        try {
            db = getWritableDatabase();
            deletedVK = db.delete(TABLE_VK, null, null);

            if (deletedVK == -1) {
                throw new StorageException("Perso table remove failed");
            }
            // False when the table was already empty; that case is not treated as an error.
            return (deletedVK != 0);
        } catch (SQLiteException exception) {
            throw new StorageException(
                    "database cannot be opened for writing");
        } finally {
            if (db != null) {
                db.close();
            }
        }

    }

    /**
     * Remover  for SIR records stored in the database.
     *
     * @return true if records has been removed successfully.
     * @throws StorageException
     */
    public synchronized boolean removeSIR() throws StorageException {

        SQLiteDatabase db = null;
        int deletedSir = -1;
        try {
            db = getWritableDatabase();
            deletedSir = db.delete(TABLE_SIR, null, null);

            if (deletedSir == -1) {
                throw new StorageException("sir table remove failed");
            }
            // False when the SIR table was already empty.
            return (deletedSir != 0);
        } catch (SQLiteException exception) {
            throw new StorageException(
                    "database cannot be opened for writing");
        } finally {
            if (db != null) {
                db.close();
            }
        }

    }



    /**
     * Remove all Personnalization  information stored in the database.
     *
     * @return true if SIR records have been removed.
     * @throws StorageException
     */
    public synchronized boolean removeALL() throws StorageException {

        // The two deletes share one connection but no transaction. If the SIR delete fails, the
        // keys are already gone.
        SQLiteDatabase db = null;
        int deletedKeys = -1;
        int deletedSIR = -1;
        try {
            db = getWritableDatabase();
            deletedKeys = db.delete(TABLE_VK, null, null);

            if (deletedKeys == -1) {
                throw new StorageException("VK  table remove failed");
            }
            deletedSIR = db.delete(TABLE_SIR, null, null);
            if (deletedSIR == -1) {
                throw new StorageException("SIR table remove failed");
            }
            // The result reflects only the SIR table: it is false when SIR was empty, even if keys
            // were deleted.
            return (deletedSIR != 0);
        } catch (SQLiteException exception) {
            throw new StorageException(
                    "database cannot be opened for writing");
        } finally {
            if (db != null) {
                db.close();
            }
        }

    }

    /**
     * read virtuals keys data stored in the database.
     *
     * @return the stored keys, or null if none.
     * @throws StorageException
     */
    public synchronized byte[] readKeys() throws StorageException {

        byte[] dataKeys = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = getReadableDatabase();

            cursor = db.query(DataStorage.TABLE_VK, null, " id" + " = ?",
                    new String[]{String.valueOf(1)}, null, null, null, null);
            // A missing row and a NULL blob both return null here, unlike readSIR, which throws
            // when the row is missing.
            if (cursor != null && cursor.moveToFirst()) {
                final int columnKeys = cursor.getColumnIndex(
                        "KEYS");

                // getColumnIndex returns -1 for an unknown column, so the value is read only when
                // the column exists and is non-NULL.
                if ((columnKeys >= 0) && !cursor.isNull(columnKeys)) {
                    dataKeys = cursor
                            .getBlob(columnKeys);
                }

            }


            return dataKeys;
        } catch (SQLiteException exception) {
            throw new StorageException(
                    "database cannot be opened for reading");
        } finally {
            if (db != null) {
                db.close();
            }

            if (cursor != null) {
                cursor.close();
            }
        }
    }
    /**
     * Read the SIR data stored in the database.
     *
     * @return the SIR data.
     * @throws StorageException
     */
    public synchronized byte[] readSIR() throws StorageException {

        byte[] dataSir = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = getReadableDatabase();
            int columnSIR;
            cursor = db.query(DataStorage.TABLE_SIR, null, " id" + " = ?",
                    new String[]{String.valueOf(1)}, null, null, null, null);
            // A missing id 1 row throws StorageException. Since the catch handles only
            // SQLiteException, it reaches the caller unchanged. A present row with a NULL blob
            // still returns null.
            if (cursor != null && cursor.moveToFirst()) {
                columnSIR = cursor.getColumnIndex("SIR");
                if ((columnSIR >= 0) && !cursor.isNull(columnSIR)) {
                    dataSir = cursor.getBlob(columnSIR);
                }
            } else {
                throw new StorageException("token name does not exist");
            }


            return dataSir;
        } catch (SQLiteException exception) {
            throw new StorageException(
                    "database cannot be opened for reading");
        } finally {
            if (db != null) {
                db.close();
            }

            if (cursor != null) {
                cursor.close();
            }
        }
    }



}
