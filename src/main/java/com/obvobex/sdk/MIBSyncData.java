/*
 * Snapshot of vehicle readings (battery, energy, mileage, position), stamped with the time it was
 * made, that can be cached per uuid as JSON, reloaded, compared and passed between Android
 * components as a Parcelable. A snapshot built from InsyncData gets the current time. storeToCache
 * writes the toJSON output under "lastSyncData-" + uuid in SharedSecureSettings, and loadFromCache
 * and isCacheOutdated read it back from there. The cache counts as fresh while its age is within
 * maxAgeMillis, a value shared by every instance.
 */
package com.obvobex.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.jallazo.inblue.sdk.InsyncData;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MIBSyncData implements Parcelable {

	private final long genDataTimeStamp;
	
	private final long batteryLevel;
	private final double energyLevel;
	private final long mileage;
	
	private final double latitude;
	private final double longitude;
	
	/**
	 * Static, so one value applies to every instance; setMaxAgeMillis changes it, and the default
	 * is one minute.
	 */
	private static int maxAgeMillis = 60000;
	
	private static final String logTag =  "MIBSyncData";
	
	static int getMaxAgeMillis() {
		return maxAgeMillis;
	}
	
	/**
	 * Tell whether the cached sync data is missing or older than the max age.
	 */
	static boolean isCacheOutdated(String uuid) {
	
		MIBSyncData cachedData = loadFromCache(uuid);
		
		if (cachedData == null) {
			MIBLog.logInfo(logTag, "No sync data found in cache");
			return true;
		}
	
		// Age in ms of the cached snapshot. For example, one stamped 65000 ms ago gives a delta of
		// 65000, which is more than 60000, so it is outdated; a delta of exactly 60000 still
		// counts as fresh.
		long delta = new Date().getTime() - cachedData.getGenDataTimeStamp();
		int maxAge = MIBSyncData.getMaxAgeMillis();
		
		if (delta > maxAge) {
			MIBLog.logInfo(logTag, "Sync data found in cache are out of date. Delta time is " + delta + " ms => more than "  + maxAge + " ms");
			return true;
		}
		
		MIBLog.logInfo(logTag, "Sync data found in cache aren't out of date. Delta time is " + delta + " ms => less than "  + maxAge + " ms");
		return false;
	}
	
	static MIBSyncData loadFromCache(String uuid) {
		String json = null;
            
		// Any failure, including a field missing from the JSON constructor's input, is logged and
		// gives null, so callers treat bad data like no data.
		try {
			
			json = SharedSecureSettings.getString("lastSyncData-" + uuid);
			if (json == null) {
				return null;
			}

			JSONObject jsonObj = new JSONObject(json);
                        
                MIBSyncData gmSyncData = new MIBSyncData(jsonObj);
                return gmSyncData;
		}
		catch(Exception ce) {
			MIBLog.logError(logTag, "Cannot deserialize json: " + json, ce);
			return null;
		}
    }
	
	@Override
	public int describeContents() {
		MIBLog.logEnter(logTag);
		return 0;
	}
	
	public long getBatteryLevel() {
		return batteryLevel;
	}
	
	public double getEnergyLevel() {
		return energyLevel;
	}
	
	public long getGenDataTimeStamp() {
		return genDataTimeStamp;
	}
	
	public double getLatitude() {
		return latitude;
	}
	
	public double getLongitude() {
		return longitude;
	}
	
	public long getMileage() {
		return mileage;
	}
	
	public JSONObject toJSON() {
	
		JSONObject json = new JSONObject();
                        
		// Age in minutes at the moment of serializing. For example, 100000 ms gives 1.666..., and
		// Math.round(16.67) / 10 gives 1.7 for cacheDataAge.
		double deltaTimeMinutes = (new Date().getTime() - genDataTimeStamp) / (double) 60000;
		
		try {
			json.put("genDataTimeStamp", genDataTimeStamp);
			json.put("batteryLevel", batteryLevel);
			json.put("energyLevel", energyLevel);
			json.put("mileage", mileage);
                        
			json.put("latitude", latitude);
			json.put("longitude", longitude);
			
			// cacheDataAge is informational only, because the JSON constructor does not read it
			// back.
			json.put("cacheDataAge", Math.round(deltaTimeMinutes * 10) / 10D);

		}
		catch(Exception ce) {
		}
                        
		return json;
	}
	
	@Override
	public String toString() {
		// toString is the JSON form, so storeToCache persists exactly what toJSON produces.
		return this.toJSON().toString();
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		MIBLog.logEnter(logTag);
			
		// The write order must match the read order in the Parcel constructor (timestamp, battery,
		// energy, mileage, latitude, longitude); changing one without the other scrambles the
		// fields.
		dest.writeLong(  genDataTimeStamp);
		dest.writeLong(  batteryLevel);
		dest.writeDouble( energyLevel);
		dest.writeLong(  mileage);
		
		dest.writeDouble( getLatitude());
		dest.writeDouble( getLongitude());
	}
	
	/**
	 * Required by Parcelable; it rebuilds instances through the private Parcel constructor.
	 */
	public static final  Parcelable.Creator<MIBSyncData> CREATOR = new  Parcelable.Creator<MIBSyncData>() {
        public MIBSyncData createFromParcel(Parcel in) {
			MIBLog.logEnter(logTag);
            return new MIBSyncData(in);
        }

        public MIBSyncData[] newArray(int size) {
			MIBLog.logEnter(logTag);
            return new MIBSyncData[size];
        }
    };
    
	/**
	 * Constructor with an inSyncData
	 */
    MIBSyncData(InsyncData syncData) {
		MIBLog.logEnter(logTag);
	    
        // Stamped with the current time rather than any time taken from syncData, so the cache age
        // measures time since this snapshot was made.
        genDataTimeStamp = new Date().getTime();
        
        batteryLevel = syncData.getBatteryLevel();            
		// The energy level comes from the fuel level, and the mileage from the total distance
		// driven.
		energyLevel = syncData.getFuelLevel();
		mileage = syncData.getTotalDistanceDriven();

		latitude = syncData.getLatitude();
		longitude = syncData.getLongitude();
    }

	static void setMaxAgeMillis(int ms) {
		maxAgeMillis = ms;
	}

	/**
	 * Store the MIBSyncData in cache
	 */
	void storeToCache(String uuid) {

		// Uses the same per-uuid key prefix that loadFromCache reads; a failure is only logged.
		try {
                
			final String jsonData = this.toString();
			MIBLog.logInfo(logTag, "Store sync data in cache: " + jsonData);
                    
			SharedSecureSettings.putString("lastSyncData-" + uuid, jsonData);
		}
		catch(Exception ce) {
			MIBLog.logError(logTag, "StoreToCache: cannot add syncData", ce);
		}
	}
	
	/**
	 * Tell whether the given sync data has the same values as this one.
	 */
	boolean isSameAs(MIBSyncData newSyncData) {

		// The checks stop at the first differing field, in the order mileage, longitude, latitude,
		// energy, battery. The timestamp is not compared, doubles must match exactly, and
		// newSyncData must not be null.
		if (this.mileage != newSyncData.mileage) {
			MIBLog.logInfo(logTag, "Mileage has changed: " + newSyncData.mileage + " / " + this.mileage);
			return false;
		}
		
		if (this.longitude != newSyncData.longitude) {
			MIBLog.logInfo(logTag, "Longitude has changed: " + newSyncData.longitude + " / " + this.longitude);
			return false;
		}

		if (this.latitude != newSyncData.latitude) {
			MIBLog.logInfo(logTag, "Latitude has changed: " + newSyncData.latitude + " / " + this.latitude);
			return false;
		}
		
		if (this.energyLevel != newSyncData.energyLevel) {
			MIBLog.logInfo(logTag, "EnergyLevel has changed: " + newSyncData.energyLevel + " / " + this.energyLevel);
			return false;
		}
		
		if (this.batteryLevel != newSyncData.batteryLevel) {
			MIBLog.logInfo(logTag, "BatteryLevel has changed: " + newSyncData.batteryLevel + " / " + this.batteryLevel);
			return false;
		}
		
		MIBLog.logInfo(logTag, "Compare sync data: haven't changed");
		return true;
	}
	
	/**
	 * Throws JSONException when any of the six fields is missing or not numeric; the order of
	 * fields in the JSON does not matter.
	 */
	MIBSyncData(JSONObject json) throws JSONException {

		batteryLevel = json.getLong("batteryLevel");
		energyLevel   = json.getDouble("energyLevel");
		genDataTimeStamp = json.getLong("genDataTimeStamp");
		
		latitude = json.getDouble("latitude");
		longitude  = json.getDouble("longitude");
		mileage = json.getLong("mileage");
	}
	
	/**
	 * Reads the fields in the same order that writeToParcel writes them.
	 */
	private MIBSyncData(Parcel in) {
		
		MIBLog.logEnter(logTag);
		
		genDataTimeStamp =  in.readLong();
		batteryLevel =  in.readLong();
		energyLevel =  in.readDouble();
		mileage =  in.readLong();
		
		latitude = in.readDouble();
		longitude = in.readDouble();
    }

}
