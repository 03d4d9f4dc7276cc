/*
 * Carries one localization result to the app's SpLocalizationLibListener: the phone's zone
 * relative to a vehicle, the latest RSSI, accuracy, distance, sample buffer size and slow channel
 * switch flag, plus the antenna and channel the reading came from. SpLocalizationLib builds each
 * instance from an IBLocDevice field by field. It maps the nested SpPosition across by ordinal, so
 * the two SpPosition enums must keep the same constants in the same order. SpPosition is parcelled
 * as its bare ordinal.
 */
package com.jallazo.inblue.splocalization.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import com.jallazo.inblue.communication.vehicle.sdk.ScanInfo;

public class LocDevice
{
	public enum SpPosition implements Parcelable
	{
		INSIDE,
		AROUND_FRONT,
		AROUND_LEFT,
		AROUND_RIGHT,
		AROUND_BACK,
		OUT_OF_ZONE;

		/**
		 * Returns null rather than throwing for an out-of-range ordinal. With six constants only 0
		 * to 5 resolve, so -1 or 6 give null.
		 */
		static SpPosition fromOrdinal(int value)
		{
			if (value >= 0 && value < SpPosition.values().length)
				return SpPosition.values()[value];
			else
				return null;
		}

		public static final Creator<SpPosition> CREATOR = new Creator<SpPosition>()
		{
			@Override
			public SpPosition createFromParcel(Parcel in)
			{
				return readFromParcel(in);
			}

			public SpPosition[] createArray(int size)
			{
				return new SpPosition[size];
			}

			public SpPosition readFromParcel(Parcel in)
			{
				return SpPosition.fromOrdinal(in.readInt());
			}

			@Override
			public SpPosition[] newArray(int size)
			{
				return createArray(size);
			}
		};

		@Override
		public int describeContents()
		{
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			// Only the ordinal is written, so reordering or inserting constants changes what
			// existing parcels decode to.
			dest.writeInt(ordinal());
		}
	}

	private boolean deviceChannelSwitchIsSlow;

	// Phone position
	private SpPosition spPosition;

	private int bufferSize;

	private int accuracy;

	private float rssi;

	private float distance;

	private ScanInfo.AntennaId antennaId;

	private ScanInfo.ChannelId channelId;

	// CIDPU of the vehicle
	private String cidpu;

	public LocDevice(String cidpu, ScanInfo.AntennaId antennaId, ScanInfo.ChannelId channelId,
	                 LocDevice.SpPosition spPosition, float rssi, int accuracy, float distance, int bufferSize,
	                 boolean deviceChannelSwitchIsSlow)
	{
		this.cidpu = cidpu;
		this.antennaId = antennaId;
		this.channelId = channelId;
		this.spPosition = spPosition;
		this.rssi = rssi;
		this.accuracy = accuracy;
		this.distance = distance;
		this.bufferSize = bufferSize;
		this.deviceChannelSwitchIsSlow = deviceChannelSwitchIsSlow;
	}

	public LocDevice.SpPosition getSpPosition()
	{
		return spPosition;
	}

	public float getRssi()
	{
		return rssi;
	}

	public int getAccuracy()
	{
		return accuracy;
	}

	public float getDistance()
	{
		return distance;
	}

	public int getBufferSize()
	{
		return bufferSize;
	}

	public ScanInfo.ChannelId getChannelId()
	{
		return channelId;
	}

	/**
	 * cidpu is the only field with a setter; every other value is fixed at construction.
	 */
	public void setCidpu(String cidpu)
	{
		this.cidpu = cidpu;
	}

	public String getCidpu()
	{
		return cidpu;
	}

	public ScanInfo.AntennaId getAntennaId()
	{
		return antennaId;
	}

	public boolean isDeviceChannelSwitchIsSlow()
	{
		return deviceChannelSwitchIsSlow;
	}
}
