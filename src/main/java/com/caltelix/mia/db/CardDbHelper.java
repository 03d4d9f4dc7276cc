/*
 * Creates and migrates the local SQLite database MIACard.db, which holds four tables: card, key,
 * channel and logging. SQLiteOpenHelper calls onCreate for a new file, which builds every table in
 * its current shape. It calls onUpgrade or onDowngrade when the stored version differs from the
 * version passed to the constructor. Upgrades replay every column change from earlier schemas and
 * let the ones that no longer apply fail inside try blocks, so an existing column or table is
 * skipped. Only the later steps are gated by comparing the old version against DatabaseVersion
 * values.
 */
package com.caltelix.mia.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.caltelix.mia.utils.CrashUtil;

/**
 * SQLite database helper class which provides facility for creation, upgrade and downgrade of the internal MIA database.
 */
public class CardDbHelper extends SQLiteOpenHelper {

    /** Defines the actual database version */
    public static final int DATABASE_VERSION = DatabaseVersion.VERSION_WITH_APPROVAL_MODEL.getVersion();
    /** Defines the logger tag for logging calls */
    public static final String TAG = CardDbHelper.class.getSimpleName();
    /** The name of the MIA database */
    public static final String DATABASE_NAME = "MIACard.db";

    /**
     * Current card schema, including externalUserID, which existing databases get through an ALTER
     * instead, so a column added here for new installs needs a matching ALTER step for upgraded
     * ones.
     */
    private static final String SQL_CREATE_CARD_ENTRIES =
            "CREATE TABLE card" +
                    " (_id" +
                    " INTEGER PRIMARY KEY," +
                    "username TEXT," +
                    "tenantName TEXT," +
                    "authServer TEXT," +
                    "resourceServer TEXT," +
                    "logo BLOB," +
                    "primaryColor TEXT," +
                    "secondaryColor TEXT," +
                    "tenantID TEXT," +
                    "userID TEXT," +
                    "externalUserID TEXT," +
                    "tokenExpiration INTEGER)";

    /**
     * Current key schema, already holding every column the upgrade steps add (validity, address,
     * type, vehicle, location name, approval state) and none of the dropped actions or isFavorite
     * columns.
     */
    private static final String SQL_CREATE_KEY_ENTRIES =
            "CREATE TABLE key" +
                    " (_id" +
                    " INTEGER PRIMARY KEY," +
                    "keyID TEXT," +
                    "tenantID TEXT," +
                    "name TEXT," +
                    "securityLevel TEXT," +
                    "location TEXT," +
                    "keyType TEXT," +
                    "validFrom TEXT," +
                    "validUntil TEXT," +
                    "zip TEXT," +
                    "street TEXT," +
                    "houseNr TEXT," +
                    "city TEXT," +
                    "extraInfo TEXT," +
                    "cidpu TEXT," +
                    "vin TEXT," +
                    "plateNumber TEXT," +
                    "locName TEXT," +
                    "approvedUntil TEXT," +
                    "state TEXT)";

    /**
     * Same statement is reused by createChannelsTable during upgrades; it has no IF NOT EXISTS, so
     * running it against an existing channel table throws.
     */
    private static final String SQL_CREATE_CHANNEL_ENTRIES =
            "CREATE TABLE channel" +
                    " (_id" +
                    " INTEGER PRIMARY KEY," +
                    "keyID TEXT," +
                    "assignmentLabel TEXT," +
                    "physicalIO TEXT," +
                    "value TEXT," +
                    "isonline INTEGER," +
                    "logging INTEGER)";

    /**
     * Also reused by createLoggingTable, which only runs for databases older than
     * VERSION_WITH_LOGGING.
     */
    private static final String SQL_CREATE_LOGGING_ENTRIES =
            "CREATE TABLE logging" +
                    " (_id" +
                    " INTEGER PRIMARY KEY," +
                    "tenantId TEXT," +
                    "resourceId TEXT," +
                    "value TEXT," +
                    "timestamp DATE," +
                    "successful INTEGER)";


