/*
 * Compares each frame with the frame seen before it by per-pixel gray level, and reports motion
 * when enough pixels changed. The previous frame and its size are static, so all instances share
 * them, and every call replaces them. The first call only stores its frame and returns false.
 */
package fi.beltavio.tripwire;

public class MotionDetector implements MotionListener {

	private static int[] previousFrame;
	private static int previousWidth;
	private static int previousHeight;
	DetectionSettings settings;

	@Override
	public boolean detectMotion(int[] argb, int width, int height) {
		// The copy is taken before changed pixels are painted red, so the next call compares
		// against the unpainted frame.
		int[] clone = argb.clone();

		boolean motion = false;

		if (previousFrame != null) {

			if (argb.length != previousFrame.length
					|| previousWidth != width || previousHeight != height) {
				// a frame of a different size counts as motion
				motion = true;
			} else {

				int diffPixels = 0;
				int i = 0;
				for (int y = 0; y < height; y++) {
					for (int x = 0; x < width; x++) {
						int col = argb[i];

						int r = (col >> 16) & 0xff;
						int g = (col >> 8) & 0xff;
						int b = col & 0xff;
						// Gray is the channel average, e.g. 0xFF3060C0 gives (48+96+192)/3 = 112.
						int gray1 = (r + g + b) / 3;

						col = previousFrame[i];
						r = (col >> 16) & 0xff;
						g = (col >> 8) & 0xff;
						b = col & 0xff;
						int gray2 = (r + g + b) / 3;

						gray1 = gray1 < 0 ? 0 : gray1;
						gray1 = gray1 > 255 ? 255 : gray1;
						gray2 = gray2 < 0 ? 0 : gray2;
						gray2 = gray2 > 255 ? 255 : gray2;

						int diff = Math.abs(gray1 - gray2);

						// changed pixels are counted and painted red in the input frame
						if (diff >= settings.pixelThreshold) {
							diffPixels++;
							r = 255;
							g = 0;
							b = 0;
							argb[i] = (255 << 24) | (r << 16) | (g << 8) | b;
						}

						i++;
					}
				}

				// A count of zero becomes one, so a threshold of 0 reports motion for every
				// same-sized frame.
				diffPixels = diffPixels <= 0 ? 1
						: diffPixels;

				// With a threshold of 100, exactly 100 changed pixels is not motion.
				motion = diffPixels > settings.threshold;
			}
		}

		// The new frame is stored even after a size change, so the next call compares at the new
		// size.
		previousFrame = clone;
		previousWidth = width;
		previousHeight = height;

		return motion;
	}

	public MotionDetector(DetectionSettings settings) {
		this.settings = settings;
	}
}
