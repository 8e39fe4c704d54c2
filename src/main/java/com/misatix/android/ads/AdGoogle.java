/*
 * Builds an AdMob banner at runtime and inserts it into a LinearLayout of the calling activity,
 * right after a placeholder view when one is named. On Android M and later, the static entry point
 * first checks for coarse location permission; without it, the method requests the permission and
 * returns, and the activity's permission callback calls it again. It sizes the banner from the
 * display, adds it hidden, builds an ad request with keywords and the last network location, and
 * starts loading. The nested listener reacts to a successful load: it shows the view with the
 * banner id, removes the child at the recorded placeholder index and then detaches itself.
 */
package com.misatix.android.ads;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.misatix.android.flashlight.R;

import java.util.Set;

public class AdGoogle {

	/**
	 * Needs the activity's content view to be set, since the container and the placeholder are
	 * both looked up by id. The keyword set must be mutable because "note" is added to it in
	 * place.
	 */
	@SuppressLint("NewApi")
	public static void createAndAddAdmobViewToLayout2(
			final Activity activity,
			final String adUnitId,
			final int insertLayoutId,
			final int adSpotId,
			final Set<String> keywords) {
		Log.d("AdGoogle", "createAndAddAdmobViewToLayout()");

		// Before M, permissions are granted at install, so the check is skipped there. On M and
		// later, a missing grant stops the call before anything is added to the layout.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& activity.checkSelfPermission(
						Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
			String permissions[] = {Manifest.permission.ACCESS_COARSE_LOCATION};
			// This request code must match the case in
			// TorchModeActivity.onRequestPermissionsResult. That case refreshes the activity and
			// shows the banner after the user grants the permission.
			activity.requestPermissions(permissions, 9248075);
			return;
		}

