/*
 * Holds the values one detection run reads; pictureDelay is in milliseconds.
 */
package fi.beltavio.tripwire;

public class DetectionSettings {
	int cameraIndex;
	int pictureDelay;
	int threshold;
	int pixelThreshold;
	int soundResource;
	float volume;
}
