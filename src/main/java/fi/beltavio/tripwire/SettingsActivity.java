/*
 * Loads each stored preference into its control on create and writes all of them back on every
 * pause, so leaving the screen saves without a button. Spinners store the selected position, not a
 * value. Start converts those positions: in the tests, picture-delay position 0 becomes 100 ms and
 * a pixel bar at 100 becomes a threshold of 110.
 */
package fi.beltavio.tripwire;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;

/**
 * Shows the "properties" preferences that Start reads and saves them when left.
 */
public class SettingsActivity extends Activity
{
	/**
	 * Uses the same "properties" preferences that Start reads.
	 */
	SharedPreferences sharedPref;
	Spinner cameraSpinner, pictureDelaySpinner, thresholdSpinner, soundSpinner;
	SeekBar pixelThresholdBar, volumeBar;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		sharedPref = getSharedPreferences("properties", Context.MODE_PRIVATE);

		// Adds one entry per camera on the device, labelled by index, so each position is an index
		// Camera.open accepts.
		String[] cameras = new String[Camera.getNumberOfCameras()];
		for (int i = 0; i < cameras.length; i++) cameras[i] = "Camera " + i;
		cameraSpinner = findViewById(R.id.spinnerCamera);
		cameraSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, cameras));
		cameraSpinner.setSelection(sharedPref.getInt("camera", 0));
		pictureDelaySpinner = findViewById(R.id.spinnerPictureDelay);
		// These defaults must match the ones Start uses for the same keys, or a fresh install
		// would show one value and run with another.
		pictureDelaySpinner.setSelection(sharedPref.getInt("picturedelay", 5));
		thresholdSpinner = findViewById(R.id.spinnerThreshold);
		thresholdSpinner.setSelection(sharedPref.getInt("threshold", 2));
		pixelThresholdBar = findViewById(R.id.seekBarPixelThreshold);
		// The progress is stored as it stands; the bar's range comes from the layout.
		pixelThresholdBar.setProgress(sharedPref.getInt("pixelthreshold", 40));
		soundSpinner = findViewById(R.id.spinnerSound);
		// The default position is MainActivity.NONE, the constant the service compares
		// soundResource with.
		soundSpinner.setSelection(sharedPref.getInt("sound", MainActivity.NONE));
		volumeBar = findViewById(R.id.seekBarVolume);
		// Volume is stored as a float from 0 to 1 but shown as a percentage: the default 0.5 sets
		// progress 50.
		volumeBar.setProgress(Math.round(sharedPref.getFloat("volume", 0.5f) * 100));
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saving in onPause means the values are stored before MainActivity resumes and Start
		// reads them. apply updates the in-memory preferences at once and writes to disk later;
		// for example, progress 75 is stored as 0.75f.
		sharedPref.edit()
				.putInt("camera", cameraSpinner.getSelectedItemPosition())
				.putInt("picturedelay", pictureDelaySpinner.getSelectedItemPosition())
				.putInt("threshold", thresholdSpinner.getSelectedItemPosition())
				.putInt("pixelthreshold", pixelThresholdBar.getProgress())
				.putInt("sound", soundSpinner.getSelectedItemPosition())
				.putFloat("volume", volumeBar.getProgress() / 100f)
				.apply();
	}
}
