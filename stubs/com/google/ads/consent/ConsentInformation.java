// Plain stand-in for the ad consent SDK's ConsentInformation: no consent server is reached here.
// The user's choice is kept in the app's SharedPreferences.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
	private final SharedPreferences preferences;

	private ConsentInformation(final Context context) {
		preferences = context.getSharedPreferences("consent", Context.MODE_PRIVATE);
	}

	/** The app's consent information: every instance reads and writes the same preferences. */
	public static ConsentInformation getInstance(final Context context) {
		return new ConsentInformation(context);
	}

	/** Posts the stored status to the listener: UNKNOWN until a choice is stored. */
	public void requestConsentInfoUpdate(final String[] publisherIds, final ConsentInfoUpdateListener listener) {
		final ConsentStatus status = ConsentStatus.valueOf(
				preferences.getString("status", ConsentStatus.UNKNOWN.name()));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onConsentInfoUpdated(status);
			}
		});
	}

	/** Whether the user is in the EEA or the location is unknown: nobody is located here, so true. */
	public boolean isRequestLocationInEeaOrUnknown() {
		return true;
	}

	void store(final ConsentStatus status) {
		preferences.edit().putString("status", status.name()).apply();
	}
}
