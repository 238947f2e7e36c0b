/*
 * Stand-in for the AdMob ad settings: an ad service is not rebuilt here. The test devices are
 * accepted and not used, since no ad is ever requested.
 */
package com.admob.android.ads;

public class AdManager {

	public static void setTestDevices(String[] devices) {
	}
}
