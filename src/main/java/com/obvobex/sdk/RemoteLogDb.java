/*
 * Keeps SDK log records in a local SQLite table, MIB_LOG, until they are uploaded. init creates a
 * single instance and getInstance returns it. insert adds rows with status NEW. fetchEntries reads
 * the oldest rows by id and marks them TO_SEND. The returned LogEntries then either deletes the
 * TO_SEND rows or reverts them to NEW, so that a later fetch picks them up again. The database
 * opens on first use, and most SQL statements are compiled once and reused.
 */
package com.obvobex.sdk;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
class RemoteLogDb {
    
    private static String TAG = "MIBRemoteLogServiceDb";
    /**
     * Set by init and cleared by close; getInstance throws until init has run.
     */
    private static RemoteLogDb instance;
    
    private LogDbHelper dbHelper;
    /**
     * Stays null until openDb first runs, and is then reused for every later call on this
     * instance.
     */
    private SQLiteDatabase database;
    
    /**
     * Does not create the instance; it throws SQL_EXCEPTION instead, which is why the static
     * helpers below call init first.
     */
    synchronized static RemoteLogDb getInstance() throws MIBException {
        if (null == instance) {
            throw new MIBException(MIBError.Name.SQL_EXCEPTION, "Not initialized, call init first");
        }
        
        return instance;
    }
    
    /**
     * Later calls do nothing while an instance exists, so the Context of the first call is kept;
     * after close, a new call builds a fresh instance.
     */
    synchronized static void init(Context aContext) {
        if (null != instance) {
            return;
        }
        
        MIBLog.logDebug(TAG, "Initialize remote log service db", false);
        instance = new RemoteLogDb(aContext);
    }
    
    /**
     * Synchronized because the compiled statement is shared: its seven bindings and executeInsert
     * must not interleave between threads. Every row gets the current time in milliseconds and
     * status NEW.
     */
    synchronized void insert(MIBLog.Level aLevel, String aTag, String aText, JSONObject aCtxInfo, Throwable aThrowable) throws MIBException {
        this.openDb();
        try {
            String sqlInsertStatement;
            
            // Compiled on the first insert and kept, so each later call only rebinds all seven
            // parameters.
            if (null == insertStatement) {
                sqlInsertStatement = String.format("INSERT INTO %s " +
                                "(%s, %s, %s, %s, %s, %s, %s) VALUES " +
                                "(?, ?, ?, ?, ?, ?, ?);",
                        "MIB_LOG",
                        "MIB_LOG_TIMESTAMP",
                        "MIB_LOG_LEVEL",
                        "MIB_LOG_TAG",
                        "MIB_LOG_TEXT",
                        "MIB_LOG_DETAIL",
                        "MIB_CTX_INFO",
                        "MIB_LOG_STATUS");
                
                insertStatement = this.database.compileStatement(sqlInsertStatement);
            }
            insertStatement.bindLong(1, (new Date()).getTime());
            insertStatement.bindString(2, aLevel.name());
            insertStatement.bindString(3, aTag);
            insertStatement.bindString(4, aText);
            // A null throwable or context is stored as empty text because every column is NOT
            // NULL. Throwable.toString gives the class name and message only, not the stack trace.
            insertStatement.bindString(5, (null != aThrowable) ? aThrowable.toString() : "");
            insertStatement.bindString(6, (null != aCtxInfo) ? aCtxInfo.toString() : "");
            insertStatement.bindString(7, LogStatus.NEW.name());
            insertStatement.executeInsert();
        }catch (Exception e){
            // Any failure, such as bindString rejecting a null tag or text, reaches the caller as
            // SQL_EXCEPTION.
            throw (new MIBException(MIBError.Name.SQL_EXCEPTION, e));
        }
    }
    
    /**
     * Counts all rows whatever their status, so rows already marked TO_SEND also make this true.
     */
    boolean hasEntries() throws MIBException {
        this.openDb();
        try {
            String sqlCountStatement;
            
            if (null == countStatement) {
                sqlCountStatement = String.format("SELECT COUNT(1) FROM %s", "MIB_LOG");
                
                countStatement = this.database.compileStatement(sqlCountStatement);
            }
            
            return (0 != countStatement.simpleQueryForLong());
        }catch (Exception e){
            throw (new MIBException(MIBError.Name.SQL_EXCEPTION, e));
        }
    }
    
