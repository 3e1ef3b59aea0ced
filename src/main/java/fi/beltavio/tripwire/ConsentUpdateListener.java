/*
 * Passes the consent status reported for a MainActivity on to it. The first launch asks the user,
 * and later launches go straight to the banner; the tests check this when a second launch shows
 * the non-personalized ad without a new dialog.
 */
package fi.beltavio.tripwire;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentStatus;

public class ConsentUpdateListener implements ConsentInfoUpdateListener {
	MainActivity mainActivity;

	public ConsentUpdateListener(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	@Override
	public void onConsentInfoUpdated(ConsentStatus status) {
		// An unknown status asks the user first; a known one loads the banner it allows.
		if (status == ConsentStatus.UNKNOWN) MainActivity.showConsentForm(mainActivity);
		else MainActivity.loadAd(mainActivity, status == ConsentStatus.PERSONALIZED);
	}
}
