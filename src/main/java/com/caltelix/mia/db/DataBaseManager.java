/*
 * Stores login cards, their keys (resources), each key's channels, and command log entries in a
 * local SQLite database reached through a SqlBrite wrapper, and maps rows to and from the app's
 * model objects. Reads come in two forms: live observables from createQuery, whose cursors callers
 * pass to the public parse methods, and blocking query calls that parse and close the cursor at
 * once. Writes build ContentValues from a model and then insert, update or delete. Most steps
 * catch and log their own exceptions, so a bad column or model field leaves a value unset or a row
 * unwritten rather than failing the caller. Keys are joined to cards by tenantID, and channels to
 * keys by keyID.
 */
package com.caltelix.mia.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.squareup.sqlbrite2.BriteDatabase;
import com.squareup.sqlbrite2.SqlBrite;
import com.caltelix.mia.App;
import com.caltelix.mia.model.AddressModel;
import com.caltelix.mia.model.ApprovalModel;
import com.caltelix.mia.model.Card;
import com.caltelix.mia.model.CardMeta;
import com.caltelix.mia.model.Channel;
import com.caltelix.mia.model.CommandData;
import com.caltelix.mia.model.CommandModel;
import com.caltelix.mia.model.LocationModel;
import com.caltelix.mia.model.LoggingModel;
import com.caltelix.mia.model.Resource;
import com.caltelix.mia.model.URLScheme;
import com.caltelix.mia.utils.CrashUtil;

import io.reactivex.Observable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.spongycastle.util.Strings;

/**
 * Single shared entry point to the card, key, channel and logging tables; obtain it only through
 * getInstance.
 */
public class DataBaseManager {

    /**
     * Volatile so that a thread reading it outside the lock in getInstance sees a fully built
     * instance.
     */
    private static volatile DataBaseManager instance;
    private final SqlBrite sqlBrite;
    private final CardDbHelper cardDbHelper;
    /**
     * All reads and writes go through this wrapper, so writes made here notify the live queries on
     * the same table.
     */
    private final BriteDatabase db;
    private final String TAG = "DataBase";

    //region SCRIPTS
    private final String GET_ALL_CARDS_SCRIPT = "Select * from card";
    /**
     * Used both by the live lookup in addOrUpdateCard and by the blocking read in
     * getCardByTenantId.
     */
    private final String GET_CARD_BY_TENANTID_SCRIPT = "Select * from card Where tenantID = ?";
    private final String GET_ALL_KEYS_FOR_CARD_SCRIPT = "Select * from key Where tenantID=?";
    private final String GET_KEY_SCRIPT = "Select * from key Where tenantID=? and keyID=?";
    private final String GET_ALL_CHANNELS_STATEMENT = "SELECT * FROM channel";
    private final String GET_ALL_CHANNELS_BY_KEY_ID = "SELECT * FROM channel WHERE keyID =?";
    /**
     * A WHERE clause rather than a full statement; deleteKey passes it to delete with tenantID and
     * keyID as arguments.
     */
    private final String UPDATE_KEY_SCRIPT = "tenantID=? and keyID=?";
    /**
     * Shared by the write side in getKeyDataForTable and the read side in setKeyLatLong, so both
     * must agree on it.
     */
    private final String LOCATIONS_SEPARATOR = ",";
    private final String GET_ALL_LOGS_SCRIPT = "Select * from logging Where tenantId=?";
    //endregion

    private DataBaseManager() {
        sqlBrite = new SqlBrite.Builder().build();
        cardDbHelper = new CardDbHelper(App.getInstance());
        // Query notifications from the wrapper are delivered on the io scheduler.
        db = sqlBrite.wrapDatabaseHelper(cardDbHelper, Schedulers.io());
    }

