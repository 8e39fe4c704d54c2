/*
 * Runs a torch screen that switches the camera flash on and off through the legacy Camera API,
 * with an optional auto-off timer, and shows ads. The light state, the open camera, the preview
 * holder, the timer choice and the pending alarm are static, so they outlive any single instance;
 * a recreated activity reads lightState to redraw the on state. A tap on the torch toggles the
 * light, and when a timeout is chosen it schedules an alarm for WakeupReceiver, which relaunches
 * this activity with EXTRA_ID so onCreate switches the light off. onCreate also asks the consent
 * SDK for a status before showing the banner and queuing a delayed interstitial.
 */
package com.misatix.android.flashlight;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.misatix.android.ads.AdGoogle;

import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Implements SurfaceHolder.Callback only so the preview surface can be registered. The camera is
 * attached to the holder when the light goes on.
 */
public class TorchModeActivity extends Activity implements SurfaceHolder.Callback {
	/**
	 * offIntent and alarmManager are set together when an auto-off alarm is scheduled and cleared
	 * together in turnLightOff. A non-null alarmManager means an alarm is pending.
	 */
	private static PendingIntent offIntent;
	private static AlarmManager alarmManager;
	/**
	 * Holds 0 for off and 1 for on, and is flipped modulo 2 in onToggleModeClick.
	 */
	private static int lightState;
	/**
	 * Static, so the open camera survives recreation on rotation. It is released only in
	 * turnLightOff, or in turnLightOn when setup fails.
	 */
	private static Camera camera;
	private static SurfaceHolder holder;
	/**
	 * The auto-off delay in seconds, where 0 means no timer. Being static, the choice lasts across
	 * instances for as long as the process lives.
	 */
	private static int timeoutSeconds;
	/**
	 * True until an onCreate finishes, and true again after onDestroy. When a wakeup launch finds
	 * it true, the activity finishes right after switching off.
	 */
	private static boolean finishOnToggle = true;
	/**
	 * Set when the system keeps this instance for a configuration change, so onDestroy leaves the
	 * light on.
	 */
	private boolean retainedInstance;
	private Handler handler = new Handler();
	private InterstitialAd interstitialAd;
	/**
	 * Sixty seconds after the light goes on, an interstitial load starts, unless the light goes
	 * off or the activity pauses first.
	 */
	private final int loadAdDelayMillis = 60000;
	ConsentForm consentForm;
	/**
	 * Stays UNKNOWN until the consent SDK reports back.
	 */
	ConsentStatus consentStatus = ConsentStatus.UNKNOWN;

	/**
	 * Passes the app name as a keyword and places the banner after adMobPlaceholder inside
	 * noteEditVerti. It is called again from the permission callback, because the first call
	 * returns early while location permission is missing.
	 */
	public void showBanner() {
		Set<String> keywords = new HashSet<String>();
		keywords.add(getResources().getString(R.string.app_name));
		AdGoogle.createAndAddAdmobViewToLayout2(
				TorchModeActivity.this,
				"ca-app-pub-0000000000000000/0000000000",
				R.id.noteEditVerti, R.id.adMobPlaceholder, keywords);
	}
	
