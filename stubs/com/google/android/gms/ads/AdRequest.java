// Stand-in for the Mobile Ads SDK.
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {
	Bundle extras = new Bundle();

	public static class Builder {
		AdRequest request = new AdRequest();

		/**
		 * Ignores the adapter class, whereas the SDK keeps extras per adapter.
		 */
		public Builder addNetworkExtrasBundle(Class<?> adapter, Bundle extras) {
			request.extras.putAll(extras);
			return this;
		}

		public AdRequest build() {
			return request;
		}
	}
}
