/*
 * Receives the Mobile Ads SDK's initialization callback through one shared enum instance and
 * ignores the status it reports.
 */
package fi.beltavio.tripwire;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public enum AdsInitListener implements OnInitializationCompleteListener {
	INSTANCE;

	@Override
	public void onInitializationComplete(InitializationStatus status) {}
}