    /**
     * IF EXISTS lets these drops succeed even when a table was never created, as with logging on a
     * database that skipped that upgrade.
     */
    private static final String SQL_DELETE_CARD_ENTRIES =
            "DROP TABLE IF EXISTS card";

    private static final String SQL_DELETE_KEY_ENTRIES =
            "DROP TABLE IF EXISTS key";

    private static final String SQL_DELETE_CHANNEL_ENTRIES =
            "DROP TABLE IF EXISTS channel";

    private static final String SQL_DELETE_LOGGING_ENTRIES =
            "DROP TABLE IF EXISTS logging";

    /**
     * Each ALTER touches one column; SQLite rejects ADD COLUMN for a name that already exists, and
     * the upgrade helpers catch that error to skip steps an earlier upgrade already applied.
     */
    private static final String SQL_ALTER_KEY_ADD_PERMISSION_STARTS = "ALTER TABLE key ADD COLUMN validFrom TEXT";
    private static final String SQL_ALTER_KEY_ADD_VALIDITY = "ALTER TABLE key ADD COLUMN validUntil TEXT";
    private static final String SQL_ALTER_KEY_DROP_ACTIONS = "ALTER TABLE key DROP COLUMN actions";
    private static final String SQL_ALTER_KEY_DROP_STATE = "ALTER TABLE key DROP COLUMN state";

    private static final String SQL_ALTER_KEY_ADD_ADDRESS_CITY = "ALTER TABLE key ADD COLUMN city TEXT";
    private static final String SQL_ALTER_KEY_ADD_ADDRESS_HOUSE_NR = "ALTER TABLE key ADD COLUMN houseNr TEXT";
    private static final String SQL_ALTER_KEY_ADD_ADDRESS_STREET = "ALTER TABLE key ADD COLUMN street TEXT";
    private static final String SQL_ALTER_KEY_ADD_ADDRESS_ZIP = "ALTER TABLE key ADD COLUMN zip TEXT";

    private static final String SQL_ALTER_KEY_ADD_TYPE = "ALTER TABLE key ADD COLUMN keyType TEXT";
    private static final String SQL_ALTER_CARD_ADD_EXTERNAL_USER_ID = "ALTER TABLE card ADD COLUMN externalUserID TEXT";
    private static final String SQL_ALTER_KEY_ADD_ADDRESS_EXTRA_INFO = "ALTER TABLE key ADD COLUMN extraInfo TEXT";
    private static final String SQL_ALTER_KEY_ADD_VEHICLE_CIDPU = "ALTER TABLE key ADD COLUMN cidpu TEXT";
    private static final String SQL_ALTER_KEY_ADD_VEHICLE_VIN = "ALTER TABLE key ADD COLUMN vin TEXT";
    private static final String SQL_ALTER_KEY_ADD_VEHICLE_PLATE_NUMBER = "ALTER TABLE key ADD COLUMN plateNumber TEXT";
    private static final String SQL_ALTER_CHANNEL_ADD_COMMAND_VALUE = "ALTER TABLE channel ADD COLUMN value TEXT";
    private static final String SQL_ALTER_CHANNEL_ADD_COMMAND_LOGGING = "ALTER TABLE channel ADD COLUMN logging INTEGER";
    private static final String SQL_ALTER_CHANNEL_ADD_COMMAND_ONLINE = "ALTER TABLE channel ADD COLUMN isonline INTEGER";

    private static final String SQL_ALTER_KEY_ADD_APPROVED_UNTIL = "ALTER TABLE key ADD COLUMN approvedUntil TEXT";
    private static final String SQL_ALTER_KEY_ADD_APPROVAL_STATE = "ALTER TABLE key ADD COLUMN state TEXT";

    private static final String SQL_ALTER_KEY_ADD_ADDRESS_LOCATION_NAME = "ALTER TABLE key ADD COLUMN locName TEXT";

    private static final String SQL_ALTER_KEY_DROP_FAVORITE = "ALTER TABLE key DROP COLUMN isFavorite";

