// Stand-in for the Mobile Ads SDK.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
