/*
 * Wraps Android location access in RxJava 1 observables and blocking calls.
 * getBestLastKnownLocation reads the fused provider's last location with a one-second wait and
 * falls back to the most accurate last known fix among enabled LocationManager providers;
 * getBestLastKnownLocationObservable repeats that call per subscriber. startObservingLocations
 * registers a LocationCallback with the fused client using one fixed balanced-power request, and
 * observeGPSNavigationProviderStatus re-checks the location setting and permissions on every
 * provider-change broadcast. Both streaming observables tear down their registration through
 * unsubscribeInUIThread, so removal runs on the main thread.
 */
package com.caltelix.mia.rxlocation;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.caltelix.mia.rxlocation.exception.RxLocationException;

import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.subscriptions.Subscriptions;

public class RxLocation {

	/**
	 * Values are milliseconds as given to LocationRequest: 900000 asks for an update about every
	 * 15 minutes, and 60000 keeps delivery to at most one per minute even when locations are
	 * available sooner.
	 */
	private final static long LOCATION_REQUEST_INTERVAL = 900000;
	private final static long LOCATION_REQUEST_FASTEST_INTERVAL = 60000;

	private Context mContext;
	private LocationManager mLocationManager;
	private FusedLocationProviderClient mFusedLocationProviderClient;
	private boolean mLocationAvailability;
	private LocationRequest mLocationRequest;
	// Flag for network status
	private boolean networkProviderEnabled = false;
	// Flag for GPS status
	private boolean gpsProviderEnabled = false;
	/**
	 * Read once in the constructor, and createLocationsObservable checks only this cached code, so
	 * a Play services install or update after construction is not seen by this instance.
	 */
	private int mGooglePlayServicesAvailability;