    /**
     * Double-checked locking: the unlocked check avoids synchronising once the instance exists,
     * and the second check inside the lock stops two threads that raced past the first from each
     * building one.
     */
    public static DataBaseManager getInstance() {
        DataBaseManager localInstance = instance;
        if (instance == null) {
            synchronized (DataBaseManager.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new DataBaseManager();
                }
            }
        }
        return localInstance;
    }

    /**
     * Returns null for a null or empty cursor. On several rows, each row replaces the previous
     * meta and URL scheme on the same card, so the result holds the last row's values.
     */
    public Card parseCardFromCursor(Cursor c) {
        Card card = null;
        if (c != null) {
            if (c.moveToFirst()) {
                card = new Card();
                do {
                    CardMeta cardMeta = new CardMeta();
                    try {
                        cardMeta.setUsername(c.getString(c.getColumnIndex("username")));
                        cardMeta.setName(c.getString(c.getColumnIndex("tenantName")));
                        // The logo column is read as a blob and turned back into a String with
                        // Strings.fromByteArray.
                        cardMeta.setLogo(Strings.fromByteArray(c.getBlob(c.getColumnIndex("logo"))));
                        cardMeta.setPrimaryColor(c.getString(c.getColumnIndex("primaryColor")));
                        cardMeta.setSecondaryColor(c.getString(c.getColumnIndex("secondaryColor")));
                    } catch (Exception e) {
                        Log.e(getClass().getName(), e.getMessage());
                    } finally {
                        // Set in finally so the card always gets a meta object, even one only
                        // partly filled when a column read throws.
                        card.setCardMeta(cardMeta);
                    }

                    URLScheme urlScheme = null;
                    try {
                        urlScheme = new URLScheme(c.getString(c.getColumnIndex("resourceServer")),
                                c.getString(c.getColumnIndex("authServer")), c.getString(c.getColumnIndex("tenantID")),
                                null,
                                c.getString(c.getColumnIndex("userID")),
                                c.getString(c.getColumnIndex("externalUserID")));
                    } catch (Exception e) {
                        Log.e(getClass().getName(), e.getMessage());
                    } finally {
                        // On failure the URL scheme is set to null, so callers must cope with a
                        // card that has meta but no scheme.
                        card.setUrlScheme(urlScheme);
                    }
                } while (c.moveToNext());
            }
        }
        return card;
    }

    /**
     * Returns null, not an empty list, when the cursor is null or has no rows. Each row yields one
     * card, added even if one of its two sections failed to parse.
     */
    public List<Card> parseCardsFromCursor(Cursor c) {
        List<Card> cards = null;
        if (c != null) {
            if (c.moveToFirst()) {
                cards = new ArrayList<>();

                do {
                    Card card = new Card();
                    CardMeta cardMeta = new CardMeta();
                    try {
                        cardMeta.setUsername(c.getString(c.getColumnIndex("username")));
                        cardMeta.setName(c.getString(c.getColumnIndex("tenantName")));
                        cardMeta.setLogo(Strings.fromByteArray(c.getBlob(c.getColumnIndex("logo"))));
                        cardMeta.setPrimaryColor(c.getString(c.getColumnIndex("primaryColor")));
                        cardMeta.setSecondaryColor(c.getString(c.getColumnIndex("secondaryColor")));
                    } catch (Exception e) {
                        Log.e(getClass().getName(), e.getMessage());
                    } finally {
                        card.setCardMeta(cardMeta);
                    }

                    URLScheme urlScheme = null;
                    try {
                        urlScheme = new URLScheme(c.getString(c.getColumnIndex("resourceServer")),
                                c.getString(c.getColumnIndex("authServer")), c.getString(c.getColumnIndex("tenantID")),
                                null,
                                c.getString(c.getColumnIndex("userID")),
                                c.getString(c.getColumnIndex("externalUserID")));
                    } catch (Exception e) {
                        Log.e(getClass().getName(), e.getMessage());
                    } finally {
                        card.setUrlScheme(urlScheme);
                    }
                    cards.add(card);


                } while (c.moveToNext());
            }
        }
        return cards;
    }

    /**
     * Live query: it emits on subscribe and again after each write to the card table made through
     * db; callers parse each result with parseCardsFromCursor.
     */
    public Observable<SqlBrite.Query> getQueryObservableForAllCards() {
        return db.createQuery("card", GET_ALL_CARDS_SCRIPT);
    }

    /**
     * Upserts by tenant: looks up existing rows for card.getTenant() and updates them if any
     * exist, otherwise inserts. The work runs asynchronously and the method returns at once.
     */
    public void addOrUpdateCard(final Card card) {

        // The lookup must match the tenantID written by getCardDataForTable, which takes it from
        // the URL scheme, not from getTenant.
        db.createQuery("card", GET_CARD_BY_TENANTID_SCRIPT, card.getTenant()).subscribeOn(Schedulers.newThread()).subscribe(new DisposableObserver<SqlBrite.Query>() {

            @Override
            public void onNext(SqlBrite.Query query) {
                Cursor c = null;
                try {
                    c = query.run();
                    ContentValues contentValues = getCardDataForTable(card);

                    // A null here means the card lacked a meta or URL scheme field, and nothing is
                    // written.
                    if (contentValues != null) {
                        if (c != null && c.moveToFirst()) {   // card available --> do update
                            // Update matches on card.getTenant(), while the new row values carry
                            // the URL scheme's tenant ID.
                            db.update("card", contentValues, "tenantID = ?", new String[]{card.getTenant()});
                        } else {                                // do insert
                            db.insert("card", contentValues);
                        }
                    }

                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                } finally {
                    if (c != null) {
                        c.close();
                        // Disposing after the first result ends the subscription, so later changes
                        // to the card table, including this write, do not rerun the upsert.
                        this.dispose();
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                Log.e(TAG, e.getMessage());
                this.dispose();
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Removes only card rows; keys stored for that tenant stay until deleteAllKeysForCard is
     * called.
     */
    public void deleteCard(String tenantId) {
        try {
            db.delete("card", "tenantID = ?", tenantId);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    public void deleteAllCards() {
        try {
            db.delete("card", null);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Blocking read that parses and closes the cursor itself; returns null when no card has that
     * tenant ID.
     */
    public Card getCardByTenantId(String tenantId) {
        Cursor cursor = db.query(GET_CARD_BY_TENANTID_SCRIPT, tenantId);
        try {
            return parseCardFromCursor(cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns null if the card, its meta or its URL scheme is missing, because any getter then
     * throws and the partial values are thrown away.
     */
    private ContentValues getCardDataForTable(Card card) {
        ContentValues contentValues = new ContentValues();
        try {
            contentValues.put("username", card.getCardMeta().getUsername());
            contentValues.put("tenantName", card.getCardMeta().getName());
            contentValues.put("authServer", card.getUrlScheme().getAuthorizationServer());
            contentValues.put("resourceServer", card.getUrlScheme().getResourceServer());
            contentValues.put("logo", card.getCardMeta().getLogo());
            contentValues.put("primaryColor", card.getCardMeta().getPrimaryColor());
            contentValues.put("secondaryColor", card.getCardMeta().getSecondaryColor());
            contentValues.put("tenantID", card.getUrlScheme().getTenantId());
            contentValues.put("userID", card.getUrlScheme().getUserID());
            contentValues.put("externalUserID", card.getUrlScheme().getExternalUserID());
            // The current time in milliseconds is written on every save, so each update refreshes
            // it.
            contentValues.put("tokenExpiration", System.currentTimeMillis());
        } catch (Exception e) {
            Log.e(getClass().getName(), e.getMessage());
            contentValues = null;
        }
        return contentValues;
    }

    //region KEYS

    public Observable<SqlBrite.Query> getQueryObservableForKeysOfCurrentCards(String tenantId) {
        // Live query over one tenant's keys; each emitted cursor is meant for parseKeysFromCursor.
        return db.createQuery("key", GET_ALL_KEYS_FOR_CARD_SCRIPT, tenantId);
    }

    public Observable<SqlBrite.Query> getAllChannelsObservableQuery() {
        return db.createQuery("channel", GET_ALL_CHANNELS_STATEMENT);
    }

    /**
     * Returns null for a null or empty cursor. Each row becomes one Resource filled by the setters
     * below, each of which swallows its own errors, so one bad column leaves a field unset without
     * dropping the key.
     */
    public List<Resource> parseKeysFromCursor(Cursor c) {
        List<Resource> keys = null;

        if (c != null && c.moveToFirst()) {
            keys = new ArrayList<>();

            do {
                Resource resource = new Resource();

                setIdAndName(c, resource);

                setType(c, resource);

                setTimeFence(c, resource);

                setKeyLatLong(c, resource);

                setSecurityLevel(c, resource);

                setAddress(c, resource);

                // Issues a nested blocking query on the channel table for every key row, so the
                // channel lookups grow with the number of keys.
                setChannels(resource);

                setVehicleData(c, resource);

                // Runs after setType, because approval data is read only for keys whose type
                // resolved to CAR.
                if (resource.getType() == Resource.ResourceType.CAR) {
                    setApprovalModel(c, resource);
                }

                keys.add(resource);

            } while (c.moveToNext());
        }
        return keys;
    }

    private void setApprovalModel(Cursor c, Resource resource) {
        try {
            String approvalState = c.getString(c.getColumnIndex("state"));
            // approvedUntil is stored as text; a null or non-numeric value throws here, is logged,
            // and leaves the resource without an approval model.
            long approveUntil = Long.valueOf(c.getString(c.getColumnIndex("approvedUntil")));

            ApprovalModel approvalModel = new ApprovalModel();
            approvalModel.setApprovalState(approvalState);
            approvalModel.setApprovedUntil(approveUntil);

            resource.setApprovalModel(approvalModel);
        } catch (Exception ex) {
            Log.w(TAG, "Error while reading approval data", ex);
            CrashUtil.logException(ex);
        }
    }

    /**
     * Missing columns or values are logged and leave cidpu, VIN and plate number as they were on
     * the new resource.
     */
    private void setVehicleData(Cursor c, Resource resource) {
        try {
            String cidpu = c.getString(c.getColumnIndex("cidpu"));
            String vin = c.getString(c.getColumnIndex("vin"));
            String plateNumber = c.getString(c.getColumnIndex("plateNumber"));

            resource.setCidpu(cidpu);
            resource.setPlateNumber(plateNumber);
            resource.setVin(vin);
        } catch (Exception ex) {
            Log.w(TAG, "Error while reading vehicle data", ex);

        }
    }

    private void setChannels(Resource resource) {
        List<Channel> channels = queryChannel(resource.getId());
        resource.setChannels(channels);
    }

    /**
     * Builds the address and location together; if any of the six columns fails to read, no
     * location is set at all.
     */
    private void setAddress(Cursor c, Resource resource) {
        try {
            String city = c.getString(c.getColumnIndex("city"));
            String houseNumber = c.getString(c.getColumnIndex("houseNr"));
            String zipCode = c.getString(c.getColumnIndex("zip"));
            String street = c.getString(c.getColumnIndex("street"));
            String extraInfo = c.getString(c.getColumnIndex("extraInfo"));
            String locName = c.getString(c.getColumnIndex("locName"));

            AddressModel address = new AddressModel();
            address.setCity(city);
            address.setHouseNumber(houseNumber);
            address.setStreet(street);
            address.setZipCode(zipCode);
            address.setExtraInfo(extraInfo);

            resource.setLocation(new LocationModel(locName, address));

        } catch (Exception ex) {
            Log.w(TAG, "Error while setting address", ex);
        }
    }

    private void setSecurityLevel(Cursor c, Resource resource) {
        try {
            resource.setSecurityLevelType(c.getString(c.getColumnIndex("securityLevel")));
        } catch (Exception ex) {
            Log.w(TAG, ex.getMessage());
            // set default, if security level is null or unknown
            resource.setDefaultSecurityLevelType();
        }
    }

    /**
     * Parses the "lat,lng" text written by getKeyDataForTable. Example: "52.5,13.4" gives latitude
     * 52.5 and longitude 13.4; an empty string, text without a comma, or a non-numeric part leaves
     * the lat-long null.
     */
    private void setKeyLatLong(Cursor c, Resource resource) {
        Resource.KeyLatLong latLong = null;
        try {
            String locationString = c.getString(c.getColumnIndex("location"));

            if (locationString != null && !locationString.isEmpty()) {
                if (locationString.contains(LOCATIONS_SEPARATOR)) {
                    String[] locationArray = locationString.split(LOCATIONS_SEPARATOR);
                    // Extra parts after the second are ignored, so "1,2,3" yields latitude 1 and
                    // longitude 2.
                    if (locationArray.length > 1) {
                        double lat = Double.parseDouble(locationArray[0]);
                        double lng = Double.parseDouble(locationArray[1]);
                        latLong = new Resource.KeyLatLong(lat, lng);
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, e.getMessage());
        } finally {
            // Always assigned, so a failed parse explicitly clears the lat-long to null.
            resource.setKeyLatLong(latLong);
        }
    }

    /**
     * Matches the stored text against each enum constant's toString, the same form
     * getKeyDataForTable writes.
     */
    private void setType(Cursor c, Resource resource) {
        try {
            String keyTypeString = c.getString(c.getColumnIndex("keyType"));

            // Example: "GATE" maps to GATE, while null or any unrecognised text such as "LIFT"
            // maps to DEFAULT, since equals on a constant's name never matches them.
            resource.setType(Resource.ResourceType.CAR.toString().equals(keyTypeString) ? Resource.ResourceType.CAR :
                    Resource.ResourceType.DOOR.toString().equals(keyTypeString) ? Resource.ResourceType.DOOR :
                            Resource.ResourceType.GATE.toString().equals(keyTypeString) ? Resource.ResourceType.GATE : Resource.ResourceType.DEFAULT);

        } catch (Exception ex) {
            Log.w(TAG, "Error while setting resource type", ex);
        }
    }

    /**
     * The ID set here is later used by setChannels to find this key's channels, so it must be read
     * first.
     */
    private void setIdAndName(Cursor c, Resource resource) {
        try {
            resource.setId(c.getString(c.getColumnIndex("keyID")));
            resource.setName(c.getString(c.getColumnIndex("name")));
        } catch (Exception e) {
            Log.w(TAG, "Error while setting ID and Name of resource", e);
        }
    }

    /**
     * Reverses the write in getKeyDataForTable, which stores the dates as text and writes an empty
     * string when there is no time fence.
     */
    private void setTimeFence(Cursor c, Resource resource) {
        try {
            // For a key saved without a time fence, Long.valueOf("") throws, so the catch below
            // restores a null fence rather than a zero one.
            long startTime = Long.valueOf(c.getString(c.getColumnIndex("validFrom")));
            long endTime = Long.valueOf(c.getString(c.getColumnIndex("validUntil")));
            resource.setTimeFence(new Resource.TimeFence(startTime, endTime));
        } catch (Exception e) {
            Log.w(TAG, "Error while setting time fence:" + resource.getName(), e);
            resource.setTimeFence(null);
        }
    }

    /**
     * Live query over the channels of one key; results suit parseChannelsFromCursor.
     */
    public Observable<SqlBrite.Query> getQueryObservableForChannels(String resourceId) {
        return db.createQuery("channel", GET_ALL_CHANNELS_BY_KEY_ID, resourceId);
    }

    /**
     * Blocking read used while parsing keys; the cursor is closed here, so callers get only the
     * list.
     */
    public List<Channel> queryChannel(String resourceId) {
        Cursor cursor = db.query(GET_ALL_CHANNELS_BY_KEY_ID, resourceId);
        try {
            return parseChannelsFromCursor(cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Unlike the card and key parsers, this returns an empty list, never null, for a null or empty
     * cursor. Each field is parsed in its own try, so one bad column does not drop the channel.
     */
    public List<Channel> parseChannelsFromCursor(Cursor c) {
        List<Channel> channels = new ArrayList<>();
        if (c != null && c.moveToFirst()) {
            do {
                Channel channel = new Channel();
                try {
                    channel.setAssignmentLabel(c.getString(c.getColumnIndex("assignmentLabel")));
                } catch (Exception ex) {
                    Log.w(TAG, "Could not set assignment label of channel", ex);
                }

                try {
                    // physicalIO is read as text and parsed, so a null or non-numeric value leaves
                    // the channel's physical IO unset.
                    channel.setPhysicalIO(Integer.parseInt(c.getString(c.getColumnIndex("physicalIO"))));
                } catch (Exception ex) {
                    Log.w(TAG, "Could not set phyIO of channel", ex);
                }

                try {
                    String value = c.getString(c.getColumnIndex("value"));
                    // Flags are stored as 1 or 0; any other integer reads as false.
                    boolean isOnline = c.getInt(c.getColumnIndex("isonline")) == 1;
                    boolean isLogging = c.getInt(c.getColumnIndex("logging")) == 1;
                    // The timestamp is not stored with the channel
                    channel.setCommand(new CommandModel(value, isOnline, isLogging, ""));
                } catch (Exception ex) {
                    // A failed read of any of the three command columns leaves the channel with no
                    // command.
                    channel.setCommand(null);
                }

                channels.add(channel);
            } while (c.moveToNext());
        }
        return channels;
    }

    /**
     * Replaces a tenant's keys: existing rows are deleted first, then each key is inserted with
     * its channels. A null or empty list changes nothing, so it cannot be used to clear a tenant's
     * keys.
     */
    public void insertKeysToDb(String currentTenantId, List<Resource> keys) {
        if (keys != null && keys.size() > 0) {
            // Only key rows are removed here; channel rows are replaced per key by insertChannels,
            // and only for keys that have channels.
            deleteAllKeysForCard(currentTenantId);
            for (Resource key : keys) {
                try {
                    ContentValues contentValues = getKeyDataForTable(currentTenantId, key);

                    // A key whose core fields could not be read is skipped along with its
                    // channels, while the rest are still inserted.
                    if (contentValues != null) {
                        db.insert("key", contentValues);
                        insertChannels(key.getId(), key.getChannels());
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        }
    }

    /**
     * Deletes the key's existing channels and then inserts the given ones; a null or empty list
     * leaves the stored channels untouched.
     */
    public void insertChannels(String resourceId, List<Channel> channels) {
        if (channels != null && channels.size() > 0) {
            deleteAllChannelsForKey(resourceId);
            for (Channel channel : channels) {
                try {
                    ContentValues contentValues = getChannelContentValue(resourceId, channel);
                    db.insert("channel", contentValues);
                } catch (Exception ex) {
                    Log.e(TAG, "Could not insert channel", ex);
                }
            }
        }
    }

    /**
     * Never returns null: if the channel has no command, the value and flag columns are simply
     * left out of the row.
     */
    private ContentValues getChannelContentValue(String resourceId, Channel channel) {
        ContentValues contentValues = new ContentValues();
        try {
            contentValues.put("keyID", resourceId);
            contentValues.put("assignmentLabel", channel.getAssignmentLabel());
            contentValues.put("physicalIO", channel.getPhysicalIO());
        } catch (Exception ex) {
            Log.w(TAG, "Could not get Channel content value", ex);
        }

        // Flags are written as 1 or 0 to match the == 1 checks in parseChannelsFromCursor.
        try {
            CommandModel command = channel.getCommand();
            // The timestamp is not stored with the channel
            contentValues.put("value", command.getValue());
            contentValues.put("isonline", (command.isOnline()) ? 1 : 0);
            contentValues.put("logging", (command.getLogging()) ? 1 : 0);
        } catch (Exception ex) {
            Log.w(TAG, "Could not get command content value", ex);
        }

        return contentValues;
    }

    /**
     * Returns null when an ID, name, security level, type or location is missing, so
     * insertKeysToDb skips the key. Vehicle and approval data are optional and written only when
     * present.
     */
    private ContentValues getKeyDataForTable(String currentTenantId, Resource key) {
        ContentValues contentValues = new ContentValues();

        try {
            contentValues.put("keyID", key.getId());
            contentValues.put("tenantID", currentTenantId);
            contentValues.put("name", key.getName());
            contentValues.put("securityLevel", key.getSecurityLevelType().toString());
            contentValues.put("keyType", key.getType().toString());

            Resource.TimeFence timeFence = key.getTimeFence();
            // An absent time fence is stored as empty strings, which setTimeFence reads back as a
            // null fence.
            String fromDate = timeFence == null ? "" : String.valueOf(timeFence.getStartDate());
            String untilDate = timeFence == null ? "" : String.valueOf(timeFence.getEndDate());
            contentValues.put("validUntil", untilDate);
            contentValues.put("validFrom", fromDate);

            String location = "";
            Resource.KeyLatLong latLong = key.getKeyLatLong();
            try {
                if (key.getKeyLatLong() != null) {
                    // Produces the text parsed by setKeyLatLong; for latitude 52.5 and longitude
                    // 13.4 the column holds "52.5,13.4", and an absent lat-long stores "".
                    location += latLong.getLatitude() + LOCATIONS_SEPARATOR;
                    location += key.getKeyLatLong().getLongitude();
                }
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage());
            }
            contentValues.put("location", location);

            // A key without a location or address throws here and is not saved at all.
            AddressModel addressModel = key.getLocation().getAddressModel();
            contentValues.put("city", addressModel.getCity());
            contentValues.put("zip", addressModel.getZipCode());
            contentValues.put("street", addressModel.getStreet());
            contentValues.put("houseNr", addressModel.getHouseNumber());
            contentValues.put("extraInfo", addressModel.getExtraInfo());
            contentValues.put("locName", key.getLocation().getName());

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return null;
        }

        try {
            contentValues.put("cidpu", key.getCidpu());
            contentValues.put("vin", key.getVin());
            contentValues.put("plateNumber", key.getPlateNumber());
        } catch (Exception ex) {
            Log.w(TAG, "Could not save vehicle data", ex);
        }

        // Approval columns are written only when a model exists; approvedUntil goes in as text,
        // matching the Long.valueOf parse in setApprovalModel.
        try {
            ApprovalModel approvalModel = key.getApprovalModel();
            if (approvalModel != null) {
                contentValues.put("state", approvalModel.getApprovalState().toString());
                contentValues.put("approvedUntil", String.valueOf(approvalModel.getApprovedUntil()));
            }
        } catch (Exception ex) {
            CrashUtil.logException(ex);
        }

        return contentValues;
    }

    /**
     * Deletes the single key matching both tenant and key ID; its channel rows are not touched.
     */
    public void deleteKey(String tenantId, String resourceId) {
        try {
            db.delete("key", UPDATE_KEY_SCRIPT, tenantId, resourceId);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    public void deleteAllKeysForCard(String tenantId) {
        try {
            db.delete("key", "tenantID=?", tenantId);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    public void deleteAllKeys() {
        try {
            db.delete("key", null);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Called by insertChannels before each rewrite so a key's channel list is replaced, not
     * appended to.
     */
    public void deleteAllChannelsForKey(String keyId) {
        try {
            db.delete("channel", "keyID=?", keyId);
        } catch (Exception ex) {
            Log.e(TAG, "Could not delete channels for key " + keyId, ex);
        }
    }
    //endregion


    /**
     * Close connection to DB (closes the connection from the helper).
     */
    public void closeConnection() {
        try {
            // Closes the helper underneath db; the manager and its wrapper are not rebuilt
            // afterwards, since getInstance keeps returning the same object.
            cardDbHelper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //region Logging
    public Observable<SqlBrite.Query> getQueryObservableForLogging(String tenantId) {
        // Live query over one tenant's log entries, for use with parseLogEntriesFromCursor.
        return db.createQuery("logging", GET_ALL_LOGS_SCRIPT, tenantId);
    }

    /**
     * Saves the log entry to the db.
     *
     * @param loggingModel - an instance of {@link LoggingModel}
     */
    public void insertLogEntry(LoggingModel loggingModel) {
        // Entries whose fields could not be read are dropped silently, as getLogEntriesForTable
        // then returns null.
        try {
            ContentValues contentValues = getLogEntriesForTable(loggingModel);
            if (contentValues != null) {
                db.insert("logging", contentValues);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the log entry for the given timestamp.
     *
     * @param timestamp - the timestamp of the log entry
     */
    public void deleteLogEntry(long timestamp) {
        try {
            // Removes every log row whose timestamp equals the given value, so entries sharing a
            // timestamp go together.
            db.delete("logging", "timestamp = '" + timestamp + "'");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs both the logging model and its command data; if either is missing the whole entry is
     * discarded by returning null.
     */
    private ContentValues getLogEntriesForTable(LoggingModel loggingModel) {
        ContentValues contentValues = new ContentValues();
        try {
            contentValues.put("resourceId", loggingModel.getResourceId());
            contentValues.put("tenantId", loggingModel.getTenantId());

            CommandData commandData = loggingModel.getCommandData();
            contentValues.put("value", commandData.getValue());
            contentValues.put("timestamp", commandData.getTimestamp());
            // Stored as 1 or 0, read back with == 1 in parseLogEntriesFromCursor.
            contentValues.put("successful", (commandData.getSuccessful()) ? 1 : 0);

        } catch (Exception e) {
            e.printStackTrace();
            contentValues = null;
        }
        return contentValues;
    }

    /**
     * Returns an empty list, never null, when there are no rows.
     */
    public List<LoggingModel> parseLogEntriesFromCursor(Cursor c) {
        List<LoggingModel> loggingModels = new ArrayList<>();
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    try {
                        LoggingModel loggingModel = new LoggingModel();
                        loggingModel.setTenantId(c.getString(c.getColumnIndex("tenantId")));
                        loggingModel.setResourceId(c.getString(c.getColumnIndex("resourceId")));

                        // Every entry read back gets command data built with the "logging"
                        // argument, whatever it was saved with.
                        CommandData commandData = new CommandData("logging");
                        commandData.setValue(c.getString(c.getColumnIndex("value")));
                        commandData.setTimestamp(Long.valueOf(c.getLong(c.getColumnIndex("timestamp"))));
                        commandData.setSuccessful(c.getInt(c.getColumnIndex("successful")) == 1);

                        loggingModel.setCommandData(commandData);

                        loggingModels.add(loggingModel);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } while (c.moveToNext());
            }
        }
        return loggingModels;
    }

    //endregion
}
