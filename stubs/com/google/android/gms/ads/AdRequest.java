// Plain stand-in for Google Mobile Ads' AdRequest: no ad network is reached here.
package com.google.android.gms.ads;

import android.location.Location;

public class AdRequest {
	public static final int ERROR_CODE_INTERNAL_ERROR = 0;
	public static final int ERROR_CODE_INVALID_REQUEST = 1;
	public static final int ERROR_CODE_NETWORK_ERROR = 2;
	public static final int ERROR_CODE_NO_FILL = 3;

	public static class Builder {
		public Builder addTestDevice(final String deviceId) {
			return this;
		}

		public Builder setLocation(final Location location) {
			return this;
		}

		public Builder addKeyword(final String keyword) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
