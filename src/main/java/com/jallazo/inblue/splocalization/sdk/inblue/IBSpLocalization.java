/*
 * Runs the INBLUE localization for a set of vehicles on top of InBlueComLib. The constructor
 * registers a scan listener with the com lib, builds the movement manager, position tracker and
 * calibration manager in dependency order, and subscribes to the tracker's state stream. start and
 * stop add or remove a CIDPU in activeDevices, which decides which scans reach the tracker. Each
 * tracker emission becomes an INSIDE or OUT_OF_ZONE IBLocDevice for the LocalizationListener, and
 * calibrateWith turns a calibration result into DONE, NOT_POSSIBLE or NOT_DONE. Settings and
 * calibration RSSI are read and written per vehicle on the tracker and the calibration manager.
 */
package com.jallazo.inblue.splocalization.sdk.inblue;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLibListener;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueConnection;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueDevice;
import com.jallazo.inblue.communication.vehicle.sdk.ScanInfo;
import com.jallazo.inblue.splocalization.sdk.inblue.buffer.CalibManager;
import com.jallazo.inblue.splocalization.sdk.inblue.buffer.LocationManager2;
import com.jallazo.inblue.splocalization.sdk.inblue.motion.MovementManager;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;

public final class IBSpLocalization
{
	/**
	 * NO_ERROR is the only constant. SpLocalizationLib maps it by ordinal to its own Error enum,
	 * so both enums must keep the same order.
	 */
	public enum Error implements Parcelable
	{
		NO_ERROR;

		static Error fromOrdinal(int value)
		{
			if (value >= 0 && value < IBSpLocalization.Error.values().length)
				return IBSpLocalization.Error.values()[value];
			else
				return null;
		}

