// Plain stand-in for Google Mobile Ads' AdView: no ad network is reached here, so it shows no ad
// and every load succeeds with an empty one.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View {
	private AdListener adListener;
	private AdSize adSize;

	public AdView(final Context context) {
		super(context);
	}

	public void setAdUnitId(final String adUnitId) {}

	public void setAdSize(final AdSize adSize) {
		this.adSize = adSize;
	}

	public AdSize getAdSize() {
		return adSize;
	}

	public void setAdListener(final AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(final AdRequest adRequest) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (adListener != null) {
					adListener.onAdLoaded();
				}
			}
		});
	}
}