    /**
     * Lets the caller choose file name, cursor factory and version instead of the defaults; a
     * version other than the stored one sends the open through onUpgrade or onDowngrade.
     */
    public CardDbHelper(final Context context, final String databaseName, final SQLiteDatabase.CursorFactory factory, final int version){
        super(context, databaseName, factory, version);
    }

    /**
     * Public constructor of this database helper class. Default name and version will be used as defined by this class.
     * @param context application context which will be used during database initialization
     */
    public CardDbHelper(final Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        // The tables declare no foreign keys, so the creation order carries no dependency between
        // them.
        db.execSQL(SQL_CREATE_CARD_ENTRIES);
        db.execSQL(SQL_CREATE_KEY_ENTRIES);
        db.execSQL(SQL_CREATE_CHANNEL_ENTRIES);
        db.execSQL(SQL_CREATE_LOGGING_ENTRIES);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // always run...no matter which
        alterAddPermissionAndEnd(db);
        // Fails and is caught when the channel table already exists, so this only creates it for
        // databases from before channels.
        createChannelsTable(db);

        // Order matters for the key state column: on a database without city, the address step
        // drops state, and the approval step below adds it back as TEXT. On a database that
        // already has city, the first ALTER fails and the drop is never reached, so state
        // survives.
        alterAddAddressModel(db);
        alterAddTypeDropActions(db);

        alterAddExternalUserID(db);
        alterAddExtraInfo(db);
        alterAddVehicleData(db);

        alterChannelAddCommand(db);
        // Later steps compare oldVersion, e.g. an old version one below VERSION_WITH_LOGGING
        // creates the table, while any equal or newer version skips it.
        if(oldVersion<DatabaseVersion.VERSION_WITH_LOGGING.getVersion()){
            //is version with MIA logging --> create table if needed
            createLoggingTable(db);
        }
        // Only databases older than VERSION_WITHOUT_FAVORITES try to drop isFavorite; newer ones
        // never had the column.
        if(oldVersion<DatabaseVersion.VERSION_WITHOUT_FAVORITES.getVersion()){
            // is version with card favorites -> remove column if exists
            alterDropFavorite(db);
        }
        if(oldVersion<DatabaseVersion.VERSION_WITH_COMPANY_NAME.getVersion()){
            alterAddLocationName(db);
        }
        if(oldVersion<DatabaseVersion.VERSION_WITH_APPROVAL_MODEL.getVersion()){
            alterAddApprovalModel(db);
        }
    }

    /**
     * Each column sits in its own try, so a state column that already exists does not stop
     * approvedUntil from being added; errors go to CrashUtil.logException rather than the Android
     * log.
     */
    private void alterAddApprovalModel(SQLiteDatabase db){
        try {
            db.execSQL(SQL_ALTER_KEY_ADD_APPROVAL_STATE);
        }catch (Exception ex) {
            CrashUtil.logException(ex);
        }
        try {
            db.execSQL(SQL_ALTER_KEY_ADD_APPROVED_UNTIL);
        }catch (Exception ex) {
            CrashUtil.logException(ex);
        }
    }

    private void alterAddLocationName(SQLiteDatabase db) {
        try {
            db.execSQL(SQL_ALTER_KEY_ADD_ADDRESS_LOCATION_NAME);
        }catch (Exception ex){
            android.util.Log.w(TAG, "Could not alter table to add location name");
        }
    }

    /**
     * Three separate try blocks keep one existing column from skipping the other two.
     */
    private void alterChannelAddCommand(SQLiteDatabase db) {
        try {
            db.execSQL(SQL_ALTER_CHANNEL_ADD_COMMAND_VALUE);
        }catch (Exception ex){
            android.util.Log.w(TAG, "Could not alter table to add command value");
        }

        try {
            db.execSQL(SQL_ALTER_CHANNEL_ADD_COMMAND_LOGGING);
        }catch (Exception ex){
            android.util.Log.w(TAG, "Could not alter table to add command logging");
        }

        try {
            db.execSQL(SQL_ALTER_CHANNEL_ADD_COMMAND_ONLINE);
        }catch (Exception ex) {
            android.util.Log.w(TAG, "Could not alter table to add command online");
        }
    }

