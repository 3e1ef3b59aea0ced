/*
 * Shows what the detector sees, frame by frame. On resume it reads the stored settings, builds a
 * fresh MotionDetector and opens the configured camera. On pause it releases the camera so that
 * the detection service or another app can open it.
 */
package fi.beltavio.tripwire;

import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.widget.ImageView;

/**
 * Shows the live camera image with the pixels that MotionDetector sees changed painted red.
 */
public class PreviewActivity extends Activity implements Camera.PreviewCallback
{
	ImageView imageView;
	Camera camera;
	Camera.Size size;
	MotionDetector detector;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		imageView = new ImageView(this);
		setContentView(imageView);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		DetectionSettings settings = MainActivity.loadSettings(this);
		detector = new MotionDetector(settings);
		camera = MotionDetectionService.openCamera(settings.cameraIndex, this);
		// A camera that cannot be opened closes the screen at once; onPause then finds camera null
		// and skips the release.
		if (camera == null) finish();
		else size = camera.getParameters().getPreviewSize();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if (camera != null) MotionDetectionService.closeCamera(camera);
		camera = null;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera)
	{
		int[] argb = MotionDetectionService.toArgb(data, size);
		// The verdict is ignored; the call matters because it repaints argb in place before argb
		// becomes the bitmap.
		detector.detectMotion(argb, size.width, size.height);
		imageView.setImageBitmap(Bitmap.createBitmap(argb, size.width, size.height, Bitmap.Config.ARGB_8888));
	}
}
