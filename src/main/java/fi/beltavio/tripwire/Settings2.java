package fi.beltavio.tripwire;

public class Settings2 {
	int cameraIndex;
	int pictureDelay;
	int threshold;
	int pixelThreshold;
	int soundIndex;
	float volume;
}
