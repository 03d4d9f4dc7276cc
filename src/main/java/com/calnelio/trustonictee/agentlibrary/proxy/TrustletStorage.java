/*
 * Persists trustlet binaries and their personalisation data in a private SQLite database, through
 * a process-wide SQLiteOpenHelper singleton obtained with getInstance. Trustlets live in one table
 * keyed by UUID, and perso data in a second table keyed by UUID plus an integer PID. Every
 * operation opens the database, works on it and closes it in a finally block, turning
 * SQLiteException into StorageException. The save methods first run an existence query, then
 * update or insert. The synchronized methods all lock the single instance, so calls through it run
 * one at a time; removing a trustlet also deletes its perso rows.
 */
package com.calnelio.trustonictee.agentlibrary.proxy;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.calnelio.tee.agentlibrary.LogConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class provides routines to save/retrieve trustlets to/from a database.
 * 
 */
public final class TrustletStorage extends SQLiteOpenHelper {
    /**
     * Table of trustlet binaries, with UUID as primary key and the binary in the TRUSTLET blob
     * column.
     */
    private static final String TRUSTLETS_TABLE = "TRUSTLETS";
    /**
     * Table of perso data with a composite primary key (UUID, PID), so one trustlet can hold many
     * blobs, one per PID.
     */
    private static final String PERSO_TABLE = "PERSODATA";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases, which drops and
     * recreates both tables and loses all stored rows.
     */
    private static final int DB_VERSION = 1;
    private static final String DB_NAME = "Trustlets.db";
    private static final String LOG_TAG = "TrustletManagerStorage ";
    /**
     * Created lazily by getInstance and kept for the life of the process, built with the context
     * passed on first use.
     */
    private static TrustletStorage instance;

    /**
     * Rejects null with IllegalArgumentException, which is not a StorageException, so callers
     * receive it unchecked.
     */
    private static void checkNotNull(Object o, String msg) {
        if (o == null) {
            throw new IllegalArgumentException(msg);
        }
    }

    /**
     * Get the singleton instance of the {@link TrustletStorage}.
     * 
     * @param context A context in order to create the database.
     * @return The singleton.
     */
    public static synchronized TrustletStorage getInstance(Context context) {
        // Class-level synchronization means only one helper is created even with concurrent first
        // calls. Context arguments on later calls are ignored.
        if (instance == null) {
            instance = new TrustletStorage(context);
        }
        return instance;
    }

    /**
     * Constructs an instance.
     * 
     * @param context the application or activity context to be used.
     */
    private TrustletStorage(Context context) {
        // A null cursor factory selects the default cursors. The file is not opened or created
        // until getReadableDatabase or getWritableDatabase is first called.
        super(context, DB_NAME, null, DB_VERSION);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database .sqlite.SQLiteDatabase)
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // With UUID as primary key, a second insert with the same UUID fails, which is why
            // saveTrustlet checks for an existing row first.
            String createStatement = "CREATE TABLE " + TRUSTLETS_TABLE + "( " + "UUID    VARCHAR(255) NOT NULL, "
                    + "TRUSTLET  BLOB NOT NULL," + "PRIMARY KEY(UUID))";

            String persodata = "CREATE TABLE " + PERSO_TABLE + "( " + "UUID   VARCHAR(255) NOT NULL , "
                    + "PID    INT NOT NULL, " + "DATA   BLOB NOT NULL," + "PRIMARY KEY(UUID,PID))";

