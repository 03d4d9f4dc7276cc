package com.jallazo.inblue.splocalization.sdk;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;
import com.jallazo.inblue.communication.vehicle.sdk.ScanInfo;
import com.jallazo.inblue.splocalization.sdk.inblue.IBLocDevice;
import com.jallazo.inblue.splocalization.sdk.inblue.IBLocSettings;
import com.jallazo.inblue.splocalization.sdk.inblue.IBSpLocalization;
import com.jallazo.inblue.splocalization.sdk.inblue.LocalizationListener;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

/**
 * Public facade. Calls reach IBSpLocalization only for INBLUE; for MULTI_BEACONS each method does
 * nothing or returns a default.
 */
public final class SpLocalizationLib
{
	/**
	 * Parcelled as its ordinal, so the order must stay stable.
	 */
	public enum AlgorithmType implements Parcelable
	{
		INBLUE,
		MULTI_BEACONS;

		static AlgorithmType fromOrdinal(int value)
		{
			if (value >= 0 && value < AlgorithmType.values().length)
				return AlgorithmType.values()[value];
			else
				return null;
		}

		public static final Creator<AlgorithmType> CREATOR = new Creator<AlgorithmType>()
		{
			@Override
			public AlgorithmType createFromParcel(Parcel in)
			{
				return readFromParcel(in);
			}

			public AlgorithmType[] createArray(int size)
			{
				return new AlgorithmType[size];
			}

			public AlgorithmType readFromParcel(Parcel in)
			{
				return AlgorithmType.fromOrdinal(in.readInt());
			}

			@Override
			public AlgorithmType[] newArray(int size)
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

	/**
	 * deviceListener maps IBSpLocalization.Error by ordinal, so both enums must list the same
	 * values in the same order. Otherwise fromOrdinal yields null.
	 */
	public enum Error implements Parcelable
	{
		NO_ERROR;

		static Error fromOrdinal(int value)
		{
			if (value >= 0 && value < Error.values().length)
				return Error.values()[value];
			else
				return null;
		}

		public static final Creator<Error> CREATOR = new Creator<Error>()
		{
			@Override
			public Error createFromParcel(Parcel in)
			{
				return readFromParcel(in);
			}

			public Error[] createArray(int size)
			{
				return new Error[size];
			}

			public Error readFromParcel(Parcel in)
			{
				return Error.fromOrdinal(in.readInt());
			}

			@Override
			public Error[] newArray(int size)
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

	/**
	 * Mapped by ordinal from IBSpLocalization.CalibrationEvent, so the order must match that enum.
	 */
	public enum CalibrationEvent implements Parcelable
	{
		DONE,
		NOT_DONE,
		NOT_POSSIBLE;

		static CalibrationEvent fromOrdinal(int value)
		{
			if (value >= 0 && value < CalibrationEvent.values().length)
				return CalibrationEvent.values()[value];
			else
				return null;
		}

		public static final Creator<CalibrationEvent> CREATOR = new Creator<CalibrationEvent>()
		{
			@Override
			public CalibrationEvent createFromParcel(Parcel in)
			{
				return readFromParcel(in);
			}

			public CalibrationEvent[] createArray(int size)
			{
				return new CalibrationEvent[size];
			}

			public CalibrationEvent readFromParcel(Parcel in)
			{
				return CalibrationEvent.fromOrdinal(in.readInt());
			}

			@Override
			public CalibrationEvent[] newArray(int size)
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

	// android tag
	private final static String LOG_TAG = "SpLocalization.Lib";

	// InBlueComLib version this lib is compatible with
	private static final String VERSION = "1.3.4";
	/**
	 * Null unless algorithmType is INBLUE; every use sits behind that check.
	 */
	private IBSpLocalization ibLocalization;

	// define the algorithm used
	private AlgorithmType algorithmType;

	// listener for SpLocalization
	private SpLocalizationLibListener listener;

	/**
	 * Translates internal callbacks to public types by ordinal. The listener is dereferenced on
	 * every callback, so it must be non-null.
	 */
	LocalizationListener deviceListener = new LocalizationListener()
	{
		@Override
		public void onNewPosition(IBLocDevice device)
		{
			listener.onNewPosition(new LocDevice(
					device.getCidpu(),
					device.getAntennaId(),
					device.getChannelId(),
					LocDevice.SpPosition.fromOrdinal(device.getSpPosition().ordinal()),
					device.getRssi(),
					device.getAccuracy(),
					device.getDistance(),
					device.getBufferSize(),
					device.isDeviceChannelSwitchIsSlow()));
		}

		@Override
		public void onError(IBSpLocalization.Error error)
		{
			listener.onError(Error.fromOrdinal(error.ordinal()));
		}

		@Override
		public void onCalibrationEvent(String cidpu, IBSpLocalization.CalibrationEvent event)
		{
			listener.onCalibrationEvent(cidpu, CalibrationEvent.fromOrdinal(event.ordinal()));
		}
	};

	/**
	 * SpLocalization C'tor - checks the InBlueComLib version and creates the localization algorithm.
	 *
	 * @param context        The app's context
	 * @param algorithmType  The type of algorithm used in the lib (iBlue Localization, or Multi Beacons Localization)
	 * @param scanListener   The listener, implements SpLocalizationLibListener
	 * @param inBlueComLibV2 A reference to InBlueComLib.
	 */
	public SpLocalizationLib(Context context, SpLocalizationLibListener scanListener, InBlueComLib inBlueComLibV2, AlgorithmType algorithmType)
	{
		// Only the major and minor parts must match: 1.3.9 is accepted against 1.3.4, while 1.4.0
		// is rejected. Both strings need at least two dot-separated parts.
		String[] currentVersion = InBlueComLib.getVersion().split("\\.");
		String[] referenceVersion = VERSION.split("\\.");

		if (currentVersion[0].equals(referenceVersion[0])
				&& currentVersion[1].equals(referenceVersion[1]))
		{
			// no need to be compatible in part 2 (bug fix)
			this.listener = scanListener;
			// Must be non-null, since every method calls equals on it.
			this.algorithmType = algorithmType;
			if (algorithmType.equals(AlgorithmType.INBLUE))
			{
				// The listener is assigned above first because deviceListener forwards to it.
				ibLocalization = new IBSpLocalization(context, deviceListener, inBlueComLibV2);
			}
		}
		else
		{
			// Thrown before any algorithm is created, so nothing is registered with InBlueComLib
			// on a mismatch.
			throw new RuntimeException("INTEGRATION ISSUE: " +
					"InBlueComLib version not compatible: " +
					InBlueComLib.getVersion() + " != " + SpLocalizationLib.VERSION);
		}
	}

	/**
	 * Calibrate the smartphone with the given vehicle.
	 *
	 * @param cidpu CIDPU of the vehicle.
	 */
	public void calibrateWith(final String cidpu)
	{
		LogManager.i(LOG_TAG, "Calibrate the smartphone with: " + cidpu);
		if (algorithmType.equals(AlgorithmType.INBLUE))
		{ ibLocalization.calibrateWith(cidpu); }
	}

	/**
	 * Stop to localize.
	 *
	 * @param cidpu The cidpu passed in the start function
	 */
	public void stop(String cidpu)
	{
		LogManager.i(LOG_TAG, "Stop the localization: " + cidpu);
		if (algorithmType.equals(AlgorithmType.INBLUE))
		{ ibLocalization.stop(cidpu); }
	}

	/**
	 * Begin to localize. Always pass force update at false.
	 */
	public void start(String cidpu)
	{
		start(cidpu, false);
	}

	/**
	 * Begin to localize with a force update.
	 *
	 * @param forceUpdate Force update flag passed to the position tracker
	 */
	public void start(String cidpu, boolean forceUpdate)
	{
		LogManager.i(LOG_TAG, "Start the localization: " + cidpu);
		if (algorithmType.equals(AlgorithmType.INBLUE))
		{ ibLocalization.start(cidpu, forceUpdate); }
	}

	/**
	 * @return The calibration RSSI of the vehicle on the channel, or 0 for other algorithms
	 */
	public float getCalibrationRssi(String vehicle, ScanInfo.ChannelId channel)
	{
		if (algorithmType.equals(AlgorithmType.INBLUE))
		{ return ibLocalization.getCalibrationRssi(vehicle, channel); }
		return 0;
	}

	/**
	 * Set RSSI for calibration
	 */
	public void setCalibrationRssi(String vehicle, ScanInfo.ChannelId channel, float rssi)
	{
		if (algorithmType.equals(AlgorithmType.INBLUE))
		{ ibLocalization.setCalibrationRssi(vehicle, channel, rssi); }
	}

	/**
	 * @return Release version of the current lib
	 */
	public String getVersion()
	{
		// Release of this lib. It is independent of VERSION, which names the InBlueComLib version
		// required.
		LogManager.i(LOG_TAG, "getVersion: " + "2.1.7");
		return "2.1.7";
	}

	/**
	 * @return Whether the vehicle is calibrated
	 */
	public boolean isCalibrated(String cidpu)
	{
		LogManager.i(LOG_TAG, "Check if " + cidpu + " is calibrated.");
		if (algorithmType.equals(AlgorithmType.INBLUE))
		{ return ibLocalization.isCalibrated(cidpu); }
		return false;
	}

	/**
	 * @return Whether the phone is considered immobile
	 */
	@Deprecated
	public boolean isImmobile()
	{
		if (algorithmType.equals(AlgorithmType.INBLUE))
		{ return ibLocalization.isImmobile(); }
		// Reports immobile when no algorithm is available.
		return true;
	}

	/**
	 * Remove the calibration for the vehicle.
	 */
	public void removeCalibration(String cidpu)
	{
		LogManager.i(LOG_TAG, "Stop the localization: " + cidpu);
		if (algorithmType.equals(AlgorithmType.INBLUE))
		{ ibLocalization.removeCalibration(cidpu); }
	}

	/**
	 * Set the settings of the algorithm in parameters.
	 *
	 * @param cidpu    Vehicle {@link String}
	 * @param settings The new settings
	 */
	public void setSettings(String cidpu, LocSettings settings)
	{
		// settings must be non-null; it is copied field by field.
		if (algorithmType.equals(AlgorithmType.INBLUE))
		{
			IBLocSettings ibSettings =
					new IBLocSettings(settings.getApproachOffset(),
							settings.getLeaveOffset(),
							settings.getPonderatorMin(),
							settings.getPonderatorMax());
			ibLocalization.setSettings(cidpu, ibSettings);
		}
	}

	/**
	 * Get the settings of the algorithm.
	 *
	 * @param cidpu Vehicle as {@link String}
	 * @return The current {@link LocSettings}, or default ones for other algorithms.
	 */
	public LocSettings getSettings(String cidpu)
	{
		if (algorithmType.equals(AlgorithmType.INBLUE))
		{
			IBLocSettings ibSettings = ibLocalization.getSettings(cidpu);
			return new LocSettings(ibSettings.getApproachOffset(), ibSettings.getLeaveOffset(), ibSettings.getPonderatorMin(), ibSettings.getPonderatorMax());
		}
		return new LocSettings();
	}
}
