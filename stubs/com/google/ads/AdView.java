// Stand-in for the old Google AdMob SDK (com.google.ads), which no public registry serves.
// An ad service is not rebuilt here: no request reaches a server, the view shows a plain
// placeholder banner, and its listener hears that no ad came.
package com.google.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.ralvotia.parkbot.common.R;

public class AdView extends TextView implements Ad {

	private AdListener adListener;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText(R.string.ad_placeholder);
		setGravity(Gravity.CENTER);
		setTextColor(Color.BLACK);
		setBackgroundColor(Color.rgb(255, 213, 79));
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	/**
	 * Reports NO_FILL at once with no request sent; the real AdView fetches an ad and calls
	 * onReceiveAd when one arrives.
	 */
	public void loadAd(AdRequest adRequest) {
		if (adListener != null) {
			adListener.onFailedToReceiveAd(this, AdRequest.ErrorCode.NO_FILL);
		}
	}
}
