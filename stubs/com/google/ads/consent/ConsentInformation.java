// Stand-in for the consent SDK.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;

public class ConsentInformation {
	SharedPreferences preferences;

	public static ConsentInformation getInstance(Context context) {
		ConsentInformation information = new ConsentInformation();
		information.preferences = context.getSharedPreferences("consent", Context.MODE_PRIVATE);
		return information;
	}

	/**
	 * Answers at once from the stored status and ignores the ids, whereas the SDK queries its
	 * server first.
	 */
	public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
		listener.onConsentInfoUpdated(getConsentStatus());
	}

	public ConsentStatus getConsentStatus() {
		return ConsentStatus.valueOf(preferences.getString("status", ConsentStatus.UNKNOWN.name()));
	}

	public void setConsentStatus(ConsentStatus status) {
		preferences.edit().putString("status", status.name()).apply();
	}
}
