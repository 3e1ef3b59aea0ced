/*
 * Connects the consent form to MainActivity. It shows the form as soon as the form reports that it
 * has loaded. Once the user picks an option, it loads the banner, personalized only when that
 * option was PERSONALIZED.
 */
package fi.beltavio.tripwire;

import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentStatus;

public class ConsentFormCallback implements ConsentFormListener {
	MainActivity mainActivity;

	public ConsentFormCallback(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	@Override
	public void onConsentFormLoaded() {
		mainActivity.consentForm.show();
	}

	@Override
	public void onConsentFormClosed(ConsentStatus status) {
		MainActivity.loadAd(mainActivity, status == ConsentStatus.PERSONALIZED);
	}
}
