/*
 * Tracks the device position for observers, passing each new Location, or null when none is known,
 * as the notifyObservers argument. start, pause, resume and stop move between states kept in
 * started, paused and updatesActive. start registers for GPS or else network updates, and pause
 * drops to the passive provider or removes updates. resume re-reads the last known fix and
 * registers again, and stop clears everything. GPS provider callbacks switch to network when GPS
 * goes out of service and back when it becomes available.
 */
package de.dorsavex.asta_app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;

import java.util.Observable;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Verfolgt den Standort über GPS bzw. Netzwerk mit gestartet-/pausiert-Zuständen.
 * Als {@link java.util.Observable} teilt {@code LocationChecker} neue Standorte als {@code arg} mit.
 */
public class LocationChecker extends Observable implements LocationListener {
	LocationChecker(Activity activity) {
		locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// Asks for fine location permission when it is missing but does not wait for the answer.
		// Until it is granted, registering throws SecurityException, which requestUpdates turns
		// into false.
		if (lacksFineLocationPermission(activity))
			requestPermission(activity);
	}

	private boolean lacksFineLocationPermission(Activity activity) {
		int fineLocationPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
		if (fineLocationPermission != PackageManager.PERMISSION_GRANTED) return true;
		return false;
	}

	private Location fetchLastKnownLocation() {
		// Returns null unless some provider registration succeeded, which is why start sets
		// updatesActive before calling this.
		if (!updatesActive) return null;
		Log.v("LocationChecker", "fetchLastLocation");
		Location gps = null;
		try {
			gps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		} catch (SecurityException | IllegalArgumentException locationError) {
			Log.w("LocationChecker", "Couldn't get last GPS position", locationError);
		}
		Location network = null;
		try {
			network = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		} catch (SecurityException | IllegalArgumentException locationError) {
			Log.w("LocationChecker", "Couldn't get last network position", locationError);
		}
		if (gps == null) return network;
		if (network == null) return gps;
		// Prefers GPS unless the network fix is at least 10 s newer. With GPS at time 1000 and
		// network at 12000, the gap is 11000 ms, so network wins; with network at 9000, GPS wins.
		if (network.getTime() - gps.getTime() < 10 * 1000) return gps; // maximale Altersdifferenz: 10s
		return network;
	}

	private void requestPermission(Activity activity) {
		String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
		ActivityCompat.requestPermissions(activity, permissions, 1); // zum Anfragen des Standortzugriffs
	}

	private boolean requestUpdates(String provider) {
		try {
			// A null provider removes every registration of this listener. Otherwise, registering
			// this listener again replaces its earlier request. The method returns false when
			// permission is missing or the provider is unknown.
			if (provider == null) {
				locationManager.removeUpdates(this);
			} else {
				locationManager.requestLocationUpdates(provider, 3000, 1, this); // alle 3 s, ab 1 m Abstand
			}
			return true;
		} catch (SecurityException noLocationAccess) {
			Log.w("LocationChecker", "Access to location provider denied: " + provider);
		} catch (IllegalArgumentException noLocationProvider) {
			Log.w("LocationChecker", "Location provider unavailable: " + provider);
		}
		return false;
	}

	private void updateLocation(Location location) {
		// Compares references, not contents. Passing the same object again, or null twice in a
		// row, sends nothing, because Observable skips notification without setChanged.
		if (location != lastLocation) setChanged();
		lastLocation = location;
		notifyObservers(location);
	}

	public Location getLocation() {
		return lastLocation;
	}

	public boolean isGpsEnabled() {
		return gpsEnabled;
	}

	public void pause() {
		Log.v("LocationChecker", "pause");
		if (started && !paused) {
			paused = true;
			// Only when updates are running: it tries to keep passive updates, and if that fails
			// it removes all registrations and marks updates inactive.
			if (updatesActive && !requestUpdates(LocationManager.PASSIVE_PROVIDER)) {
				// Ohne passiven Provider gleich alle Updates abbestellen
				updatesActive = false;
				requestUpdates(null);
			}
		}
	}

	public void refresh() {
		// Re-sends the stored fix. With null, no change flag is set, so observers are not called.
		if (lastLocation != null) setChanged();
		notifyObservers(lastLocation);
	}

	public void resume() {
		Log.v("LocationChecker", "resume");
		if (started && paused) {
			paused = false;
			updateLocation(fetchLastKnownLocation());
			// Uses GPS first and falls back to network only when GPS registration fails.
			if (!requestUpdates(LocationManager.GPS_PROVIDER))
				requestUpdates(LocationManager.NETWORK_PROVIDER);
		}
	}

	public void start() {
		Log.v("LocationChecker", "start");
		if (!started) {
			started = true;
			paused = false;
			// Short-circuit: network is tried only if GPS registration fails.
			if (requestUpdates(LocationManager.GPS_PROVIDER) || requestUpdates(LocationManager.NETWORK_PROVIDER))
				updatesActive = true;
			// Must run after updatesActive is set; otherwise fetchLastKnownLocation would always
			// return null here.
			updateLocation(fetchLastKnownLocation());
		}
	}

	public void stop() {
		Log.v("LocationChecker", "stop");
		if (started) {
			started = false;
			updatesActive = false;
			// Observers receive null as their last value after stop.
			updateLocation(null);
			requestUpdates(null); // Um auf Nummer sicher zu gehen
		}
	}

	@Override public void onLocationChanged(Location location) {
		Log.v("LocationChecker", "onLocationChanged(" + location + ")");
		updateLocation(location);
	}

	@Override public void onProviderDisabled(String provider) {
		Log.v("LocationChecker", "onProviderDisabled(" + provider + ")");
		// Only GPS is tracked. The change is forwarded as a status event so that both paths share
		// the fallback logic.
		if (provider.equals(LocationManager.GPS_PROVIDER)) {
			gpsEnabled = false;
			onStatusChanged(provider, LocationProvider.OUT_OF_SERVICE, null);
		}
	}

	@Override public void onProviderEnabled(String provider) {
		Log.v("LocationChecker", "onProviderEnabled(" + provider + ")");
		if (provider.equals(LocationManager.GPS_PROVIDER)) {
			gpsEnabled = true;
			onStatusChanged(provider, LocationProvider.AVAILABLE, null);
		}
	}

	@Override public void onStatusChanged(String provider, int status, Bundle extras) {
		Log.v("LocationChecker", "onStatusChanged(" + provider + "," + Integer.toString(status) + ")");
		// Ignored while stopped or paused, so the passive registration made by pause is not
		// overridden.
		if (started && !paused && provider.equals(LocationManager.GPS_PROVIDER)) {
			switch (status) {
				case LocationProvider.AVAILABLE: requestUpdates(LocationManager.GPS_PROVIDER); break;
				case LocationProvider.OUT_OF_SERVICE:
					// Falls through: after switching to network, the last location is cleared, as
					// on a temporary outage.
					requestUpdates(LocationManager.NETWORK_PROVIDER);
					//noinspection fallthrough
				case LocationProvider.TEMPORARILY_UNAVAILABLE: updateLocation(null); break;
			}
		}
	}

	private LocationManager locationManager;
	private boolean started = false;
	private boolean paused = false;
	private boolean gpsEnabled = true; // Angenommen, bis das Gegenteil gemeldet wird
	private boolean updatesActive = false;
	private Location lastLocation = null;
}
