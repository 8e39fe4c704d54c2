// Plain stand-in for the ad consent SDK's ConsentForm: a plain dialog naming the privacy policy,
// with one button for each option offered.
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;

public class ConsentForm {
	private final Builder builder;

	private ConsentForm(final Builder builder) {
		this.builder = builder;
	}

	/**
	 * This stub always reports the form as loaded on the next main-looper pass; the real SDK loads
	 * its form over the network and can report onConsentFormError instead.
	 */
	public void load() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				builder.listener.onConsentFormLoaded();
			}
		});
	}

	public void show() {
		final AlertDialog.Builder dialog = new AlertDialog.Builder(builder.context)
				.setMessage("Privacy policy: " + builder.privacyUrl)
				.setCancelable(false);
		if (builder.personalized) {
			dialog.setPositiveButton("Personalized ads", choice(ConsentStatus.PERSONALIZED));
		}
		if (builder.nonPersonalized) {
			dialog.setNegativeButton("Non-personalized ads", choice(ConsentStatus.NON_PERSONALIZED));
		}
		final AlertDialog alertDialog = dialog.create();
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			public void onShow(final DialogInterface d) {
				builder.listener.onConsentFormOpened();
			}
		});
		alertDialog.show();
	}

	private DialogInterface.OnClickListener choice(final ConsentStatus status) {
		return new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface d, final int which) {
				ConsentInformation.getInstance(builder.context).store(status);
				// Always passes false for userPrefersAdFree, because this stub offers no ad-free
				// option.
				builder.listener.onConsentFormClosed(status, false);
			}
		};
	}

	public static class Builder {
		private final Context context;
		private final URL privacyUrl;
		private ConsentFormListener listener;
		private boolean personalized;
		private boolean nonPersonalized;

		public Builder(final Context context, final URL privacyUrl) {
			this.context = context;
			this.privacyUrl = privacyUrl;
		}

		public Builder withListener(final ConsentFormListener listener) {
			this.listener = listener;
			return this;
		}

		public Builder withPersonalizedAdsOption() {
			personalized = true;
			return this;
		}

		public Builder withNonPersonalizedAdsOption() {
			nonPersonalized = true;
			return this;
		}

		public ConsentForm build() {
			return new ConsentForm(this);
		}
	}
}
