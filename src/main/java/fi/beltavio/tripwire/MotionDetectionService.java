/*
 * A bound service that owns the camera during a detection run. A client gets this instance through
 * LocalBinder, calls startDetection with its settings and later calls stopDetection. Between those
 * calls every preview frame reaches onPreviewFrame, is reduced to gray pixels and is judged by the
 * detector. Motion found outside the delay requests a picture, and onPictureTaken restarts the
 * preview, writes the JPEG and counts it. The camera field doubles as the running flag that
 * isCameraOpen and stopDetection read.
 */
package fi.beltavio.tripwire;

import android.app.Service;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Watches the camera's preview while detecting; on motion saves a picture and plays the sound.
 */
public class MotionDetectionService extends Service implements Camera.PreviewCallback, Camera.PictureCallback {
	/**
	 * Counts pictures taken since the last startDetection; it is incremented in onPictureTaken,
	 * not when motion is first seen.
	 */
	int motionCount = 0;
	Camera camera;
	Camera.Size size;
	DetectionSettings settings;
	MotionDetector detector;
	SoundPool soundPool;
	int soundId;
	/**
	 * Holds the elapsedRealtime value, in milliseconds, at which the last picture was requested.
	 */
	long lastPicture;

	public class LocalBinder extends Binder {
		MotionDetectionService getService() {
			return MotionDetectionService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder();
	}

	/**
	 * Opens the camera with its preview going to the callback; null when it can't be opened.
	 */
	static Camera openCamera(int index, Camera.PreviewCallback callback) {
		try {
			Camera camera = Camera.open(index);
			// The preview needs a target before it starts; an off-screen texture is enough because
			// only the callback's frames are used.
			camera.setPreviewTexture(new SurfaceTexture(0));
			camera.setPreviewCallback(callback);
			camera.startPreview();
			return camera;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Stops the frames and detaches the callback before release so that no late frame reaches the
	 * callback; camera must not be null.
	 */
	static void closeCamera(Camera camera) {
		camera.stopPreview();
		camera.setPreviewCallback(null);
		camera.release();
	}

	/**
	 * The luma plane of an NV21 frame as gray ARGB pixels.
	 */
	static int[] toArgb(byte[] nv21, Camera.Size size) {
		// Only the first width*height bytes are read, because in NV21 these are the luma values,
		// one per pixel; the chroma after them is skipped. For example, a luma of 0x40 becomes
		// 0xff404040.
		int[] argb = new int[size.width * size.height];
		for (int i = 0; i < argb.length; i++) {
			int y = nv21[i] & 0xff;
			argb[i] = 0xff000000 | (y << 16) | (y << 8) | y;
		}
		return argb;
	}

	public boolean startDetection(DetectionSettings settings) {
		this.settings = settings;
		motionCount = 0;
		// Backdating by one delay lets the first motion pass the delay check at once: with 3000 ms
		// the difference is already 3000.
		lastPicture = SystemClock.elapsedRealtime() - settings.pictureDelay;
		detector = new MotionDetector(settings);
		camera = openCamera(settings.cameraIndex, this);
		if (camera == null) return false;
		size = camera.getParameters().getPreviewSize();
		soundPool = new SoundPool(1, AudioManager.STREAM_ALARM, 0);
		// When the sound is NONE, soundId stays unset and onPictureTaken plays nothing.
		if (settings.soundResource != MainActivity.NONE) soundId = soundPool.load(this, settings.soundResource, 1);
		return true;
	}

	public void stopDetection() {
		// A second call finds camera null and returns at once.
		if (camera == null) return;
		closeCamera(camera);
		camera = null;
		soundPool.release();
	}

	public boolean isCameraOpen() {
		return camera != null;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// The detector runs on every frame, even inside the delay, so its previous frame is always
		// the latest one; only the picture is held back.
		if (detector.detectMotion(toArgb(data, size), size.width, size.height)
				&& SystemClock.elapsedRealtime() - lastPicture >= settings.pictureDelay) {
			lastPicture = SystemClock.elapsedRealtime();
			camera.takePicture(null, null, this);
		}
	}

	@Override
	public void onPictureTaken(byte[] jpeg, Camera camera) {
		// Taking a picture stops the preview, so restarting it here is what lets frames and
		// detection resume.
		camera.startPreview();
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		dir.mkdirs();
		// createTempFile puts a unique number between the prefix and suffix, so pictures never
		// overwrite each other. A failed write is only logged, and the count and sound still
		// follow.
		try (FileOutputStream out = new FileOutputStream(File.createTempFile("TripWire_", ".jpg", dir))) {
			out.write(jpeg);
		} catch (IOException e) {
			e.printStackTrace();
		}
		motionCount++;
		if (settings.soundResource != MainActivity.NONE) soundPool.play(soundId, settings.volume, settings.volume, 1, 0, 1f);
	}
}
