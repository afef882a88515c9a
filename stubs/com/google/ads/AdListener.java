// Stand-in for the old Google AdMob SDK (com.google.ads), which no public registry serves.
package com.google.ads;

/**
 * Hears how an ad request ends and what the user does with an ad.
 */
public interface AdListener {
	void onReceiveAd(Ad ad);

	void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode);

	void onPresentScreen(Ad ad);

	void onDismissScreen(Ad ad);

	void onLeaveApplication(Ad ad);
}
