/*
 * Stand-in for the AdMob ad banner: an ad service is not rebuilt here. This view shows nothing,
 * takes no space and asks no server for ads.
 */
package com.admob.android.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setVisibility(GONE);
	}

	/** Asks for no ad: the banner stays empty. */
	public void requestFreshAd() {
	}
}
