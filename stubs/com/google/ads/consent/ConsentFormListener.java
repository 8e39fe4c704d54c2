// Plain stand-in for the ad consent SDK's ConsentFormListener.
package com.google.ads.consent;

public interface ConsentFormListener {
	/** The form is loaded. */
	void a();

	/** The form is shown. */
	void b();

	/** The form is closed with the user's choice. */
	void a(ConsentStatus consentStatus, Boolean userPrefersAdFree);

	/** The form failed. */
	void a(String errorDescription);
}
