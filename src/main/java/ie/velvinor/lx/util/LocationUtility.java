package ie.velvinor.lx.util;

import android.location.Location;

public class LocationUtility {

	/**
	 * Two minutes in milliseconds (120000), the same unit as Location.getTime().
	 */
	private static final int TWO_MINUTES = 1000 * 60 * 2;

	/**
	 * Determine whether one Location reading is better than the current Location
	 * fix
	 * 
	 * @param location
	 *            The new Location that you want to evaluate
	 * @param currentBestLocation
	 *            The current Location fix, to which you want to compare the new
	 *            one
	 */
	public static boolean isBetterLocation(Location location,
			Location currentBestLocation) {

		boolean isBetterLocation = false;

		if (currentBestLocation != null) {
			// Check whether the new location fix is newer or older
			final long timeDelta = location.getTime()
					- currentBestLocation.getTime();
			final boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
			final boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
			final boolean isNewer = timeDelta > 0;

			if (isSignificantlyNewer) {
				// If it's been more than two minutes since the current
				// location, use the new location
				isBetterLocation = true;
			} else if (isSignificantlyOlder) {
				// If the new location is more than two minutes older, it must
				// be worse
				isBetterLocation = false;
			} else {

				// Check whether the new location fix is more or less accurate
				final int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation
						.getAccuracy());
				final boolean isLessAccurate = accuracyDelta > 0;
				final boolean isMoreAccurate = accuracyDelta < 0;
				final boolean isSignificantlyLessAccurate = accuracyDelta > 200;

				// Check if the old and new location are from the same provider
				final boolean isFromSameProvider = isSameProvider(location
						.getProvider(), currentBestLocation.getProvider());

				// Determine location quality using a combination of timeliness
				// and accuracy
				if (isMoreAccurate) {
					isBetterLocation = true;
				} else if (isNewer && !isLessAccurate) {
					isBetterLocation = true;
				} else if (isNewer && !isSignificantlyLessAccurate
						&& isFromSameProvider) {
					isBetterLocation = true;
				}
			}
		} else {
			// A new location is always better than no location
			isBetterLocation = true;
		}

		return isBetterLocation;
	}

	/** Checks whether two providers are the same */
	private static boolean isSameProvider(String provider1, String provider2) {
		// Two null providers count as the same.
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}
	
}