		public static final Creator<IBSpLocalization.Error> CREATOR = new Creator<IBSpLocalization.Error>()
		{
			@Override
			public IBSpLocalization.Error createFromParcel(Parcel in)
			{
				return readFromParcel(in);
			}

			public IBSpLocalization.Error[] createArray(int size)
			{
				return new IBSpLocalization.Error[size];
			}

			public IBSpLocalization.Error readFromParcel(Parcel in)
			{
				return IBSpLocalization.Error.fromOrdinal(in.readInt());
			}

			@Override
			public IBSpLocalization.Error[] newArray(int size)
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
	 * calibrateWith reports DONE when calibration emits true, NOT_POSSIBLE when it emits false and
	 * NOT_DONE when it fails. SpLocalizationLib maps these by ordinal, so their order must match
	 * its CalibrationEvent.
	 */
	public enum CalibrationEvent implements Parcelable
	{
		DONE,
		NOT_DONE,
		NOT_POSSIBLE;

		static CalibrationEvent fromOrdinal(int value)
		{
			if (value >= 0 && value < IBSpLocalization.CalibrationEvent.values().length)
				return IBSpLocalization.CalibrationEvent.values()[value];
			else
				return null;
		}

		public static final Creator<IBSpLocalization.CalibrationEvent> CREATOR = new Creator<IBSpLocalization.CalibrationEvent>()
		{
			@Override
			public IBSpLocalization.CalibrationEvent createFromParcel(Parcel in)
			{
				return readFromParcel(in);
			}

			public IBSpLocalization.CalibrationEvent[] createArray(int size)
			{
				return new IBSpLocalization.CalibrationEvent[size];
			}

			public IBSpLocalization.CalibrationEvent readFromParcel(Parcel in)
			{
				return IBSpLocalization.CalibrationEvent.fromOrdinal(in.readInt());
			}

			@Override
			public IBSpLocalization.CalibrationEvent[] newArray(int size)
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
     * Plain mutable holder of one reading: vehicle, antenna, advertising channel and RSSI.
     */
    public static class ScanSample
	{
		public String cidpu;
		public ScanInfo.AntennaId antennaId;
		public ScanInfo.ChannelId channelId;
		public float rssi;

		public ScanSample(String cidpu, ScanInfo.AntennaId antennaId, ScanInfo.ChannelId channelId, float rssi)
		{
			this.cidpu = cidpu;
			this.antennaId = antennaId;
			this.channelId = channelId;
			this.rssi = rssi;
		}
	}

	private static final String LOG_TAG = "SpLocalization";

	// listener for SpLocalization
	private LocalizationListener listener;
	private InBlueComLib         comLib;
	private Context              context;
    /**
     * Holds the CIDPUs that were started and not yet stopped; every scan event checks this list.
     * Being a list, it keeps duplicates, so a vehicle started twice needs two stop calls before
     * its scans are dropped.
     */
    private ArrayList<String> activeDevices;

	// Motion
	private MovementManager movementManager;

	private LocationManager2 positionTracker;
    private CalibManager     calibrationManager;

    // Listener for onScanEvent() callbacks - new scan event was recognized
    InBlueComLibListener scanListener = new InBlueComLibListener()
	{
		// Only onScanEvent does work; the pairing, connection, error, status and data callbacks
		// are left empty.
		@Override
		public void onPairingEvent(InBlueConnection connection, String cidpu, InBlueComLib.PairingEvent event)
		{

		}

		@Override
		public void onConnectionEvent(final InBlueConnection connection)
		{
		}

		/**
		 * Forwards the scans of the active devices to the position tracker.
		 *
		 * @param scanDevice The scanned device
		 */
		@Override
		public void onScanEvent(final InBlueDevice scanDevice)
		{
			LogManager.i(LOG_TAG,"Scan: " + scanDevice.getCidpu());
			// Every scan is logged, but only vehicles in activeDevices are passed to the tracker.
			// The contains check runs once per scan and takes time linear in the number of started
			// vehicles.
			if (activeDevices.contains(scanDevice.getCidpu()))
				positionTracker.processDevice(scanDevice);
		}

		@Override
		public void onError(InBlueComLib.Error error)
		{

		}

		@Override
		public void onDeviceStatusEvent(InBlueDevice device)
		{

		}

		@Override
		public void onDataReceived(InBlueConnection connection, InBlueComLib.ApplicationId applicationId, byte[] data)
		{

		}
	};

	/**
	 * IBSpLocalization C'tor - initializing the motion, position and calibration managers.
	 *
	 * @param context  The app's context
	 */
	public IBSpLocalization(Context context, LocalizationListener listener, InBlueComLib comLib)
	{
		this.listener = listener;
		this.comLib = comLib;
		this.context = context;

		this.activeDevices = new ArrayList<>();

		// From here on the com lib's scan callbacks reach onScanEvent, which does its own
		// filtering against activeDevices.
		comLib.addListener(scanListener);

		// Order follows the dependencies: the tracker needs the movement manager, and the
		// calibration manager needs the tracker.
		this.movementManager = new MovementManager(this.context);
		this.positionTracker = new LocationManager2(this.context, movementManager);
		this.calibrationManager = new CalibManager(this.context, positionTracker);

        // Each emission is cast to LocationManager2.RssiDevice, so the tracker's state stream must
        // carry only that type or onNext throws ClassCastException.
        this.positionTracker.getStateObservable()
				                    .subscribe(new Observer<Object>()
				                    {
                                        private void processStartPosition(LocationManager2.RssiDevice rssiDevice)
					                    {
                                            LogManager.i(LOG_TAG, "onStartPositionObservable onNext()");
											// Only two zones are reported here: INSIDE when
											// isCombinedReady() is true, otherwise OUT_OF_ZONE.
											// The RSSI is the device's latest scan value, the
											// buffer size and slow flag come from its buffer, and
											// accuracy and distance are always 0.
											if(rssiDevice.isCombinedReady())
												listener.onNewPosition(
														new IBLocDevice(rssiDevice.getDevice().getCidpu(),
																rssiDevice.getDevice().getScanInfo().getAntennaId(),
																rssiDevice.getDevice().getScanInfo().getChannelId(),
																IBLocDevice.SpPosition.INSIDE,
																rssiDevice.getDevice().getRssi(),
																0,
																0,
																rssiDevice.getBuffer().getSize(),
																rssiDevice.getBuffer().isSlow()));
											else
												listener.onNewPosition(
														new IBLocDevice(rssiDevice.getDevice().getCidpu(),
																rssiDevice.getDevice().getScanInfo().getAntennaId(),
																rssiDevice.getDevice().getScanInfo().getChannelId(),
																IBLocDevice.SpPosition.OUT_OF_ZONE,
																rssiDevice.getDevice().getRssi(),
																0,
																0,
																rssiDevice.getBuffer().getSize(),
																rssiDevice.getBuffer().isSlow()));
					                    }

										@Override
										public void onSubscribe(Disposable d)
										{
                                            LogManager.i(LOG_TAG, "onStartPositionObservable onSubscribe()");
										}

										@Override
										public void onNext(Object value)
										{
                                            processStartPosition((LocationManager2.RssiDevice) value);
										}

										@Override
										public void onError(Throwable e)
										{
											// The error is only logged and the listener hears
											// nothing. Under the RxJava contract, the stream emits
											// no further positions after onError.
											LogManager.e(LOG_TAG, "onStartPositionObservable() onError(): " + e.getMessage());
										}

										@Override
										public void onComplete()
										{
                                            LogManager.i(LOG_TAG, "onStartPositionObservable onComplete()");
				                    	}
				                    });
	}

	/**
	 * Stop the Localization algorithm.
	 * @param cidpu CIDPU of the vehicle.
	 */
	public void stop(String cidpu)
	{
		LogManager.i(LOG_TAG, "Stop the localization: " + cidpu);
		// ArrayList.remove takes out one occurrence and does nothing for a CIDPU that was never
		// started; the tracker's state is left as it is.
		activeDevices.remove(cidpu);
	}

    /**
	 * Start the Localization algorithm.
	 *
	 * @param cidpu CIDPU of the vehicle.
	 */
	public void start(String cidpu, boolean forceUpdate)
	{
		LogManager.i(LOG_TAG, "Start the localization: " + cidpu);
		// forceUpdate is set on the single shared tracker, so the last start call decides it for
		// every active vehicle.
		positionTracker.setForceUpdate(forceUpdate);
        activeDevices.add(cidpu);
	}

	public void calibrateWith(String cidpu)
	{
		LogManager.i(LOG_TAG, "Calibrate the smartphone with: " + cidpu);
		// The device comes from the com lib's own list, and whatever it returns for an unknown
		// CIDPU is passed on to the calibration manager.
		InBlueDevice device = comLib.getDevice(cidpu);
		calibrationManager.calibrate(device, cidpu)
				          .subscribe(new Observer<Object>()
				          {
                              private void onCalibrated(Boolean value)
					          {
                                  LogManager.i(LOG_TAG, "calibrateWith onNext()");
                                  // The emitted Boolean is unboxed here, so a null value would
                                  // throw instead of reporting an event.
                                  if(value)
						          {
							          listener.onCalibrationEvent(cidpu, CalibrationEvent.DONE);
							          // After DONE the listener also gets a synthetic INSIDE
							          // position with antenna 1, channel 37 and zeroed readings,
							          // and only then is the tracker reset.
							          listener.onNewPosition(
									          new IBLocDevice(
											          cidpu,
											          ScanInfo.AntennaId.ANTENNA_1,
											          ScanInfo.ChannelId.CHANNEL_37,
                                                             IBLocDevice.SpPosition.INSIDE,
											          0, 0, 0, 0, false));

							          positionTracker.reset();
						          }
						          else
						          {
							          // A false result means calibration could not be performed;
							          // no position is sent and the tracker is not reset.
							          listener.onCalibrationEvent(cidpu, CalibrationEvent.NOT_POSSIBLE);
                                      LogManager.i(LOG_TAG, "calibrateWith onNext(): calibration not possible");
                                  }
                              }

                              @Override
                              public void onSubscribe(Disposable d)
                              {
                                  LogManager.i(LOG_TAG, "calibrateWith onSubscribe()");
                              }

                              @Override
                              public void onNext(Object value)
                              {
                                  onCalibrated((Boolean) value);
                              }

                              @Override
                              public void onError(Throwable e)
                              {
                                  LogManager.e(LOG_TAG, "calibrateWith() onError(): " + e.getMessage());
                                  // A failed calibration stream maps to NOT_DONE, which is kept
                                  // distinct from NOT_POSSIBLE for a false result.
                                  listener.onCalibrationEvent(cidpu, CalibrationEvent.NOT_DONE);
                              }

                              @Override
                              public void onComplete()
                              {
                                  LogManager.i(LOG_TAG, "calibrateWith onComplete()");
								}
                          });
	}

	/**
	 * Get the calibration RSSI of the vehicle on a channel.
	 *
	 * @param channel The channel of the calibration.
	 */
	public float getCalibrationRssi(String cidpu, ScanInfo.ChannelId channel)
	{
		// Reads the per-vehicle, per-channel value held by the calibration manager;
		// SpLocalizationLib returns 0 instead when the algorithm is not INBLUE.
		return calibrationManager.getChannelRssi(cidpu, channel);
	}

	/**
	 * Set the value to calibrate for localization.
	 *
	 * @param rssi    The calibration RSSI value for the vehicle.
	 * @param channel The channel to calibrate.
	 */
	public void setCalibrationRssi(String cidpu, ScanInfo.ChannelId channel, float rssi)
	{
		// CalibManager takes the RSSI before the channel, the reverse of this method's parameter
		// order.
		calibrationManager.saveChannelRssi(cidpu, rssi, channel);
	}

	public boolean isCalibrated(String cidpu)
	{
		return calibrationManager.isCalibrated(cidpu);
	}

	/**
	 * Remove the calibration of the vehicle in parameter.
	 *
	 * @param cidpu CIDPU of the vehicle.
	 */
	public void removeCalibration(String cidpu)
	{
		// remove the calibration on each advertising channel
		calibrationManager.removeChannelRssi(cidpu, ScanInfo.ChannelId.CHANNEL_37);
		// Calibration is cleared on all three BLE advertising channels, 37, 38 and 39, with one
		// call each.
		calibrationManager.removeChannelRssi(cidpu, ScanInfo.ChannelId.CHANNEL_38);
		calibrationManager.removeChannelRssi(cidpu, ScanInfo.ChannelId.CHANNEL_39);
	}

	/**
	 * @return Whether the motion manager considers the phone immobile.
	 */
	@Deprecated
	public boolean isImmobile()
	{
		return movementManager.isImmobile();
	}

	public IBLocSettings getSettings(String cidpu)
	{
		// Built fresh from the tracker's per-vehicle values in the order approach, leave,
		// ponderator min, ponderator max. Changing the returned object does not change the
		// tracker.
		return new IBLocSettings(
				this.positionTracker.getStartApproachRssi(cidpu),
				this.positionTracker.getStartLeaveRssi(cidpu),
				this.positionTracker.getPonderatorMin(cidpu),
				this.positionTracker.getPonderatorMax(cidpu));
	}

	/**
	 * Set the new settings of the algorithm.
	 *
	 * @param cidpu           CIDPU of the vehicle.
	 * @param localizationSettings {@link IBLocSettings} The new settings.
	 */
	public void setSettings(String cidpu, IBLocSettings localizationSettings)
	{
		// The approach and leave offsets are stored on the tracker as its start-approach and
		// start-leave RSSI values for this vehicle.
		this.positionTracker.setStartApproachRssi(cidpu, localizationSettings.getApproachOffset());
		this.positionTracker.setStartLeaveRssi(cidpu, localizationSettings.getLeaveOffset());
		this.positionTracker.setPonderatorMin(cidpu, localizationSettings.getPonderatorMin());
		this.positionTracker.setPonderatorMax(cidpu, localizationSettings.getPonderatorMax());
		// The tracker is reset once, after all four values are written, rather than after each
		// setter.
		this.positionTracker.reset();
	}
}
