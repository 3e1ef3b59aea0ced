/*
 * Defines the contract for judging one ARGB frame of the given width and height as motion or not.
 */
package fi.beltavio.tripwire;

public interface MotionListener {
	boolean detectMotion(int[] argb, int width, int height);
}