    /**
     * Delete the entries whose status is TO_SEND.
     **/
    private static void deleteSent(Context aContext) throws MIBException {
        // init is a no-op once an instance exists; it lets LogEntries call this with only a
        // Context, and the compiled statement is reached through the instance.
        RemoteLogDb.init(aContext);
        RemoteLogDb db = RemoteLogDb.getInstance();
        db.openDb();
        try {
            if (null == db.deleteSentStatement) {
                // The status is a fixed enum name, so it is formatted into the SQL text rather
                // than bound.
                String deleteQuery = String.format("DELETE FROM %s WHERE %s = '%s';",
                        "MIB_LOG",
                        "MIB_LOG_STATUS",
                        LogStatus.TO_SEND.name());
                
                db.deleteSentStatement = db.database.compileStatement(deleteQuery);
            }
            // Removes every TO_SEND row in the table, not only the rows of one particular fetch.
            db.deleteSentStatement.execute();
        }catch (Exception e){
            throw (new MIBException(MIBError.Name.SQL_EXCEPTION, e));
        }
    }
    
    /**
     * If there is an error while sending message with remote log service,
     * set status to NEW to retry with next calling.
     **/
    private static void revertAllToNew(Context aContext) throws MIBException {
        RemoteLogDb.init(aContext);
        RemoteLogDb db = RemoteLogDb.getInstance();
        db.openDb();
        try {
            if (null == db.revertToNewStatement) {
                // Only TO_SEND rows change; NEW rows inserted since the fetch stay as they are.
                String updateQuery = String.format("UPDATE %s SET %s = '%s' WHERE %s = '%s';",
                        "MIB_LOG",
                        "MIB_LOG_STATUS",
                        LogStatus.NEW.name(),
                        "MIB_LOG_STATUS",
                        LogStatus.TO_SEND.name());
                
                db.revertToNewStatement = db.database.compileStatement(updateQuery);
            }
            
            db.revertToNewStatement.execute();
        }catch (Exception e){
            throw (new MIBException(MIBError.Name.SQL_EXCEPTION, e));
        }
    }
    
    /**
     * Fetch the aMaxNumberOfEntries oldest entries and mark them as TO_SEND.
     **/
    synchronized LogEntries fetchEntries(int aMaxNumberOfEntries) throws MIBException {
        openDb();
        LogEntries ret = new LogEntries();
        Cursor cursor = null;
        try {
            // Rebuilt on each call because the limit varies. Rows are chosen by ascending id
            // alone, whatever their status.
            String selectQuery = String.format("SELECT %s, %s, %s, %s, %s, %s, %s, %s FROM %s ORDER BY %s ASC LIMIT %d ;",
                    "MIB_LOG_ID",
                    "MIB_LOG_TIMESTAMP",
                    "MIB_LOG_LEVEL",
                    "MIB_LOG_TAG",
                    "MIB_LOG_TEXT",
                    "MIB_LOG_DETAIL",
                    "MIB_CTX_INFO",
                    "MIB_LOG_STATUS",
                    "MIB_LOG",
                    "MIB_LOG_ID",
                    aMaxNumberOfEntries);
            
            cursor = database.rawQuery(selectQuery, null);
            
            if (null != cursor) {
                // looping through all rows and adding to list
                if (cursor.moveToFirst()) {
                    int maxId;
                    
                    // maxId ends as the id of the last row read, which is the largest because of
                    // the ascending order.
                    do {
                        LogEntry entry = new LogEntry();
                        entry.id = cursor.getInt(0);
                        entry.timestamp = cursor.getLong(1);
                        entry.level = cursor.getString(2);
                        entry.tag = cursor.getString(3);
                        entry.text = cursor.getString(4);
                        entry.detail = cursor.getString(5);
                        entry.ctxInfo = cursor.getString(6);
                        // Set in memory to match what updateStatusUpTo writes for these rows just
                        // after the loop.
                        entry.status = LogStatus.TO_SEND.name();
                        
                        maxId = entry.id;
                        
                        ret.getEntries().add(entry);
                    } while (cursor.moveToNext());
                    
                    // With limit 3 and ids 4, 7, 9 and 12, the rows 4, 7 and 9 are read and maxId
                    // is 9. Marking ids up to 9 then touches exactly the fetched rows, because
                    // every smaller id was also returned.
                    this.updateStatusUpTo(maxId, LogStatus.TO_SEND);
                }
            }
        }catch (Exception e){
            // If the status update fails after reading, the caller gets the exception instead of
            // the entries; the finally block still closes the cursor.
            throw (new MIBException(MIBError.Name.SQL_EXCEPTION, e));
        }finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        
        // An empty table yields an empty LogEntries, and no update is run.
        return ret;
    }
    
