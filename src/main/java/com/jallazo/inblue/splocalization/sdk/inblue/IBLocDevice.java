/*
 * Position report passed from IBSpLocalization to its LocalizationListener. It holds the same
 * values as the public LocDevice: zone, RSSI, accuracy, distance, buffer size, slow channel switch
 * flag, antenna, channel and vehicle CIDPU. SpLocalizationLib converts each instance to a
 * LocDevice and maps SpPosition by ordinal, so the constant order here must match
 * LocDevice.SpPosition. Unlike LocDevice, it also lets the RSSI be replaced after construction.
 */
package com.jallazo.inblue.splocalization.sdk.inblue;

import android.os.Parcel;
import android.os.Parcelable;

import com.jallazo.inblue.communication.vehicle.sdk.ScanInfo;

public class IBLocDevice
{
	/**
	 * IBSpLocalization sets only INSIDE or OUT_OF_ZONE; the full list is kept so ordinals line up
	 * with LocDevice.SpPosition.
	 */
	public enum SpPosition implements Parcelable
	{
		INSIDE,
		AROUND_FRONT,
		AROUND_LEFT,
		AROUND_RIGHT,
		AROUND_BACK,
		OUT_OF_ZONE;

		/**
		 * Out-of-range values such as -1 or 6 give null instead of an exception.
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
			dest.writeInt(ordinal());
		}
	}

	private boolean deviceChannelSwitchIsSlow;

	// Phone position
	private IBLocDevice.SpPosition spPosition;

	private int bufferSize;

	private int accuracy;

	private float rssi;

	private float distance;

	private ScanInfo.AntennaId antennaId;

	private ScanInfo.ChannelId channelId;

	// CIDPU of the vehicle
	private String cidpu;

	/**
	 * IBSpLocalization passes 0 for accuracy and distance in every instance it builds.
	 */
	public IBLocDevice(String cidpu, ScanInfo.AntennaId antennaId, ScanInfo.ChannelId channelId,
	                 IBLocDevice.SpPosition spPosition, float rssi, int accuracy, float distance, int bufferSize,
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

	public String getCidpu()
	{
		return cidpu;
	}

	/**
	 * RSSI is the only reading that can change after construction; cidpu is the other field with a
	 * setter.
	 */
	public void setRssi(float rssi)
	{
		this.rssi = rssi;
	}

	public void setCidpu(String cidpu)
	{
		this.cidpu = cidpu;
	}

	public IBLocDevice.SpPosition getSpPosition()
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

	public ScanInfo.ChannelId getChannelId()
	{
		return channelId;
	}

	public ScanInfo.AntennaId getAntennaId()
	{
		return antennaId;
	}

	public int getBufferSize()
	{
		return bufferSize;
	}

	public boolean isDeviceChannelSwitchIsSlow()
	{
		return deviceChannelSwitchIsSlow;
	}
}
