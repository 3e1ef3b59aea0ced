/*
 * Robolectric tests that drive MainActivity through its buttons while the real
 * MotionDetectionService is bound in-process, with shadow cameras feeding it synthetic NV21
 * frames. The helpers launch or start the activity, advance the main looper's clock, check which
 * controls are visible and open child screens from the intent a click started. Each test starts
 * from a service whose binder bindService returns and from a detector with no previous frame.
 */
package fi.beltavio.tripwire;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	MotionDetectionService service;
	/**
	 * Holds one NV21 frame at 640x480: 307200 luma bytes plus half as many chroma bytes, 460800 in
	 * all. The bitmap checks below rely on that preview size.
	 */
	byte[] frame = new byte[640 * 480 * 3 / 2];

	@Before
	public void setUp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(MotionDetectionService.class).create().get();
		// This makes binding deliver this exact instance, so service.camera is the camera the
		// activity started.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, MotionDetectionService.class), service.onBind(null));
		// The detector's previous frame is static; without this, a test's first frame would be
		// compared with the last frame of an earlier test.
		MotionDetectorTest.forgetPreviousFrame();
	}

	static MainActivity launch() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	static void idle(int seconds) {
		// Runs main-looper tasks due within that many seconds, advancing the clock that
		// SystemClock.elapsedRealtime reads.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	static ActivityController<MainActivity> start() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		controller.get().startButton.performClick();
		// Lets the work posted by the click run before callers inspect the service.
		idle(5);
		return controller;
	}

	// Idle (no status): Start, Settings and Preview; running: Stop and the status.
	static void assertScreen(MainActivity activity, String status) {
		assertEquals(status == null ? "Start" : "Stop", activity.startButton.getText().toString());
		assertEquals(status == null ? View.VISIBLE : View.INVISIBLE, activity.settingsButton.getVisibility());
		assertEquals(activity.settingsButton.getVisibility(), activity.previewButton.getVisibility());
		// A hidden status text counts as empty, so the idle screen must not show a stale count.
		assertEquals(status == null ? "" : status, activity.statusText.isShown() ? activity.statusText.getText().toString() : "");
	}

	static <T extends Activity> ActivityController<T> open(MainActivity main, View button, Class<T> screen) {
		button.performClick();
		// The click only records the intent; building the activity from it runs the new screen's
		// create, start and resume.
		return Robolectric.buildActivity(screen, shadowOf(main).getNextStartedActivity()).setup();
	}

	// The current frame, then one that differs everywhere.
	void motion() {
		shadowOf(service.camera).invokePreviewCallback(frame);
		// Flips every byte between v and 100 - v, for example from 0 to 100 and back. Each call
		// therefore sees a change, and the frame is left ready for the next call.
		Arrays.fill(frame, (byte)(100 - frame[0]));
		shadowOf(service.camera).invokePreviewCallback(frame);
	}

	@Test
	public void launchShowsMainScreenAndAsksForPermissions() {
		MainActivity activity = launch();
		assertScreen(activity, null);
		ShadowActivity shadow = shadowOf(activity);
		// Newest first: the permission request, then the draw-over-apps settings.
		assertEquals(100, shadow.getNextStartedActivityForResult().requestCode);
		assertEquals(200, shadow.getNextStartedActivityForResult().requestCode);
		assertEquals(3, shadow.getLastRequestedPermission().requestedPermissions.length);
	}

	@Test
	public void unknownConsentAsksAndAKeptOneLoadsTheBannerAtOnce() {
		MainActivity activity = launch();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Picking item 1 must lead to the non-personalized banner. The choice is stored, so the
		// second launch loads that banner with no new dialog, which assertSame checks.
		shadowOf(dialog).clickOnItem(1);
		assertEquals("Ad (non-personalized)", activity.<TextView>findViewById(R.id.adView).getText());
		assertEquals("Ad (non-personalized)", launch().<TextView>findViewById(R.id.adView).getText());
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void motionSavesAPictureAndPlaysTheSoundOncePerDelay() {
		MainActivity activity = start().get();
		assertScreen(activity, "Pictures captured: 0");
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		motion();
		// The file is already written here, but the status text changes only after the looper
		// runs.
		assertEquals(1, pictures.list().length);
		assertTrue(shadowOf(service.soundPool).wasResourcePlayed(R.raw.airhorn));
		idle(1);
		assertScreen(activity, "Pictures captured: 1");
		motion();
		assertEquals("none within the default 3000 ms", 1, pictures.list().length);
		idle(2);
		motion();
		assertEquals(2, pictures.list().length);
	}

	/**
	 * Makes every Camera.open throw, so openCamera returns null and Start must fall back to the
	 * idle screen.
	 */
	@Implements(Camera.class)
	public static class CameraInUse {
		@Implementation
		protected static Camera open(int cameraId) {
			throw new RuntimeException("in use");
		}
	}

	@Test
	@Config(shadows = CameraInUse.class)
	public void cameraThatCantBeOpenedGivesToastAndButtonsBack() {
		assertScreen(start().get(), null);
		assertEquals("Could not find camera. Make sure it's not in use by another app!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void detectionGoesOnInTheBackgroundUntilStopReleasesTheCamera() throws Exception {
		// Pausing and stopping the activity leaves the service's camera open, so the motion that
		// follows is still saved and counted.
		start().pause().stop();
		assertEquals("Trip Wire is now running in the background!", ShadowToast.getTextOfLatestToast());
		motion();
		MainActivity activity = launch();
		assertScreen(activity, "Pictures captured: 1");
		Camera camera = service.camera;
		activity.startButton.performClick();
		// The release may happen off this thread, so the test polls for up to about a second
		// before checking.
		for (int i = 0; i < 100 && service.isCameraOpen(); i++) Thread.sleep(10);
		assertTrue(shadowOf(camera).isReleased());
		assertScreen(activity, null);
	}

	@Test
	public void settingsAreShownSavedAndReadByStart() {
		MainActivity main = launch();
		ActivityController<SettingsActivity> controller = open(main, main.settingsButton, SettingsActivity.class);
		SettingsActivity settings = controller.get();
		assertEquals(5, settings.pictureDelaySpinner.getSelectedItemPosition());
		settings.pictureDelaySpinner.setSelection(0);
		settings.soundSpinner.setSelection(9);
		settings.pixelThresholdBar.setProgress(100);
		// Pausing saves the choices, and the click that follows reads them into main.settings in
		// converted form.
		controller.pause();
		main.startButton.performClick();
		assertEquals(100, main.settings.pictureDelay);
		assertEquals(MainActivity.NONE, main.settings.soundResource);
		assertEquals(110, main.settings.pixelThreshold);
		idle(5);
		// Start must still open the camera with sound NONE, when no sound is loaded.
		assertTrue("started with no sound", service.isCameraOpen());
	}

	@Test
	public void previewPaintsChangedPixelsRedAndReleasesTheCamera() {
		MainActivity main = launch();
		ActivityController<PreviewActivity> controller = open(main, main.previewButton, PreviewActivity.class);
		Camera camera = controller.get().camera;
		// Fills the frame with gray 0x40, then turns the first 640*40 luma bytes, rows 0 to 39, to
		// 0xc0. Pixel (0,0) changed and turns red, while (0,479) keeps toArgb's 0xff404040.
		Arrays.fill(frame, (byte)0x40);
		shadowOf(camera).invokePreviewCallback(frame);
		Arrays.fill(frame, 0, 640 * 40, (byte)0xc0);
		shadowOf(camera).invokePreviewCallback(frame);
		Bitmap bitmap = ((BitmapDrawable)controller.get().imageView.getDrawable()).getBitmap();
		assertEquals(Color.RED, bitmap.getPixel(0, 0));
		assertEquals(0xff404040, bitmap.getPixel(0, 479));
		controller.pause();
		assertTrue(shadowOf(camera).isReleased());
	}
}