    /**
     * Closes the helper and drops the singleton, so the next init starts a new instance with no
     * compiled statements.
     */
    synchronized void close() throws MIBException {
        if (dbHelper == null) {
            return;
        }
        
        try {
            MIBLog.logDebug(TAG, "Close db", false);
            dbHelper.close();
            instance = null;
        }catch (Exception e){
            throw (new MIBException(MIBError.Name.SQL_EXCEPTION, e));
        }
    }
    
    /**
     * Each statement is compiled by the method that first needs it and belongs to this instance's
     * open database.
     */
    private SQLiteStatement insertStatement;
    private SQLiteStatement updateStatusStatement;
    private SQLiteStatement deleteSentStatement;
    private SQLiteStatement revertToNewStatement;
    private SQLiteStatement countStatement;
    
    private RemoteLogDb(Context aContext) {
        dbHelper = new LogDbHelper(aContext);
    }
    
    /**
     * Opens the database once and keeps the handle. getWritableDatabase runs the helper's onCreate
     * or onUpgrade when the file is new or its version has changed.
     */
    private void openDb() throws MIBException {
        if (dbHelper == null) {
            MIBLog.logError(TAG, "Cannot open database", false);
            throw (new MIBException(MIBError.Name.SQL_EXCEPTION, "Cannot open database"));
        }
        
        if (database != null) {
            return;
        }
        
        try {
            MIBLog.logDebug(TAG, "Open db", false);
            // Gets the data repository in write mode
            database = dbHelper.getWritableDatabase();
        }catch (Exception e){
            throw (new MIBException(MIBError.Name.SQL_EXCEPTION, e));
        }
    }
    
    /**
     * Sets the status on every row whose id is at or below aId. It is called from fetchEntries
     * while that method holds the instance lock.
     */
    private void updateStatusUpTo(int aId, LogStatus aStatus) throws MIBException {
        this.openDb();
        try {
            String sqlUpdateStatement;
            
            if (null == this.updateStatusStatement) {
                sqlUpdateStatement = String.format("UPDATE %s SET %s = ? WHERE %s <= ? ;",
                        "MIB_LOG",
                        "MIB_LOG_STATUS",
                        "MIB_LOG_ID");
                
                this.updateStatusStatement = this.database.compileStatement(sqlUpdateStatement);
            }
            updateStatusStatement.bindString(1, aStatus.name());
            updateStatusStatement.bindLong(2, aId);
            updateStatusStatement.execute();
        }catch (Exception e){
            throw (new MIBException(MIBError.Name.SQL_EXCEPTION, e));
        }
    }
    
    private static class LogDbHelper extends SQLiteOpenHelper {
        
        LogDbHelper(Context aContext) {
            // The database file is named MIB_LOG at version 1; raising the version makes onUpgrade
            // run on the next open.
            super(aContext, "MIB_LOG", null, 1);
        }
        
