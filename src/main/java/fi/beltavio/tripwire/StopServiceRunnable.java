/*
 * Stops detection on the service held by MainActivity when run; mainActivity.service must be set
 * by then.
 */
package fi.beltavio.tripwire;

public class StopServiceRunnable implements Runnable {
	MainActivity mainActivity;

	public StopServiceRunnable(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	@Override
	public void run() {
		mainActivity.service.stopDetection();
	}
}
