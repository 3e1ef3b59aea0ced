/*
 * Runs the main screen of a motion-detection camera app. It requests camera, overlay and storage
 * permissions, binds to MotionDetectionService in onStart and unbinds in onStop. A single button
 * toggles detection: Start reads the saved settings, hides the buttons, runs a fading countdown
 * and then asks the bound service to start detection, while Stop hands stopping to a
 * StopServiceRunnable on a new thread. While detection runs, a runnable posted every second shows
 * the service's capture count, and the running flag and button visibilities are kept in step
 * across these paths. Static helpers take the activity as a parameter to show the ad consent form
 * and load an ad.
 */
package fi.beltavio.tripwire;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class MainActivity extends Activity
{
	/**
	 * Used both as the default "sound" index and as the last entry of the sound table in
	 * loadSettings.
	 */
	public static final int NONE = 0;

	/**
	 * Set by the connection callback and cleared on disconnect or in onStop, so unbindService is
	 * only called while bound.
	 */
	boolean serviceBound = false;
	/**
	 * Stays null until onServiceConnected runs, yet the countdown and the counter updater both
	 * dereference it.
	 */
	MotionDetectionService service;
	DetectionSettings settings;
	Intent serviceIntent;
	/**
	 * The Start button's listener branches on this flag to choose between starting and stopping.
	 */
	boolean running = false;
	TextView statusText, counterText;
	Button startButton, settingsButton, previewButton;
	AlphaAnimation fadeAnimation;
	Handler handler;
	Runnable counterUpdater;
	ConsentForm consentForm;
	boolean consentPending = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Initialize ads
		MobileAds.initialize(this, AdsInitListener.INSTANCE);

		// From API 23, overlay permission is granted through a system settings screen rather than
		// the runtime dialog. Request code 200 sends the return to onActivityResult.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (!Settings.canDrawOverlays(this))
			{
				// User hasn't granted the draw-over-apps permission yet.
				Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
				startActivityForResult(intent, 200);
			}
		}

		// Request missing permissions
		if (hasMissingPermissions()) requestPermissions();

		// We check if we need to show consent for the user.
		ConsentInformation consentInformation = ConsentInformation.getInstance(this);
		String[] publisherIds = {"pub-0000000000000000"};
		consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentUpdateListener(this));

		// Prepare service intent
		serviceIntent = new Intent(this, MotionDetectionService.class);

		statusText = findViewById(R.id.textViewStatus);
		counterText = findViewById(R.id.textViewCounter);

		settingsButton = findViewById(R.id.buttonSettings);
		settingsButton.setOnClickListener(new SettingsClickListener(this));
		previewButton = findViewById(R.id.buttonPreview);
		previewButton.setOnClickListener(new PreviewClickListener(this));

		handler = new Handler();
		// Reposts itself every 1000 ms, so it runs until handler.removeCallbacks removes it. It
		// reads service.motionCount, so it needs a bound service.
		counterUpdater = new Runnable() {
			@Override
			public void run()
			{
				String text = getResources().getString(R.string.pictures_captured);
				text += ": " + service.motionCount;
				statusText.setText(text);
				handler.postDelayed(this, 1000);
			}
		};

		startButton = findViewById(R.id.buttonStart);
		startButton.setOnClickListener(v -> {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				// This permission is added here as well so that if the user has destroyed the permission via settings, the button still leads to the correct permission dialog.
				if (!Settings.canDrawOverlays(this))
				{
					// User hasn't granted the draw-over-apps permission yet.
					Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
					startActivityForResult(intent, 200);
				}
			}
			if (hasMissingPermissions()) requestPermissions();

			if (running)
			{
				// Stop
				handler.removeCallbacks(counterUpdater);
				// The counter callback is removed first so that it stops reading the count while
				// the service is being stopped off the UI thread.
				new Thread(new StopServiceRunnable(MainActivity.this)).start();
				running = false;
				previewButton.setVisibility(View.VISIBLE);
				settingsButton.setVisibility(View.VISIBLE);
				statusText.setVisibility(View.INVISIBLE);
				startButton.setText(MainActivity.this.getResources().getString(R.string.start));
			}
			else
			{
				// Start
				settings = loadSettings(MainActivity.this);

				startButton.setVisibility(View.INVISIBLE);
				previewButton.setVisibility(View.INVISIBLE);
				settingsButton.setVisibility(View.INVISIBLE);
				// The buttons stay hidden during the countdown so it can't be triggered twice.
				// startCountdown shows them again on either outcome.
				startCountdown(counterText, 4);
			}
		});
	}

	/**
	 * The detection settings in the "properties" preferences, for Start and the preview.
	 */
	static DetectionSettings loadSettings(Context context)
	{
		// Each stored value is an index into a fixed table, not the value itself. With the
		// defaults, picturedelay 5 gives 3000 ms, threshold 2 gives 10000, and pixelthreshold 40
		// becomes 50. An index past a table's end throws ArrayIndexOutOfBoundsException.
		SharedPreferences sharedPref = context.getSharedPreferences("properties", Context.MODE_PRIVATE);
		DetectionSettings settings = new DetectionSettings();
		settings.cameraIndex = sharedPref.getInt("camera", 0);
		settings.pictureDelay = new int[]{100, 200, 500, 1000, 2000, 3000, 5000, 10000, 20000, 30000, 60000}[sharedPref.getInt("picturedelay", 5)];
		settings.threshold = new int[]{20000, 15000, 10000, 5000, 2000, 1000}[sharedPref.getInt("threshold", 2)];
		settings.pixelThreshold = sharedPref.getInt("pixelthreshold", 40) + 10;
		// The default index NONE (0) selects the first table entry. The value NONE itself results
		// only from index 9, the last slot.
		settings.soundResource = new int[]{R.raw.airhorn, R.raw.alarm, R.raw.bomb, R.raw.buzzer, R.raw.catmeow, R.raw.ding, R.raw.dogbark, R.raw.gunfire, R.raw.madcow, NONE}[sharedPref.getInt("sound", NONE)];
		settings.volume = sharedPref.getFloat("volume", 0.5f);
		return settings;
	}

	/**
	 * Recursive countdown driven by animation callbacks. Each call with count > 0 shows the number
	 * and fades it out over 1000 ms, and the fade's end calls again with count - 1. Starting from
	 * 4, it shows 4, 3, 2 and 1, then reaches the count == 0 branch after about four seconds, all
	 * on the UI thread.
	 */
	private void startCountdown(TextView counter, int count)
	{
		if(count == 0)
		{
			// Countdown is done; start service detections and end countdown recursion

			if(service.startDetection(settings)) {
				running = true;
				String text = MainActivity.this.getResources().getString(R.string.pictures_captured);
				text += ": 0";
				statusText.setText(text);
				counter.setText("");
				statusText.setVisibility(View.VISIBLE);
				startButton.setText(MainActivity.this.getResources().getString(R.string.stop));
				startButton.setVisibility(View.VISIBLE);
				// The first count refresh comes one second later, and the runnable reschedules
				// itself from then on.
				handler.postDelayed(counterUpdater, 1000);
			} else {
				startButton.setVisibility(View.VISIBLE);
				previewButton.setVisibility(View.VISIBLE);
				settingsButton.setVisibility(View.VISIBLE);
				Toast.makeText(getApplicationContext(), "Could not find camera. Make sure it's not in use by another app!", Toast.LENGTH_LONG).show();
			}

		} else {
			counter.setText(String.valueOf(count));
			fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
			fadeAnimation.setDuration(1000);
			fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}
				@Override
				public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation)
				{
					startCountdown(counter, count - 1);
				}
			});
			counter.startAnimation(fadeAnimation);

		}


	}

	/**
	 * Returns true as soon as any one of the three permissions is denied, so callers learn only
	 * that at least one is missing.
	 */
	public boolean hasMissingPermissions()
	{
		String p[] = {Manifest.permission.CAMERA, Manifest.permission.SYSTEM_ALERT_WINDOW, Manifest.permission.WRITE_EXTERNAL_STORAGE};
		for (int i = 0; i < p.length; i++)
		{
			// If permission is denied
			if (ContextCompat.checkSelfPermission(getApplicationContext(), p[i]) == PackageManager.PERMISSION_DENIED)
				return true;
		}
		return false;
	}

	/**
	 * Requests only the permissions that are still denied, under request code 100, and makes no
	 * call when none are missing.
	 */
	public void requestPermissions()
	{
		// Get missing permissions
		ArrayList<String> permissionRequestList = new ArrayList<>();
		if (ContextCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED)
		{
			permissionRequestList.add(Manifest.permission.CAMERA);
		}
		if (ContextCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.SYSTEM_ALERT_WINDOW) == PackageManager.PERMISSION_DENIED)
		{
			permissionRequestList.add(Manifest.permission.SYSTEM_ALERT_WINDOW);
		}
		if (ContextCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED)
		{
			permissionRequestList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}

		// Request them
		if (permissionRequestList.size() > 0)
			ActivityCompat.requestPermissions(this, permissionRequestList.toArray(new String[0]), 100);
	}

	/**
	 * A return with code 200 comes from the overlay settings screen. If overlays are still not
	 * allowed, the screen is opened again, so the user keeps coming back to it until they grant
	 * the permission.
	 */
	@TargetApi(23)
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 200)
		{
			// Returned from android.settings.ACTION_MANAGE_OVERLAY_PERMISSION
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				if (!Settings.canDrawOverlays(this))
				{
					// User hasn't granted the draw-over-apps permission yet.
					Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
					startActivityForResult(intent, 200);
				}
			}
		}
		if (requestCode == 100) if (hasMissingPermissions()) requestPermissions();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returning false means no options menu is shown.
		return false;
	}

	@Override
	public void onPause() {
		super.onPause();
		// The toast appears only when detection is active as the activity leaves the foreground.
		if(running) Toast.makeText(getApplicationContext(), "Trip Wire is now running in the background!", Toast.LENGTH_LONG).show();
	};

	@Override
	protected void onStart ()
	{
		super.onStart();

		// Bind to service
		serviceIntent = new Intent(this, MotionDetectionService.class);
		// The service is started as well as bound. A started service keeps running after onStop
		// unbinds it, so detection can continue in the background.
		startService(serviceIntent);
		bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Unbind from service
		if (serviceBound)
		{
			unbindService(serviceConnection);
			serviceBound = false;
		}
	}

	protected ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder )
		{
			// Marked bound before anything else so that onStop will unbind even if the UI updates
			// below fail.
			serviceBound = true;
			// Let's connect to the detection service!
			service = ((MotionDetectionService.LocalBinder) binder).getService();

			// If detection is running
			if(service.isCameraOpen())
			{
				// Set UI to Stop mode
				running = true;
				previewButton.setVisibility(View.INVISIBLE);
				settingsButton.setVisibility(View.INVISIBLE);
				String text = MainActivity.this.getResources().getString(R.string.pictures_captured);
				text += ": "+MainActivity.this.service.motionCount;
				statusText.setText(text);
				statusText.setVisibility(View.VISIBLE);
				startButton.setText(MainActivity.this.getResources().getString(R.string.stop));
				handler.postDelayed(counterUpdater, 1000);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};
	/**
	 * Builds a consent form that offers both personalized and non-personalized ads, stores it in
	 * the activity's consentForm field and starts loading it. If the URL is malformed, the field
	 * is left unchanged and the method returns.
	 */
	static void showConsentForm(MainActivity mainActivity) {
		URL url;
		try {
			url = new URL("http://privacy.example/policy/");
		} catch (MalformedURLException e) {
			// Handle error.
			e.printStackTrace();
			return;
		}
		mainActivity.consentForm = new ConsentForm.Builder(mainActivity, url)
				.withListener(new ConsentFormCallback(mainActivity))
				.withPersonalizedAdsOption()
				.withNonPersonalizedAdsOption()
				.build();
		mainActivity.consentForm.load();
	}

	/**
	 * With personalized consent, a plain request is built. Without it, the request carries the
	 * AdMob network extra npa=1. Either way, the request is loaded into the layout's adView.
	 */
	static void loadAd(MainActivity mainActivity, boolean personalizedAds) {
		AdRequest adRequest;
		if (personalizedAds) {
			adRequest = new AdRequest.Builder().build();
		}
		else {
			Bundle extras = new Bundle();
			extras.putString("npa", "1");  // "1" means "npa = non-personalized ads".
			adRequest = new AdRequest.Builder()
					.addNetworkExtrasBundle(AdMobAdapter.class, extras)
					.build();
		}

		AdView adView = mainActivity.findViewById(R.id.adView);
		adView.loadAd(adRequest);
	}

}
