// Stand-in for the consent SDK.
package com.google.ads.consent;

public interface ConsentFormListener {
	void onConsentFormLoaded();

	void onConsentFormClosed(ConsentStatus status);
}