            db.execSQL(createStatement);
            db.execSQL(persodata);
            if (LogConfig.logEnabled) {
                Log.d(LOG_TAG, "Trustlets database created");
            }
        } catch (SQLiteException e) {
            // Creation errors are only logged. onCreate returns normally, so the caller carries on
            // with whatever tables were made.
            if (LogConfig.logEnabled) {
                Log.d(LOG_TAG, "Trustlets database creation failed" + e.getMessage());
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database .sqlite.SQLiteDatabase, int, int)
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change discards both tables and all their rows before onCreate rebuilds the
        // empty schema. The old and new version numbers are not consulted.
        String dropPersodata = "DROP TABLE IF EXISTS " + PERSO_TABLE;
        String dropTrustlet = "DROP TABLE IF EXISTS " + TRUSTLETS_TABLE;
        db.execSQL(dropPersodata);
        db.execSQL(dropTrustlet);
        onCreate(db);
    }

    /**
     * Upsert keyed by UUID. trustletExists opens and closes its own readable handle first, then a
     * writable handle does the update or insert. The two steps are not one transaction, but the
     * synchronized method keeps other calls on this instance out between them.
     */
    public synchronized void saveTrustlet(String uuid, byte[] trustlet) throws StorageException {
        checkNotNull(uuid, " trustlet id  must not be null");
        checkNotNull(trustlet, "TrustletBinary must not be null");
        SQLiteDatabase db = null;
        try {
            final long result;
            final ContentValues record = new ContentValues();
            record.put("TRUSTLET", trustlet);
            record.put("UUID", uuid);

            if (trustletExists(uuid)) {
                db = this.getWritableDatabase();
                result = db.update(TRUSTLETS_TABLE, record, "UUID = ?", new String[]{
                    uuid
                });
            } else {
                db = this.getWritableDatabase();
                result = db.insert(TRUSTLETS_TABLE, null, record);
            }

            // insert yields the new row id, or -1 on failure. update yields the number of rows
            // changed, so 0 means no row matched the UUID.
            if (result == -1) {
                throw new StorageException("database insertion failed");
            } else if (result == 0) {
                throw new StorageException("record not found");
            }
        } catch (SQLiteException e) {
            // Open or SQL failures surface as StorageException. The finally block still closes the
            // handle, and db stays null if opening itself threw.
            throw new StorageException("database cannot be opened for writing");
        } finally {
            if (db != null) {
                db.close();
            }
        }

    }

    /**
     * Same check-then-update-or-insert flow as saveTrustlet, keyed by the (UUID, PID) pair. For
     * example, pid 3 for a UUID that has only pid 1 goes to insert.
     */
    synchronized void savePersoData(String uuid, int pid, byte[] persodata) throws StorageException {
        checkNotNull(uuid, " trustlet id  must not be null");
        checkNotNull(persodata, "data Secure Object must not be null");
        // Logged regardless of LogConfig.logEnabled, unlike the later debug lines.
        Log.d(LOG_TAG, "InsertPersoData: pid = " + pid + ", len =" + persodata.length + " uuid = " + uuid);

        SQLiteDatabase db = null;
        try {
            final long result;
            final ContentValues record = new ContentValues();
            record.put("PID", pid);
            record.put("DATA ", persodata);
            record.put("UUID", uuid);

            if (LogConfig.logEnabled) {
                Log.d(LOG_TAG, "InsertPersoData: before insertion");
            }

            if (persoDataExists(uuid, pid)) {
                if (LogConfig.logEnabled) {
                    Log.d(LOG_TAG, "InsertPersoData: before db update");
                }
                db = this.getWritableDatabase();
                // PID is bound as its decimal string, so 7 becomes "7", and SQLite compares it
                // against the INT column.
                result = db.update(PERSO_TABLE, record, "UUID =? AND PID =?", new String[]{
                        uuid, String.valueOf(pid)
                });
            } else {
                if (LogConfig.logEnabled) {
                    Log.d(LOG_TAG, "InsertPersoData: before db insertion");
                }
                db = this.getWritableDatabase();
                result = db.insert(PERSO_TABLE, null, record);
            }

            if (result == -1) {
                if (LogConfig.logEnabled) {
                    Log.d(LOG_TAG, "InsertPersoData: database insertion failed");
                }
                throw new StorageException("database insertion failed");
            } else if (result == 0) {
                if (LogConfig.logEnabled) {
                    Log.d(LOG_TAG, "InsertPersoData: record not found");
                }
                throw new StorageException("record not found");
            }
        } catch (SQLiteException e) {
            throw new StorageException("database cannot be opened for writing");
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Checks for a particular trustlet record.
     * 
     * @param uuid the id of the record to search for.
     * @return true if the record could be found.
     * @throws StorageException if an database access error occurred.
     */
    private boolean trustletExists(String uuid) throws StorageException {
        // Called from saveTrustlet while its lock is held. Counts matching rows rather than
        // reading them, and closes both cursor and database before returning.
        checkNotNull(uuid, "token name must not be null");
        SQLiteDatabase db = null;
        int rowcount;
        try {
            db = this.getReadableDatabase();
            final Cursor cursor = db.query(TRUSTLETS_TABLE, null, "UUID =?", new String[]{
                uuid
            }, null, null, null, null);
            rowcount = cursor.getCount();
            cursor.close();
        } catch (SQLiteException e) {
            throw new StorageException("database cannot be opened for reading");
        } finally {
            if (db != null) {
                db.close();
            }
        }
        // Any nonzero count, at most 1 given the primary key, means present.
        return rowcount == 0 ? false : true;
    }

    /**
     * Checks for a particular Perso table record.
     * 
     * @param uuid the trustlet id of the record.
     * @param pid the perso data id of the record.
     * @return true if the record could be found.
     * @throws StorageException if an database access error occurred.
     */
    private boolean persoDataExists(String uuid, int pid) throws StorageException {
        // Mirror of trustletExists for the composite key, used by savePersoData.
        checkNotNull(uuid, "token name must not be null");
        SQLiteDatabase db = null;
        int rowcount;
        try {
            db = this.getReadableDatabase();
            final Cursor cursor = db.query(PERSO_TABLE, null, "UUID =? AND PID =?", new String[]{
                    uuid, String.valueOf(pid)
            }, null, null, null, null);
            rowcount = cursor.getCount();
            cursor.close();
        } catch (SQLiteException e) {
            throw new StorageException("database cannot be opened for reading");
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return rowcount == 0 ? false : true;
    }

    /**
     * Removes a particular trustlet and its perso data.
     * 
     * @param uuid the name of the record to search for.
     * @return true if perso data of the trustlet has been deleted.
     * @throws StorageException if an database access error occurred.
     */
    synchronized boolean removeTrustlet(String uuid) throws StorageException {
        // Deletes the trustlet row and then every perso row with the same UUID, in two separate
        // statements on one writable handle.
        checkNotNull(uuid, "token name must not be null");
        SQLiteDatabase db = null;
        int count;
        try {
            db = this.getWritableDatabase();
            count = db.delete(TRUSTLETS_TABLE, "UUID = ?", new String[]{
                uuid
            });
            // A -1 count is treated as failure and thrown inside the try. It passes the
            // SQLiteException catch and still runs the finally close.
            if (count == -1) {
                throw new StorageException("Trustlets table remove failed");
            }
            count = db.delete(PERSO_TABLE, "UUID = ?", new String[]{
                uuid
            });
            if (count == -1) {
                throw new StorageException("Perso table remove failed");
            }
        } catch (SQLiteException e) {
            throw new StorageException("database cannot be opened for writing");
        } finally {
            if (db != null) {
                db.close();
            }
        }
        // The result reflects only the perso delete. A trustlet with no perso rows returns false
        // even though its trustlet row was removed, and an unknown UUID also returns false.
        return count == 0 ? false : true;
    }

    /**
     * Empties both tables. As in removeTrustlet, the return value comes from the perso table
     * alone, so true means at least one perso row was deleted.
     */
    synchronized boolean clearAll() throws StorageException {
        SQLiteDatabase db = null;
        int count;
        try {
            db = this.getWritableDatabase();
            count = db.delete(TRUSTLETS_TABLE, null, null);
            if (count == -1) {
                throw new StorageException("Trustlets table remove failed");
            }
            count = db.delete(PERSO_TABLE, null, null);
            if (count == -1) {
                throw new StorageException("Perso table remove failed");
            }
        } catch (SQLiteException e) {
            throw new StorageException("database cannot be opened for writing");
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return count == 0 ? false : true;
    }

    /**
     * Reads all uuids from the database.
     * 
     * @return The key list of available uuids - might be an empty list.
     * @throws StorageException if reading failed.
     */
    synchronized List<String> listUuids() throws StorageException {
        // Collects UUIDs in whatever order the query yields, since no ORDER BY is given. An empty
        // table gives an empty list.
        final List<String> resultList = new ArrayList<String>();
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = this.getReadableDatabase();

            cursor = db.query(TRUSTLETS_TABLE, new String[]{
                "UUID"
            }, null, null, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // getColumnIndexOrThrow raises IllegalArgumentException when the column is
                    // absent, which the second catch maps to StorageException.
                    final int columnIndex = cursor.getColumnIndexOrThrow("UUID");
                    // Rows with a NULL UUID are skipped, though the NOT NULL schema leaves none.
                    if (columnIndex >= 0 && !cursor.isNull(columnIndex)) {
                        final String uuid = cursor.getString(columnIndex);
                        resultList.add(uuid);
                    }
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException e) {
            throw new StorageException("database cannot be opened for reading");
        } catch (IllegalArgumentException e) {
            throw new StorageException("column name does not exist");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return resultList;
    }

    /**
     * Reads a particular trustlet from the database.
     * 
     * @param uuid the key of the trustlet to read.
     * @return The trustlet data, may be an empty byte array.
     * @throws StorageException if reading failed or the desired record does not exist.
     */
    public synchronized byte[] loadTrustlet(String uuid) throws StorageException {
        // Reads the TRUSTLET blob for one UUID. No matching row raises StorageException, and a row
        // whose blob is NULL, or whose column is missing, yields an empty array.
        SQLiteDatabase db = null;
        Cursor cursor = null;
        String column;
        try {
            db = this.getReadableDatabase();

            cursor = db.query(TRUSTLETS_TABLE, null, "UUID=?", new String[]{
                uuid
            }, null, null, null, null);
            // The StorageException thrown here is not an SQLiteException, so it propagates to the
            // caller after the finally block closes the cursor and database.
            if (cursor != null && cursor.moveToFirst()) {
                column = "TRUSTLET";
            } else {
                throw new StorageException("token name does not exist");
            }

            int columnIndex = -1;
            columnIndex = cursor.getColumnIndex(column);
            if (columnIndex >= 0 && !cursor.isNull(columnIndex)) {
                // The finally block closes the cursor and database after the return value has been
                // taken.
                return cursor.getBlob(columnIndex);
            }

        } catch (SQLiteException e) {
            throw new StorageException("database cannot be opened for reading");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return new byte[0];
    }

    /**
     * Reads data from {@value #PERSO_TABLE} table
     * 
     * @param uuid the trustlet id of the record.
     * @param pid the perso data id of the record.
     * @return The perso data, may be an empty byte array.
     * @throws StorageException if reading failed or the desired record does not exist.
     */
    synchronized byte[] loadPersoData(String uuid, int pid) throws StorageException {
        // Same lookup as loadTrustlet, but on the (UUID, PID) key and the DATA column.
        SQLiteDatabase db = null;
        String column;
        // Logged regardless of LogConfig.logEnabled.
        Log.d(LOG_TAG, "Read PersoData: pid = " + pid + " uuid = " + uuid);
        Cursor cursor = null;
        try {
            db = this.getReadableDatabase();

            cursor = db.query(PERSO_TABLE, null, "UUID =? AND PID =?", new String[]{
                    uuid, String.valueOf(pid)
            }, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                column = "DATA";
            } else {
                throw new StorageException("token name does not exist");
            }

            int columnIndex = -1;
            columnIndex = cursor.getColumnIndex(column);
            if (columnIndex >= 0 && !cursor.isNull(columnIndex)) {
                return cursor.getBlob(columnIndex);
            }

        } catch (SQLiteException e) {
            throw new StorageException("database cannot be opened for reading");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return new byte[0];
    }

    /**
     * Collects every perso blob for one UUID into a map keyed by PID. An unknown UUID gives an
     * empty map rather than an exception.
     */
    public synchronized Map<Integer, byte[]> loadAllPersoData(String uuid) throws StorageException {
        final Map<Integer, byte[]> result = new HashMap<Integer, byte[]>();
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = this.getReadableDatabase();
            int pidColumnIndex = -1;
            int dataColumnIndex = -1;
            cursor = db.query(PERSO_TABLE, null, "UUID=?", new String[]{
                uuid
            }, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // Column indexes are looked up on every row. A missing column throws
                    // IllegalArgumentException, which the second catch maps to StorageException.
                    pidColumnIndex = cursor.getColumnIndexOrThrow("PID");
                    dataColumnIndex = cursor.getColumnIndexOrThrow("DATA");
                    if (pidColumnIndex < 0 || dataColumnIndex < 0 || cursor.isNull(pidColumnIndex)
                            || cursor.isNull(dataColumnIndex)) {
                        // In a do-while, continue jumps to the moveToNext condition, so a row with
                        // a NULL PID or DATA is skipped rather than retried.
                        continue;
                    }
                    final int pid = cursor.getInt(pidColumnIndex);
                    final byte[] data = cursor.getBlob(dataColumnIndex);
                    // PID is the composite-key partner of UUID, so with one UUID fixed no two rows
                    // share a PID and put never overwrites an entry.
                    result.put(pid, data);
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException e) {
            throw new StorageException("database cannot be opened for reading");
        } catch (IllegalArgumentException e) {
            throw new StorageException("column name does not exist");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return result;
    }

}
