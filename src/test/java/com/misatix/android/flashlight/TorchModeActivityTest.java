/*
 * Robolectric tests drive TorchModeActivity through its lifecycle, torch button, timeout radio
 * group, permission callbacks, alarms and the ad and consent stubs. setUp resets the activity's
 * static fields by reflection, because they outlive a test, and declares a flash-equipped back
 * camera with autofocus. Tests start the activity through launch or start, which idle the main
 * looper so posted work runs. They then read the held Camera from the static field and check the
 * button drawable and radio enablement with assertLight. Ad and consent behaviour is observed
 * through the stubs' posted callbacks and the activity's log lines under its class-name tag.
 */
package com.misatix.android.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TorchModeActivityTest {
	private Application app;

	@Before
	public void setUp() {
		// The activity's static state outlives a test.
		ReflectionHelpers.setStaticField(TorchModeActivity.class, "lightState", 0);
		// Without this reset, a Camera held at the end of the previous test would still be set,
		// and camera() could not start out null.
		ReflectionHelpers.setStaticField(TorchModeActivity.class, "camera", null);
		ReflectionHelpers.setStaticField(TorchModeActivity.class, "timeoutSeconds", 0);
		ReflectionHelpers.setStaticField(TorchModeActivity.class, "finishOnToggle", true);
		ReflectionHelpers.setStaticField(TorchModeActivity.class, "alarmManager", null);
		app = RuntimeEnvironment.getApplication();
		// Without this feature the activity shows only a no-flash message, as
		// deviceWithoutFlashGetsNoTorchScreen checks.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		// A camera with autofocus and no macro mode.
		shadowOf(cameraParameters()).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO);
	}

	private ActivityController<TorchModeActivity> start(final Intent intent) {
		final ActivityController<TorchModeActivity> controller =
				Robolectric.buildActivity(TorchModeActivity.class, intent).setup();
		// idle(0) runs every task already due without moving the clock, such as the consent stubs'
		// posted callbacks.
		idle(0);
		return controller;
	}

	private ActivityController<TorchModeActivity> launch() {
		return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	private static void idle(final int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private static Camera camera() {
		// Null means the activity holds no camera, which the tests read as the light being off.
		return ReflectionHelpers.getStaticField(TorchModeActivity.class, "camera");
	}

	/** The parameters that each Camera.open() of the back camera shares. */
	private static Camera.Parameters cameraParameters() {
		final Camera camera = Camera.open();
		// The probe camera is released at once so it is not left open; only its parameters are
		// used.
		camera.release();
		return camera.getParameters();
	}

	private static void assertLight(final TorchModeActivity activity, final boolean on) {
		final ImageView button = activity.findViewById(R.id.torchButton);
		// getCreatedFromResId gives the resource the button's drawable was loaded from, so it
		// tells the on image from the off image.
		assertEquals(on ? R.drawable.torch256_on : R.drawable.torch256_off,
				shadowOf(button.getDrawable()).getCreatedFromResId());
		final RadioGroup radios = activity.findViewById(R.id.radio_time);
		for (int i = 0; i < radios.getChildCount(); i++) {
			// The timeout choices are enabled only while the light is off.
			assertEquals(!on, radios.getChildAt(i).isEnabled());
		}
	}

	private static boolean logged(final String message) {
		// Matches whole messages exactly, and only under the TorchModeActivity tag.
		return ShadowLog.getLogsForTag("TorchModeActivity").stream().anyMatch(l -> l.msg.equals(message));
	}

	@Test
	public void launcherOpensMainScreen() {
		final TorchModeActivity activity = launch().get();
		assertNotNull(activity.findViewById(R.id.torchButton));
		assertNotNull(activity.findViewById(R.id.surfaceview));
		final RadioGroup radios = activity.findViewById(R.id.radio_time);
		// Because setUp resets timeoutSeconds to 0, the first of the four choices is the checked
		// one.
		assertEquals(4, radios.getChildCount());
		assertTrue(((RadioButton) radios.getChildAt(0)).isChecked());
		assertLight(activity, false);
	}

	@Test
	public void deviceWithoutFlashGetsNoTorchScreen() {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
		final TorchModeActivity activity = launch().get();
		assertNull(activity.findViewById(R.id.torchButton));
		// With no flash, the message is the first child of noteEditVerti and there is no torch
		// button.
		final TextView text = (TextView) ((ViewGroup) activity.findViewById(R.id.noteEditVerti)).getChildAt(0);
		assertEquals("This device has no camera flash.", text.getText().toString());
	}

	@Test
	public void tapAsksForCameraThenTogglesLight() {
		final TorchModeActivity activity = launch().get();
		activity.findViewById(R.id.torchButton).performClick();
		// Without CAMERA granted, the first tap only asks for it under code 6242973 and opens no
		// camera.
		assertEquals(6242973, shadowOf(activity).getLastRequestedPermission().requestCode);
		assertNull(camera());

		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		// Feeding the grant back by hand, as the system would, turns the light on with no second
		// tap.
		activity.onRequestPermissionsResult(6242973, new String[] {Manifest.permission.CAMERA},
				new int[] {PackageManager.PERMISSION_GRANTED});
		final Camera camera = camera();
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
		// setUp lists only autofocus among the supported modes, so macro focus must not be chosen.
		assertNotEquals(Camera.Parameters.FOCUS_MODE_MACRO, camera.getParameters().getFocusMode());
		// The light needs a running preview with a display attached.
		assertTrue(shadowOf(camera).isPreviewing());
		assertNotNull(shadowOf(camera).getPreviewDisplay());
		assertLight(activity, true);

		activity.findViewById(R.id.torchButton).performClick();
		// The second tap releases the camera and clears the static field.
		assertTrue(shadowOf(camera).isReleased());
		assertNull(camera());
		assertLight(activity, false);
	}

	@Test
	public void deniedCameraLeavesLightOff() {
		final TorchModeActivity activity = launch().get();
		activity.findViewById(R.id.torchButton).performClick();
		activity.onRequestPermissionsResult(6242973, new String[] {Manifest.permission.CAMERA},
				new int[] {PackageManager.PERMISSION_DENIED});
		// A denial must leave no camera open.
		assertNull(camera());
		assertLight(activity, false);
	}

	@Test
	public void failedCameraSetupLeavesLightOffWithNoAlarm() {
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		// With CAMERA granted before launch, a tap goes straight to opening the camera.
		final TorchModeActivity activity = launch().get();
		((RadioGroup) activity.findViewById(R.id.radio_time)).getChildAt(1).performClick();
		// A camera that lists no preview sizes fails the setup.
		shadowOf(cameraParameters()).initSupportedPreviewSizes();
		activity.findViewById(R.id.torchButton).performClick();
		// With no preview sizes listed, setup fails and no camera is kept.
		assertNull(camera());
		assertLight(activity, false);
		// A timeout was chosen, yet no alarm exists, because the light never came on.
		assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());

		// The next tap tries again.
		shadowOf(cameraParameters()).addSupportedPreviewSize(640, 480);
		// Once a preview size is listed, the same button succeeds.
		activity.findViewById(R.id.torchButton).performClick();
		assertLight(activity, true);
	}

	@Test
	public void timeoutChoiceOutlivesTheScreen() {
		ActivityController<TorchModeActivity> controller = launch();
		final RadioGroup radios = controller.get().findViewById(R.id.radio_time);
		radios.getChildAt(2).performClick();
		// The screen is fully destroyed before relaunch, so the checked choice must come back from
		// state that outlives the activity.
		controller.pause().stop().destroy();

		controller = launch();
		final RadioGroup again = controller.get().findViewById(R.id.radio_time);
		assertTrue(((RadioButton) again.getChildAt(2)).isChecked());
		assertFalse(((RadioButton) again.getChildAt(0)).isChecked());
	}

	@Test
	public void alarmTurnsLightOffAndManualOffCancelsIt() {
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		final TorchModeActivity activity = launch().get();
		((RadioGroup) activity.findViewById(R.id.radio_time)).getChildAt(1).performClick();
		// Taken just before the tap, as the lower bound for the alarm time.
		final long before = System.currentTimeMillis();
		activity.findViewById(R.id.torchButton).performClick();

		final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		final ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// The second choice is a 10-second timeout: the trigger must fall within 1000 ms of before
		// + 10000 ms.
		assertTrue(Math.abs(alarm.triggerAtTime - before - 10000) < 1000);
		final Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
		assertEquals("com.misatix.android.flashlight.FLASH_OFF", broadcast.getAction());

		// The alarm fires while the screen is open: the screen that the receiver starts stays.
		new WakeupReceiver().onReceive(app, broadcast);
		// The receiver starts an activity; starting it here plays the part of the system.
		final Intent started = shadowOf(app).getNextStartedActivity();
		final TorchModeActivity woken = start(started).get();
		assertNull(camera());
		assertLight(woken, false);
		// The launcher's screen is still open, so the woken one stays rather than finishing.
		assertFalse(woken.isFinishing());

		// A manual off cancels the alarm.
		woken.findViewById(R.id.torchButton).performClick();
		// Turning the light back on schedules a new alarm.
		assertNotNull(alarms.peekNextScheduledAlarm());
		woken.findViewById(R.id.torchButton).performClick();
		// Turning it off by hand removes that alarm.
		assertNull(alarms.peekNextScheduledAlarm());
	}

	@Test
	public void alarmWithNoScreenOpenFinishes() {
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		final ActivityController<TorchModeActivity> controller = launch();
		((RadioGroup) controller.get().findViewById(R.id.radio_time)).getChildAt(1).performClick();
		controller.get().findViewById(R.id.torchButton).performClick();
		controller.pause().stop().destroy();
		// With a timeout chosen, the light outlives the destroyed screen.
		assertNotNull(camera());

		final Intent intent = new Intent(app, TorchModeActivity.class).putExtra("EXTRA_ID", 123);
		// Only onCreate runs; that alone must turn the light off and finish when no screen is
		// open.
		final TorchModeActivity woken = Robolectric.buildActivity(TorchModeActivity.class, intent).create().get();
		assertNull(camera());
		assertTrue(woken.isFinishing());
	}

	@Test
	public void foreverLightGoesOffWithScreenButSurvivesRotation() {
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		ActivityController<TorchModeActivity> controller = launch();
		controller.get().findViewById(R.id.torchButton).performClick();
		final Camera camera = camera();

		// A rotation-style recreate keeps the light on and the same camera unreleased.
		controller.recreate();
		assertLight(controller.get(), true);
		assertFalse(shadowOf(camera).isReleased());

		controller.pause().stop().destroy();
		// With no timeout, destroying the screen for good releases the camera.
		assertTrue(shadowOf(camera).isReleased());
		assertNull(camera());
	}

	@Test
	public void locationGrantReappliesLightOnLook() {
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		final TorchModeActivity activity = launch().get();
		final ImageView button = activity.findViewById(R.id.torchButton);
		button.performClick();
		// The off image is forced so the assertion shows that the grant below redraws it from the
		// light state.
		button.setImageResource(R.drawable.torch256_off);
		activity.onRequestPermissionsResult(9248075, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},
				new int[] {PackageManager.PERMISSION_GRANTED});
		assertLight(activity, true);
	}

	@Test
	public void consentChoiceIsStoredAndShowsBanner() {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		TorchModeActivity activity = launch().get();
		final AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(form.isShowing());
		// No banner appears until a consent choice is made.
		assertNull(activity.findViewById(R.id.admobAdViewId));

		// The negative button is the non-personalized option, which the consent stub stores in its
		// preferences.
		form.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Runs the posted form-closed work, which adds the banner.
		idle(0);
		assertTrue(activity.findViewById(R.id.admobAdViewId) instanceof AdView);
		idle(45);
		// Only the InterstitialAd stub's show calls onAdOpened, so within 45 simulated seconds an
		// interstitial was shown.
		assertTrue(logged("onAdOpened()"));

		// The stored status skips the form next time and shows the banner.
		ShadowAlertDialog.reset();
		activity = launch().get();
		// The status stored in the consent preferences is still there in this test, so no form is
		// shown.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(activity.findViewById(R.id.admobAdViewId) instanceof AdView);
	}

	@Test
	public void interstitialFollowsLightOnUnlessDropped() {
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		final ActivityController<TorchModeActivity> controller = launch();
		final TorchModeActivity activity = controller.get();

		// Turning the light off drops the pending load.
		activity.findViewById(R.id.torchButton).performClick();
		activity.findViewById(R.id.torchButton).performClick();
		idle(60);
		// The InterstitialAd stub reports onAdLoaded on the next looper pass after any loadAd, so
		// no such log after 60 seconds means no load was made.
		assertFalse(logged("onAdLoaded()"));

		// So does leaving the screen.
		activity.findViewById(R.id.torchButton).performClick();
		controller.pause();
		idle(60);
		// Pausing must drop the load in the same way.
		assertFalse(logged("onAdLoaded()"));

		controller.resume();
		activity.findViewById(R.id.torchButton).performClick();
		activity.findViewById(R.id.torchButton).performClick();
		idle(60);
		// A fresh on after resuming, left alone for 60 simulated seconds, ends with an
		// interstitial shown.
		assertTrue(logged("onAdOpened()"));
	}
}