	public void turnLightOff() {
		Log.d("TorchModeActivity", "LightsOff()");

		// Cancelling the pending alarm stops it from relaunching the activity after a manual
		// switch-off.
		if (alarmManager != null) {
			alarmManager.cancel(offIntent);
			offIntent = null;
			alarmManager = null;
		}

		if (camera != null) {
			// Switching the flash off is best effort. The camera is still stopped and released
			// below when setParameters fails, so it is freed either way.
			try {
				final Camera.Parameters parameters = camera.getParameters();
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				camera.setParameters(parameters);
			} catch(final Exception e) {
				Log.d("TorchModeActivity", "LightsOff(): " + e);
			}
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		// This is reset here as well because the method is also reached from the wakeup launch and
		// from onDestroy.
		lightState = 0;

		((ImageView) findViewById(R.id.torchButton)).setImageResource(R.drawable.torch256_off);
		// Unlocks the timer choice, which stays locked while the light is on.
		final RadioGroup r = findViewById(R.id.radio_time);
		r.setEnabled(true);
		for (int i = 0; i < r.getChildCount(); i++) {
			r.getChildAt(i).setEnabled(true);
		}
		// Drops an interstitial load that is still waiting out its delay.
		handler.removeCallbacks(loadAdRunnable);
	}

	/**
	 * The caller sets lightState to 1 beforehand. On failure this method puts it back to 0, so the
	 * next tap tries again.
	 */
	public void turnLightOn() {
		Log.d("TorchModeActivity", "LightsOn()");

		try {
			// A RuntimeException from an unavailable camera or a failed setup is caught at the end
			// of this method: the UI is not switched to on, and the light is left off.
			camera = Camera.open();

			final Camera.Parameters parameters = camera.getParameters();

			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			// A focus mode the camera lacks would make setParameters throw.
			if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
			}

			// The first supported entry is used for both preview and picture size, and the order
			// of the list is up to the device.
			List<Camera.Size> preview_sizes = parameters.getSupportedPreviewSizes();
			Camera.Size preview_size = preview_sizes.get(0);
			parameters.setPreviewSize(preview_size.width, preview_size.height);

			List<Camera.Size> picture_sizes = parameters.getSupportedPictureSizes();
			Camera.Size picture_size = picture_sizes.get(0);
			parameters.setPictureSize(picture_size.width, picture_size.height);

			camera.setParameters(parameters);

			try {
				// The preview is bound to the surface from onCreate before startPreview. An
				// IOException is only printed, and the preview still starts.
				camera.setPreviewDisplay(holder);
			} catch (final IOException e) {
				e.printStackTrace();
			}
			camera.startPreview();
			try {
				// Autofocus runs with an empty callback, and a failure is logged without undoing
				// the light.
				camera.autoFocus(new Camera.AutoFocusCallback() {
					@Override
					public void onAutoFocus(final boolean success, final Camera camera) {}
				});
			} catch (final Exception e) {
				Log.d("TorchModeActivity", "LightsOn():" + e);
			}

			updateLightOnUi();
		} catch (final RuntimeException e) {
	    	Log.i("TorchModeActivity", "Camera.open() failed: " + e.getMessage());
			if (camera != null) {
				camera.release();
				camera = null;
			}
			lightState = 0;
		}
	}
	