        @Override
        public void onCreate(SQLiteDatabase db) {
            MIBLog.logDebug(TAG, "Create log table", false);
            
            // Every column except the id is NOT NULL, which is why insert binds a value for each
            // of them.
            db.execSQL("create table MIB_LOG(" +
                    "MIB_LOG_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "MIB_LOG_TIMESTAMP INTEGER NOT NULL, " +
                    "MIB_LOG_LEVEL TEXT NOT NULL, " +
                    "MIB_LOG_TAG TEXT NOT NULL, " +
                    "MIB_LOG_TEXT TEXT NOT NULL, " +
                    "MIB_LOG_DETAIL TEXT NOT NULL, " +
                    "MIB_CTX_INFO TEXT NOT NULL, " +
                    "MIB_LOG_STATUS TEXT NOT NULL " +
                    ");");
            // Creates the index MIB_LOG_STATUS_Idx on the status column, which the WHERE clauses
            // of deleteSent and revertAllToNew filter on.
            String sqlCreateIndex = String.format("CREATE INDEX %s_Idx ON %s (%s);", "MIB_LOG_STATUS", "MIB_LOG", "MIB_LOG_STATUS");
            
            MIBLog.logDebug(TAG, "Create log table index", false);
            db.execSQL(sqlCreateIndex);
        }
        
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Drop older table if existed
            MIBLog.logDebug(TAG, "Database version has changed, drop the table MIB_LOG", false);
            // Dropping the table discards every stored log, sent or not.
            db.execSQL(String.format("DROP TABLE IF EXISTS %s;", "MIB_LOG"));
            
            // Create tables again
            onCreate(db);
        }
    }
    
    
    /**
     * NEW rows have not been fetched yet. TO_SEND rows were handed out by fetchEntries and wait to
     * be deleted or reverted.
     */
    private enum LogStatus {
        TO_SEND,
        NEW
    }
    
    /**
     * deleteSent and revertAllToNew act on all TO_SEND rows in the database, not only on the
     * entries held in this list.
     */
    static class LogEntries {
        ArrayList<LogEntry> entries = new ArrayList<>();
        
        ArrayList<LogEntry> getEntries() {
            return entries;
        }
        
        void deleteSent(Context aContext) throws MIBException {
            RemoteLogDb.deleteSent(aContext);
        }
        
        void revertAllToNew(Context aContext) throws MIBException {
            RemoteLogDb.revertAllToNew(aContext);
        }
    }
    
    static class LogEntry {
        // index
        int id;
        // Unix timestamp in ms
        long timestamp;
        String level;
        String tag;
        String text;
        String detail;
        String ctxInfo;
        // NEW or TO_SEND
        String status;
        
        /**
         * Returns null when ctxInfo is not valid JSON, for example the empty text stored when no
         * context was given; the parse error is only logged.
         */
        JSONObject getCtxInfoJson() {
            JSONObject ctxJson = null;
            
            try {
                ctxJson = new JSONObject(ctxInfo);
            }catch (JSONException e) {
                MIBLog.logError(TAG, "Cannot parse json '" + ctxInfo + "'", e, false);
            }
            return ctxJson;
        }
        
        String getDetail() {
            return detail;
        }
        
        int getId() {
            return id;
        }
        
        String getLevel() {
            return level;
        }
        
        String getStatus() {
            return status;
        }
        
        String getTag() {
            return tag;
        }
        
        String getText() {
            return text;
        }
        
        long getTimestamp() {
            return timestamp;
        }
        
        /**
         * Put errors are ignored, so a partial object may be returned. A null context from
         * getCtxInfoJson leaves the ctxInfo key out, because org.json removes a key that is put
         * with null.
         */
        JSONObject toJson() {
            JSONObject ret = new JSONObject();
            try {
                ret.put("id", getId());
                ret.put("timestamp", getTimestamp());
                ret.put("level", getLevel());
                ret.put("tag", getTag());
                ret.put("text", getText());
                ret.put("detail", getDetail());
                ret.put("ctxInfo", getCtxInfoJson());
                ret.put("status", getStatus());
            }catch (Exception ignored){
            }
            return ret;
        }
        
        @Override
        public String toString() {
            // Gives the compact JSON text of toJson.
            return toJson().toString();
        }
    }
}
