/*
 * Robolectric tests of AdGoogle.createAndAddAdmobViewToLayout2, run inside a real
 * TorchModeActivity on a device that reports a camera flash. start builds the activity with or
 * without coarse location granted, and addBanner calls the method and then looks the banner up by
 * R.id.admobAdViewId. The tests check three things: without location no banner is added and a
 * permission request is made; with location the banner goes in hidden at index 1 and, once the
 * main looper runs, moves to index 0 with the placeholder gone; and the container id, spot id and
 * device product decide where the banner goes and its size.
 */
package com.misatix.android.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.misatix.android.flashlight.R;
import com.misatix.android.flashlight.TorchModeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AdGoogleTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private TorchModeActivity start(final boolean location) {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		if (location) {
			shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		}
		final TorchModeActivity activity = Robolectric.setupActivity(TorchModeActivity.class);
		// Runs the tasks that setup posted to the main looper, so each test starts from a settled
		// screen.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static AdView addBanner(final TorchModeActivity activity, final int containerId, final int spotId) {
		AdGoogle.createAndAddAdmobViewToLayout2(activity, "unit", containerId, spotId, new HashSet<String>());
		// findViewById gives null when the method added no banner, which the tests rely on.
		return activity.findViewById(R.id.admobAdViewId);
	}

	@Test
	public void bannerWaitsForLocationThenReplacesPlaceholder() {
		final TorchModeActivity denied = start(false);
		assertNull(addBanner(denied, R.id.noteEditVerti, R.id.adMobPlaceholder));
		// This is the same request code that TorchModeActivityTest feeds back with
		// ACCESS_COARSE_LOCATION.
		assertEquals(9248075, shadowOf(denied).getLastRequestedPermission().requestCode);

		final TorchModeActivity activity = start(true);
		final Set<String> keywords = new HashSet<String>();
		// The caller's keyword set is filled in by the method, so it can be inspected afterwards.
		AdGoogle.createAndAddAdmobViewToLayout2(activity, "unit", R.id.noteEditVerti, R.id.adMobPlaceholder, keywords);
		assertTrue(keywords.contains("note"));
		final LinearLayout container = activity.findViewById(R.id.noteEditVerti);
		final AdView adView = activity.findViewById(R.id.admobAdViewId);
		assertEquals(1, container.indexOfChild(adView));
		assertEquals(View.GONE, adView.getVisibility());
		assertSame(AdSize.SMART_BANNER, adView.getAdSize());

		// Idling runs the onAdLoaded that the stub AdView posted from loadAd, after which the
		// banner is visible and has taken the placeholder's place.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, adView.getVisibility());
		assertEquals(0, container.indexOfChild(adView));
		assertNull(activity.findViewById(R.id.adMobPlaceholder));
	}

	@Test
	public void bannerWithoutSpotIsAppendedAndWithoutContainerIsNotAdded() {
		final TorchModeActivity activity = start(true);
		final LinearLayout container = activity.findViewById(R.id.noteEditVerti);
		// No view has R.id.admobAdViewId yet, so the container lookup fails and nothing is added.
		assertNull(addBanner(activity, R.id.admobAdViewId, R.id.adMobPlaceholder));

		// A spot id of 0 means no placeholder, so the banner is appended as the container's last
		// child.
		final AdView adView = addBanner(activity, R.id.noteEditVerti, 0);
		assertEquals(container.getChildCount() - 1, container.indexOfChild(adView));
	}

	@Test
	@Config(qualifiers = "land")
	public void kindleInLandscapeGetsLeaderboard() {
		// Together with the land qualifier, a KindleFire product selects LEADERBOARD instead of
		// SMART_BANNER.
		ShadowBuild.setProduct("KindleFire");
		assertSame(AdSize.LEADERBOARD, addBanner(start(true), R.id.noteEditVerti, R.id.adMobPlaceholder).getAdSize());
	}
}
