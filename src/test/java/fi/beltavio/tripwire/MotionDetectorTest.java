/*
 * Tests MotionDetector's verdicts on hand-built ARGB frames. The helper clears the detector's
 * static previous frame through reflection, and MainActivityTest reuses it.
 */
package fi.beltavio.tripwire;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

public class MotionDetectorTest {

	/**
	 * The previous frame is static: this starts the next test afresh.
	 */
	static void forgetPreviousFrame() throws Exception {
		Field previousFrame = MotionDetector.class.getDeclaredField("previousFrame");
		previousFrame.setAccessible(true);
		// The first null targets the static field and the second clears it, so the next frame is
		// treated as the first.
		previousFrame.set(null, null);
	}

	@Test
	public void firstFrameSizeChangeThresholdAndColours() throws Exception {
		forgetPreviousFrame();
		DetectionSettings settings = new DetectionSettings();
		settings.pixelThreshold = 50;
		settings.threshold = 1;
		MotionDetector detector = new MotionDetector(settings);
		assertFalse("first frame", detector.detectMotion(new int[4], 2, 2));
		// A frame of a new size counts once as motion, even though every pixel is zero.
		assertTrue("size change", detector.detectMotion(new int[6], 3, 2));
		assertFalse("only once", detector.detectMotion(new int[6], 3, 2));
		assertTrue("red and green", detector.detectMotion(new int[]{0xffff0000, 0xff00ff00, 0, 0, 0, 0}, 3, 2));
		// Against the previous red-green frame only the third pixel changed; with threshold 1, two
		// changed pixels count as motion and one does not.
		assertFalse("one pixel", detector.detectMotion(new int[]{0xffff0000, 0xff00ff00, 0xff0000ff, 0, 0, 0}, 3, 2));
	}
}
