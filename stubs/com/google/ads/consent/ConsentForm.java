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

	/** Loads the form. */
	public void a() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				builder.listener.a();
			}
		});
	}

	/** Shows the form. */
	public void b() {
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
				builder.listener.b();
			}
		});
		alertDialog.show();
	}

	private DialogInterface.OnClickListener choice(final ConsentStatus status) {
		return new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface d, final int which) {
				ConsentInformation.a(builder.context).store(status);
				builder.listener.a(status, false);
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

		/** Sets the listener. */
		public Builder a(final ConsentFormListener listener) {
			this.listener = listener;
			return this;
		}

		/** Offers personalized ads. */
		public Builder a() {
			personalized = true;
			return this;
		}

		/** Offers non-personalized ads. */
		public Builder b() {
			nonPersonalized = true;
			return this;
		}

		/** Builds the form. */
		public ConsentForm c() {
			return new ConsentForm(this);
		}
	}
}