	/**
	 * Shows the on state: the lit image, a locked timer choice, and an interstitial load queued
	 * loadAdDelayMillis ahead. Each call posts one more callback, and it runs on every recreation
	 * or configuration change while the light is on.
	 */
	public void updateLightOnUi() {
		((ImageView) findViewById(R.id.torchButton)).setImageResource(R.drawable.torch256_on);
		final RadioGroup r = findViewById(R.id.radio_time);
		r.setEnabled(false);
		for (int i = 0; i < r.getChildCount(); i++) {
			r.getChildAt(i).setEnabled(false);
		}
		handler.postDelayed(loadAdRunnable, loadAdDelayMillis);
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		// A null configuration comes from the permission callback, which only wants the redraw, so
		// super is skipped in that case.
		if (newConfig != null) {
			Log.d("TorchModeActivity", "onConfigurationChanged()");
			super.onConfigurationChanged(newConfig);
		}

		if (lightState > 0) {
			updateLightOnUi();
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String action = getIntent().getAction();
		final int extra = getIntent().getIntExtra("EXTRA_ID", -1);	
		Log.d("TorchModeActivity", "onCreate(" + action + ") extra = " + extra);
		retainedInstance = false;
		// Devices without a flash get a layout with no torch controls, and none of the torch views
		// are looked up.
		if(getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
			setContentView(R.layout.activity_torch_mode);

			// The default of -1 marks a normal launch, while WakeupReceiver puts 123.
			if (extra >= 0) {
				// Started by WakeupReceiver: turn the light off.
				turnLightOff();
				// Removed so the intent no longer carries the off request.
				getIntent().removeExtra("EXTRA_ID");
				if (finishOnToggle)
					finish();
			}

			// Holds seconds per radio button, in child order; for example, timeoutSeconds 30
			// checks the third child. The radio group must have no more children than this array
			// has entries.
			int[] timeouts = new int[] { 0, 10, 30, 180 };
			RadioGroup timeoutRadioGroup = findViewById(R.id.radio_time);
			for (int i = 0; i < timeoutRadioGroup.getChildCount(); i++) {
				if (timeoutSeconds == timeouts[i]) {
					((RadioButton)timeoutRadioGroup.getChildAt(i)).setChecked(true);
					break;
				}
			}

			final SurfaceView surfaceview = findViewById(R.id.surfaceview);
			// Kept static for turnLightOn, which binds the camera preview to this holder.
			holder = surfaceview.getHolder();
			holder.addCallback(this);
			// Push buffers were required for camera preview before Honeycomb, and newer releases
			// ignore this setting.
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

			// Redraws the on state after recreation, since the static light state outlives the old
			// instance.
			if (lightState > 0) {
				updateLightOnUi();
			}
		} else {
			setContentView(R.layout.activity_no_torch);
		}

		// Cleared once creation finishes, and only onDestroy sets it back.
		finishOnToggle = false;

		// load consent status using consent SDK
		ConsentInformation consentInformation = ConsentInformation.getInstance(this);
		String[] publisherIds = {"pub-0000000000000000"};
		// Ads wait for the consent answer: a known status queues an interstitial in 45 seconds.
		// The banner follows at once, unless a consent form has to be shown first.
		consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
			@Override
			public void onConsentInfoUpdated(ConsentStatus consentStatus) {
				TorchModeActivity.this.consentStatus = consentStatus;
				if (TorchModeActivity.this.consentStatus != ConsentStatus.UNKNOWN) {
					handler.postDelayed(loadAdRunnable, 45000);
				}
				// A form is shown only for an UNKNOWN status in the EEA or an unknown region.
				// Every other case shows the banner right away.
				if (consentStatus == ConsentStatus.UNKNOWN
						&& ConsentInformation.getInstance(TorchModeActivity.this)
								.isRequestLocationInEeaOrUnknown()) {
					URL privacyUrl = null;
					try {
						// A malformed URL leaves privacyUrl null, and the builder still receives
						// it.
						privacyUrl = new URL("https://policy.example/privacy-policy");
					} catch (Exception e) {
						e.printStackTrace();
					}
					consentForm = new ConsentForm.Builder(TorchModeActivity.this, privacyUrl)
							.withListener(new ConsentFormListener() {
								@Override
								public void onConsentFormLoaded() {
									try {
										consentForm.show();
									} catch (Exception e) {}
								}

								@Override
								public void onConsentFormOpened() {
								}

								@Override
								public void onConsentFormClosed(ConsentStatus consentStatus,
										Boolean userPrefersAdFree) {
									// The closed form reports the chosen status, and the banner is
									// shown whatever the choice was.
									TorchModeActivity.this.consentStatus = consentStatus;
									if (TorchModeActivity.this.consentStatus != ConsentStatus.UNKNOWN) {
										handler.postDelayed(loadAdRunnable, 45000);
									}
									showBanner();
								}

								@Override
								public void onConsentFormError(String errorDescription) {
									// Consent form error.
									Log.d("TorchModeActivity", "Consent form error.");
								}
							})
							.withPersonalizedAdsOption()
							.withNonPersonalizedAdsOption()
							.build();
					// Loading runs asynchronously, and onConsentFormLoaded shows the form once it
					// is ready.
					consentForm.load();
				} else {
					showBanner();
				}
			}

			@Override
			public void onFailedToUpdateConsentInfo(final String s) {
			}
		});
	}

	@Override
	protected void onDestroy() {
		Log.d("TorchModeActivity", "onDestroy()");
		super.onDestroy();
		// With a timer set, the light stays on after the activity goes and the alarm switches it
		// off later. Without a timer, it goes off here unless the instance is only being
		// recreated.
		if (timeoutSeconds == 0) {
			if (!retainedInstance && lightState > 0) {
				turnLightOff();
			}
		}
		// Lets the next wakeup launch finish itself after switching the light off.
		finishOnToggle = true;
	}

	@Override
	protected void onPause() {
		Log.d("TorchModeActivity", "onPause()");
		super.onPause();
		// Stops a queued interstitial from loading while the activity is in the background.
		handler.removeCallbacks(loadAdRunnable);
	}

	/**
	 * These values must match the timeouts array in onCreate so the same button is checked again
	 * after recreation.
	 */
	public void onRadio10s(View view) {
		timeoutSeconds = 10;
	}

	public void onRadio30s(View view) {
		timeoutSeconds = 30;
	}

	public void onRadio3min(View view) {
		timeoutSeconds = 180;
	}

	public void onRadioForever(View view) {
		timeoutSeconds = 0;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// A first result other than PERMISSION_GRANTED means denied, and nothing happens.
		if (grantResults == null || grantResults.length == 0
				|| grantResults[0] != PackageManager.PERMISSION_GRANTED)
			return;
		
		// 6242973 is the camera request from onToggleModeClick, retried here as a tap, and 9248075
		// is the location request from AdGoogle.
		switch (requestCode) {
		case 6242973:
			this.onToggleModeClick(null);
			break;
		case 9248075:
			// The null configuration tells onConfigurationChanged to skip super and only redraw
			// the on state.
			this.onConfigurationChanged(null);
			showBanner();
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		Log.d("TorchModeActivity", "onRetainNonConfigurationInstance()");
		// Marks this instance as being recreated so onDestroy keeps the light on, and nothing is
		// handed to the next instance.
		retainedInstance = true;
		return null;
	}
	
	@SuppressLint("SimpleDateFormat")
	public void onToggleModeClick(final View view) {
		Log.d("TorchModeActivity", "onToggleModeClick()");
		// Without camera permission, the tap becomes a permission request, and the toggle runs
		// again from onRequestPermissionsResult once it is granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(
						new String[]{android.Manifest.permission.CAMERA},
						6242973);
				return;
			}
		}
		// Flips 0 to 1 and 1 to 0; for example, 1 is incremented to 2, and 2 % 2 stores 0.
		lightState = ++lightState % 2;
		if (lightState != 0) {
			turnLightOn();
			// No alarm is set when the light failed to go on.
			if (lightState != 0 && timeoutSeconds > 0) {
				Calendar calNow = Calendar.getInstance();
				// For example, a 30 second timeout tapped at 12:00:00 sets the alarm for 12:00:30
				// wall-clock time.
				calNow.add(Calendar.SECOND, timeoutSeconds);

				Log.d("TorchModeActivity", "scheduled switching the light of at "
						+ new SimpleDateFormat("HH:mm:ss").format(calNow.getTime()));

				final Intent intent = new Intent("com.misatix.android.flashlight.FLASH_OFF", null, TorchModeActivity.this, WakeupReceiver.class);
				// With request code 0 and no flags, an equal intent yields the same PendingIntent.
				// AlarmManager.set then replaces any earlier alarm for it.
				offIntent = PendingIntent.getBroadcast(TorchModeActivity.this, 0, intent, 0);
				
				alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
				// RTC_WAKEUP fires at that wall-clock time even while the device sleeps.
				alarmManager.set(AlarmManager.RTC_WAKEUP, calNow.getTimeInMillis(), offIntent);
			}
		} else {
			turnLightOff();
		}
	}

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }
	
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Shows the interstitial as soon as it loads, and every other callback only logs.
     */
    public class InterstitialAdListener extends AdListener {
		public InterstitialAdListener() {
			super();
		}

		@Override
		public void onAdClosed() {
			Log.d("TorchModeActivity", "onAdClosed()");
		}

		@Override
		public void onAdFailedToLoad(final int errorCode) {
			String message = "Error #" + errorCode;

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

			Log.d("TorchModeActivity", String.format("onAdFailedToLoad(%s)", message));
		}

		@Override
		public void onAdLeftApplication() {
			Log.d("TorchModeActivity", "onAdLeftApplication()");
		}

		@Override
		public void onAdLoaded() {
			Log.d("TorchModeActivity", "onAdLoaded()");
			interstitialAd.show();
		}

		@Override
		public void onAdOpened() {
			Log.d("TorchModeActivity", "onAdOpened()");
		}
	}

	/**
	 * Posted with a delay from updateLightOnUi and the consent callbacks, and removed on pause and
	 * when the light goes off. Each run creates a new InterstitialAd, which replaces the field.
	 */
	private Runnable loadAdRunnable = new Runnable() {
		public void run() {
			interstitialAd = new InterstitialAd(TorchModeActivity.this);
			interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/1111111111");
			AdRequest adRequest = new AdRequest.Builder().build();
			interstitialAd.loadAd(adRequest);
			interstitialAd.setAdListener(new InterstitialAdListener());	
		}
	};
}