    /**
     * Both statements share one try, so if validFrom already exists the exception skips validUntil
     * as well.
     */
    private void alterAddPermissionAndEnd(SQLiteDatabase db) {
        try {
            db.execSQL(SQL_ALTER_KEY_ADD_PERMISSION_STARTS);
            db.execSQL(SQL_ALTER_KEY_ADD_VALIDITY);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void createChannelsTable(SQLiteDatabase db) {
        try {
            db.execSQL(SQL_CREATE_CHANNEL_ENTRIES);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void createLoggingTable(SQLiteDatabase db) {
        try {
            db.execSQL(SQL_CREATE_LOGGING_ENTRIES);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * One try covers all five statements: the first failure, e.g. city already present, ends the
     * block and leaves houseNr, street, zip and the state drop unattempted.
     */
    private void alterAddAddressModel(SQLiteDatabase db) {
        try {
            db.execSQL(SQL_ALTER_KEY_ADD_ADDRESS_CITY);
            db.execSQL(SQL_ALTER_KEY_ADD_ADDRESS_HOUSE_NR);
            db.execSQL(SQL_ALTER_KEY_ADD_ADDRESS_STREET);
            db.execSQL(SQL_ALTER_KEY_ADD_ADDRESS_ZIP);
            db.execSQL(SQL_ALTER_KEY_DROP_STATE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * If keyType already exists, the drop of actions is skipped with it.
     */
    private void alterAddTypeDropActions(SQLiteDatabase db) {
        try {
            db.execSQL(SQL_ALTER_KEY_ADD_TYPE);
            db.execSQL(SQL_ALTER_KEY_DROP_ACTIONS);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void alterAddExternalUserID(SQLiteDatabase db) {
        try {
            db.execSQL(SQL_ALTER_CARD_ADD_EXTERNAL_USER_ID);
        } catch (Exception ex) {
            android.util.Log.w(TAG, "Could not add external user ID", ex);
        }
    }

    private void alterAddExtraInfo(SQLiteDatabase db) {
        try {
            db.execSQL(SQL_ALTER_KEY_ADD_ADDRESS_EXTRA_INFO);
        } catch (Exception ex) {
            android.util.Log.w(TAG, "Could not add address extra info", ex);
        }
    }

    /**
     * A shared try again: an existing cidpu column means vin and plateNumber are not attempted.
     */
    private void alterAddVehicleData(SQLiteDatabase db) {
        try {
            db.execSQL(SQL_ALTER_KEY_ADD_VEHICLE_CIDPU);
            db.execSQL(SQL_ALTER_KEY_ADD_VEHICLE_VIN);
            db.execSQL(SQL_ALTER_KEY_ADD_VEHICLE_PLATE_NUMBER);
        } catch (Exception ex) {
            android.util.Log.w(TAG, "Could not add vehicle data", ex);
        }
    }


    private void alterDropFavorite(SQLiteDatabase db){
        try {
            db.execSQL(SQL_ALTER_KEY_DROP_FAVORITE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops all four tables and rebuilds them empty through onCreate, discarding every stored row.
     */
    private void truncateAndRecreateDB(final SQLiteDatabase db){
        db.execSQL(SQL_DELETE_KEY_ENTRIES);
        db.execSQL(SQL_DELETE_CARD_ENTRIES);
        db.execSQL(SQL_DELETE_CHANNEL_ENTRIES);
        db.execSQL(SQL_DELETE_LOGGING_ENTRIES);
        onCreate(db);
    }

    @Override
    public void onDowngrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        try {
            // The base implementation throws an SQLiteException for any downgrade; catching it
            // lets the open go on with the tables left as they are.
            super.onDowngrade(db, oldVersion, newVersion);
        }catch (Exception ex){
            android.util.Log.w(TAG, "onDowngrade Error", ex);
        }
    }
}
