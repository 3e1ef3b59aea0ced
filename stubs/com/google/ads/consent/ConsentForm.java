// Stand-in for the consent SDK.
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;

import java.net.URL;
import java.util.ArrayList;

public class ConsentForm {
	Context context;
	ConsentFormListener listener;
	ArrayList<ConsentStatus> options = new ArrayList<>();

	/**
	 * Calls back at once, whereas the SDK loads its form asynchronously and calls back later.
	 */
	public void load() {
		listener.onConsentFormLoaded();
	}

	public void show() {
		String[] names = new String[options.size()];
		for (int i = 0; i < names.length; i++) names[i] = options.get(i).name();
		new AlertDialog.Builder(context)
				.setTitle("Ads")
				.setCancelable(false)
				.setItems(names, (dialog, which) -> {
					ConsentInformation.getInstance(context).setConsentStatus(options.get(which));
					listener.onConsentFormClosed(options.get(which));
				})
				.show();
	}

	public static class Builder {
		ConsentForm form = new ConsentForm();

		public Builder(Context context, URL privacyUrl) {
			form.context = context;
		}

		public Builder withListener(ConsentFormListener listener) {
			form.listener = listener;
			return this;
		}

		public Builder withPersonalizedAdsOption() {
			form.options.add(ConsentStatus.PERSONALIZED);
			return this;
		}

		public Builder withNonPersonalizedAdsOption() {
			form.options.add(ConsentStatus.NON_PERSONALIZED);
			return this;
		}

		public ConsentForm build() {
			return form;
		}
	}
}