	public RxLocation(Context context, LocationManager locationManager) {
		this.mContext = context;
		this.mLocationManager = locationManager;
		this.mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context);
		this.mGooglePlayServicesAvailability = GoogleApiAvailability.getInstance()
				.isGooglePlayServicesAvailable(mContext);
		this.mLocationRequest = initLocationRequest();
	}

	private LocationRequest initLocationRequest() {
		LocationRequest locationRequest = LocationRequest.create();
		locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
		locationRequest.setInterval(LOCATION_REQUEST_INTERVAL);
		locationRequest.setFastestInterval(LOCATION_REQUEST_FASTEST_INTERVAL);
		return locationRequest;
	}


	/**
	 * Methode um zu pruefen, ob Location-Services verfuegbar sind
	 *
	 * @return true, wenn Location-Services verfuegbar sind, andernfalls false
	 */
	public boolean isLocationServicesAvailable() {
		// If the setting is missing, locationMode stays 0, which is LOCATION_MODE_OFF, so services
		// are reported unavailable.
		int locationMode = 0;
		try {
			locationMode = Settings.Secure.getInt(mContext.getContentResolver(), Settings.Secure.LOCATION_MODE);

		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}

		boolean isLocationServiceAvailable = (locationMode != Settings.Secure.LOCATION_MODE_OFF);
		boolean isCoarseLocationPermissionGracnted = ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) ==
				PackageManager.PERMISSION_GRANTED;
		boolean isFineLocationPermissionGracnted = ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) ==
				PackageManager.PERMISSION_GRANTED;


		// All three must hold: location switched on with only coarse permission granted still
		// returns false.
		return isLocationServiceAvailable && isCoarseLocationPermissionGracnted && isFineLocationPermissionGracnted;
	}


	/**
	 * Returns the last known location. The fused provider is asked first (blocking, with a timeout);
	 * if it yields nothing, the most accurate last known location of the enabled providers is used.
	 */
	public Location getBestLastKnownLocation() throws RxLocationException {


		// Check for device permissions
		if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) !=
				PackageManager.PERMISSION_GRANTED ||
				ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) !=
						PackageManager.PERMISSION_GRANTED) {
			throw new RxLocationException(RxLocationException.ErrorType.LOCATION_PERMISSION_DENIED);
		}

		Location resultLocation = null;

		List<String> providers = mLocationManager.getProviders(true);

		Task<Location> locationTask = mFusedLocationProviderClient.getLastLocation();
		try {
			final int LAST_KNOWN_LOCATION_TIMEOUT = 1000;

			// Blocks the calling thread for up to 1000 ms; a timeout, an interrupted wait, a
			// failed task, or Tasks.await refusing to run on the main thread all land in the catch
			// and fall through to the provider scan, as does a null result.
			Location location = Tasks.await(locationTask, LAST_KNOWN_LOCATION_TIMEOUT, TimeUnit.MILLISECONDS);

			if (location != null) {
				return location;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		for (String provider : providers) {
			Location l = mLocationManager.getLastKnownLocation(provider);
			if (l == null)
				continue;
			// Lower getAccuracy is a tighter radius, so with a gps fix of 30 m and a network fix
			// of 500 m the gps fix wins; on equal accuracy the provider listed first is kept.
			if (resultLocation == null || l.getAccuracy() < resultLocation.getAccuracy()) {
				resultLocation = l;
			}
		}

		if (resultLocation != null) {
			return resultLocation;
		} else {
			Log.e("Location", "returning null");
			throw new RxLocationException(RxLocationException.ErrorType.LOCATION_IS_NULL);
		}
	}

	public Observable<Location> getBestLastKnownLocationObservable() {
		// defer plus create runs the blocking lookup anew for each subscription, on the
		// subscribing thread unless a scheduler is applied. Any RxLocationException, including a
		// permission denial, reaches the subscriber as LOCATION_IS_NULL.
		return Observable.defer(() -> Observable.create(subscriber -> {
			try {
				Location lastKnownLocation = getBestLastKnownLocation();
				subscriber.onNext(lastKnownLocation);
			} catch (RxLocationException e) {
				subscriber.onError(new RxLocationException(RxLocationException.ErrorType.LOCATION_IS_NULL));
			} finally {
				subscriber.onCompleted();
			}
		}));
	}

	public Observable<Location> startObservingLocations() {
		return createLocationsObservable();
	}

	/**
	 * Create a location observable for location updates
	 *
	 * @return observable emitting location objects fetched by device
	 */

	@SuppressLint("MissingPermission")
	private Observable<Location> createLocationsObservable() {
		return Observable.defer(() -> Observable.create(subscriber -> {

			// Unlike getBestLastKnownLocation, this goes ahead if either fine or coarse permission
			// is granted; only when both are missing does it error before touching the fused
			// client.
			if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) !=
					PackageManager.PERMISSION_GRANTED &&
					ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) !=
							PackageManager.PERMISSION_GRANTED) {
				subscriber.onError(new RxLocationException(RxLocationException.ErrorType.LOCATION_PERMISSION_DENIED));
				return;
			}

			// Only these two cached codes block updates; any other code still goes on to
			// requestLocationUpdates.
			if (mGooglePlayServicesAvailability == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
					|| mGooglePlayServicesAvailability == ConnectionResult.SERVICE_MISSING) {
				Log.d("RxLocation", "" + mGooglePlayServicesAvailability);
				subscriber.onError(new RxLocationException(RxLocationException.ErrorType.PLAY_SERVICES_OUT_DATED));

			} else {
				LocationCallback locationCallback = createLocationCallback(subscriber);
				mFusedLocationProviderClient.requestLocationUpdates(mLocationRequest, locationCallback, Looper.getMainLooper());
				// Updates arrive on the main looper whatever subscribeOn says, and this removal is
				// tied to this subscriber's callback only, so other subscriptions keep receiving.
				subscriber.add(unsubscribeInUIThread(() -> mFusedLocationProviderClient
						.removeLocationUpdates(locationCallback)));

			}

		}));
	}

	/**
	 * Convenience method to create a location emitting the location and if defined the location availability
	 */
	@NonNull
	private LocationCallback createLocationCallback(Subscriber<? super Location> pSubscriber) {
		return new LocationCallback() {
			@Override
			public void onLocationAvailability(LocationAvailability pLocationAvailability) {

				if (pLocationAvailability == null) {
					return;
				}

				mLocationAvailability = pLocationAvailability.isLocationAvailable();

			}

			@Override
			public void onLocationResult(LocationResult pLocationResult) {

				if (pLocationResult == null) {

					pSubscriber.onError(new RxLocationException(RxLocationException.ErrorType.LOCATION_IS_NULL));

				} else {

					// Each location in a batch is emitted in order; a null entry sends onError and
					// the loop still goes on over the remaining entries.
					for (Location location : pLocationResult.getLocations()) {

						if (location == null) {

							pSubscriber.onError(new RxLocationException(RxLocationException.ErrorType.LOCATION_IS_NULL));
						} else {

							pSubscriber.onNext(location);

						}

					}

				}
			}
		};
	}

	public void setTrackingEnabled(String provider, boolean enable) {

	}

	private void setUpProviders(String provider, boolean enable) {
		// A name other than the network or gps provider leaves both flags unchanged; equals is
		// called on provider, so it must not be null.
		if (provider.equals(LocationManager.NETWORK_PROVIDER))
			this.networkProviderEnabled = enable;
		else if (provider.equals(LocationManager.GPS_PROVIDER))
			this.gpsProviderEnabled = enable;
	}

	/**
	 * Emits whether location services are available each time the location providers change.
	 */

	public Observable<Boolean> observeGPSNavigationProviderStatus() {
		// Not deferred and emits nothing on subscribe: the first value comes with the first
		// PROVIDERS_CHANGED broadcast after registration. Each subscription registers its own
		// receiver on mContext.
		return Observable.create(subscriber -> {
			final BroadcastReceiver gpsSwitchStateReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					subscriber.onNext(isLocationServicesAvailable());
				}
			};
			mContext.registerReceiver(gpsSwitchStateReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));

			subscriber.add(unsubscribeInUIThread(() -> mContext.unregisterReceiver(gpsSwitchStateReceiver)));
		});
	}

	/**
	 * Helper method to unsubscribe in ui thread as Subscription::unsubscribe should be executed on the main thread
	 *
	 * @param callback Implementation of action that should be executed on ui thread
	 * @return new Subscription Abstraction class that wraps back a {{@link Subscription}} implementation
	 */
	private Subscription unsubscribeInUIThread(final Action0 callback) {
		return Subscriptions.create(() -> {
			// On the main looper the callback runs at once; otherwise it is posted to a
			// main-thread worker, which unsubscribes itself after running it so it is not kept
			// alive.
			if (Looper.getMainLooper() == Looper.myLooper()) {
				callback.call();
			} else {
				final Scheduler.Worker worker = AndroidSchedulers.mainThread().createWorker();
				worker.schedule(() -> {
					callback.call();
					worker.unsubscribe();
				});
			}
		});
	}
}