		// Determine screen size.
		final WindowManager manager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		int width = 0;
		int height = 0;
		// getSize needs HONEYCOMB_MR2, so older releases use the deprecated getters. Both give
		// pixels in the current orientation, so width > height means landscape.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			final Point point = new Point();
			manager.getDefaultDisplay().getSize(point);
			width = point.x;
			height = point.y;
		} else {
			width = manager.getDefaultDisplay().getWidth();
			height = manager.getDefaultDisplay().getHeight();
		}
		
		// Create the adView.
		final AdView adView = new AdView(activity);
		adView.setAdUnitId(adUnitId);
		// Kindle products in landscape get the fixed 728x90 leaderboard. Every other case gets a
		// smart banner that spans the screen width.
		if (Build.PRODUCT.startsWith("Kindle") && width > height) {
			adView.setAdSize(AdSize.LEADERBOARD);
		} else {
			adView.setAdSize(AdSize.SMART_BANNER);
		}
		// The fixed id lets the listener and later calls find this view again with findViewById.
		adView.setId(R.id.admobAdViewId);

		// Find container layout via layout id.
		final LinearLayout linearLayout = activity.findViewById(insertLayoutId);
		if (linearLayout == null) {
			return;
		}

		// If requested, find index of adSpot in container layout.
		int indexToInsertAdView = -1;
		// An index of -1 means the banner is appended at the end. Example: a placeholder at index
		// 2 puts the banner at index 3, and the listener later removes index 2.
		if (adSpotId != 0) {
			final View adSpot = activity.findViewById(adSpotId);
			// When the placeholder is absent, the index of a banner already in the container is
			// used instead. indexOfChild gives -1 when no such child is found.
			if (adSpot == null) {
				indexToInsertAdView = linearLayout.indexOfChild(
						activity.findViewById(R.id.admobAdViewId));
			} else {
				indexToInsertAdView = linearLayout.indexOfChild(adSpot);
			}
		}

		// Hide the adView until it is loaded and then hide
		// the placeholder.
		adView.setAdListener(new BannerAdListener(activity, insertLayoutId,
				indexToInsertAdView, adView));
		// The listener was given the index before the banner was inserted, so that index still
		// points at the placeholder's slot.
		adView.setVisibility(View.GONE);

		if (indexToInsertAdView != -1) {
			// Adding one puts the banner after the placeholder, so the placeholder keeps the index
			// the listener will remove.
			linearLayout.addView(adView, indexToInsertAdView + 1);
		} else {
			linearLayout.addView(adView);
		}

		// Get location
		final LocationManager locationManager = (LocationManager)
		        activity.getBaseContext().getSystemService(Context.LOCATION_SERVICE);
		// The coarse location check at the top is what lets this call run on M and later. Whatever
		// it returns, including null, is handed to setLocation.
		final Location lastKnownLocation = locationManager.getLastKnownLocation(
				LocationManager.NETWORK_PROVIDER);

		// Create an AdRequest and add test devices.
		keywords.add("note");
		// Each listed device id receives test ads rather than live ones.
		AdRequest.Builder builder = new AdRequest.Builder()
				.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
				.addTestDevice("78E2ED8EB64BD361EAD5CD2C8E4C6F18")
				.addTestDevice("41E2FE6EA08B903CE75CACAB597DCD10")
				.addTestDevice("942E07402F6CB0C8FFCB39D8CC65A692")
				.addTestDevice("2D21762BFC462D0E1E2D5EB88D389910")
				.addTestDevice("BC502E7460056B3057B94E42ED6A7576")
				.addTestDevice("C0239C883E707348DCB47D7032D28086")
				.addTestDevice("5934AAB9309DB632DD8177FF8C89F1F9")
				.addTestDevice("A4BF44C50DB8997F9DDFB7CD405220EA")
				.addTestDevice("EADC6F79B856071D9B3499C9A0A2F462")
				.addTestDevice("14E1A5215976B1066C3BCA7D96775A25")
				.addTestDevice("A19EC093D15864F250180ECC2CCF5E84")
				.addTestDevice("51C4A337970948D63A845321E4822188")
				.addTestDevice("9E91C4D1BF34A1E2C6BE30AECEB12DFE")
				.addTestDevice("86CE4ABEB799C0CCF6484ED0FE9B8C67")
				.addTestDevice("1FC197A52074BC2E1CA4EEBBEC0E26F6")
				.addTestDevice("D8DC7DA9648510440FBF432EA8139C60")
				.addTestDevice("F46D7944167FDDE1BAD271FF7E2CED46")
				.addTestDevice("6CECD4440FA55A1EED6985892568430D")
				.addTestDevice("715D65C88C4BC27D6ADB8BAF178DF476")
				.addTestDevice("3BAE72B98B0979BB6A7908B681D50192")
				.setLocation(lastKnownLocation)
				.addKeyword("note");
		// The builder takes one keyword per call, so the set is added entry by entry.
		for (final String keyword : keywords) {
			builder = builder.addKeyword(keyword);
		}
		final AdRequest adRequest = builder.build();
		
		// Start loading the ad in the background.
		try {
			// loadAd returns at once, and the result arrives through BannerAdListener. An
			// exception here is dropped, which leaves the banner hidden.
			adView.loadAd(adRequest);
		} catch (Exception e) {}
	}

	/**
	 * Keeps the activity and container id so it can look the views up again when the load
	 * finishes. It also keeps the placeholder index captured before the banner went in.
	 */
	private static class BannerAdListener extends AdListener {
		final private Activity activity;
		final private int layoutId;
		/**
		 * Holds -1 when no placeholder index was found.
		 */
		final private int childIndex;
		final private AdView adView;
		
		public BannerAdListener(final Activity activity, final int layoutId, final int childIndex,
				final AdView adView) {
			super();
			
			this.activity = activity;
			this.layoutId = layoutId;
			this.childIndex = childIndex;
			this.adView = adView;
		}

		@Override
		public void onAdClosed() {
			Log.d("AdGoogle$AdListener", "onAdClosed()");
		}

		@Override
		public void onAdFailedToLoad(final int errorCode) {
			// Unknown codes keep the numeric text; for example, code 7 logs "error #7".
			String message = "error #" + errorCode;

			switch (errorCode) {
			case AdRequest.ERROR_CODE_INTERNAL_ERROR:
				message = "Internal error";
				break;
			case AdRequest.ERROR_CODE_INVALID_REQUEST:
				message = "Invalid request";
				break;
			case AdRequest.ERROR_CODE_NETWORK_ERROR:
				message = "Network Error";
				break;
			case AdRequest.ERROR_CODE_NO_FILL:
				message = "No fill";
				break;
			}

			Log.d("AdGoogle$AdListener", String.format("onAdFailedToLoad(%s)", message));
		}

		@Override
		public void onAdLeftApplication() {
			Log.d("AdGoogle$AdListener", "onAdLeftApplication()");
		}

		@Override
		public void onAdLoaded() {
			Log.d("AdGoogle$AdListener", "onAdLoaded()");

			// The view is found by the fixed banner id. If the activity has none, nothing changes
			// and the listener stays attached.
			final View admobAdViewPlaceholder =
					activity.findViewById(R.id.admobAdViewId);

			// Once an ad is loaded, make it visible.
			if (admobAdViewPlaceholder != null) {
				admobAdViewPlaceholder.setVisibility(View.VISIBLE);

				final LinearLayout layout = activity.findViewById(layoutId);
				if (layout == null) {
					return;
				}

				// Remove the placeholder.
				try {
					// childIndex was captured before the banner was added at childIndex + 1.
					// Removing it drops the placeholder, and the banner moves into its slot. Any
					// exception from the removal is ignored, so the banner stays visible.
					layout.removeViewAt(childIndex);
				} catch (final Exception e) {
				}

				// Detaching makes the removal run once, so a later refreshed ad does not remove
				// another child at the same index.
				adView.setAdListener(null);
			}
		}

		@Override
		public void onAdOpened() {
			Log.d("AdGoogle$AdListener", "onAdOpened()");
		}
	}
}
