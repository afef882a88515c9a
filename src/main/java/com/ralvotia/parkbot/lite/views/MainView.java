/*
 * Lite screen view that draws the session state into its text views, progress bar and toggle
 * button, and shows a banner ad. Its fields are filled by the injection the base class runs after
 * inflation. The base class calls bind whenever the model reports a change. Once inflated, the
 * view sets itself as ad listener and loads one ad with a fixed location.
 */
package com.ralvotia.parkbot.lite.views;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvotia.parkbot.lite.R;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.util.Date;

import org.droidparts.annotation.inject.InjectView;

public class MainView extends com.ralvotia.parkbot.common.views.MainView implements AdListener {

	@InjectView(id = R.id.session_zone)
	private TextView sessionZone;

	@InjectView(id = R.id.session_info)
	private TextView sessionInfo;

	@InjectView(id = R.id.session_progress)
	private ProgressBar sessionProgress;

	@InjectView(id = R.id.ad_bottom)
	private AdView adBottom;

	@InjectView(id = R.id.session_toggle_txt, click = true)
	private Button toggleBtn;

	public MainView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void bind() {
		// While a start or end is pending, only the progress text is updated; zone and button keep
		// their last text.
		if (inProgress) {
			sessionInfo.setText(progressText);
		} else {
			if (model.isActive()) {
				sessionZone.setText(model.getZone().toString());
				sessionInfo.setText(model.hasValidExpiry() ? getResources().getString(
						R.string.session_expiry, model.getRelativeExpiryString(getContext())) : getResources()
						.getString(R.string.session_expiry_na));
			}

			toggleBtn.setCompoundDrawablesWithIntrinsicBounds(0, (model.isActive() ? R.drawable.car_on
					: R.drawable.car_off), 0, 0);
			toggleBtn.setText(model.isActive() ? R.string.session_end : R.string.session_start);
		}
		// Visibility is set for every state: e.g. idle and inactive hides progress, zone and info
		// and enables the button.
		sessionProgress.setVisibility(inProgress ? VISIBLE : INVISIBLE);
		sessionZone.setVisibility(!inProgress && model.isActive() ? VISIBLE : INVISIBLE);
		sessionInfo.setVisibility(inProgress || model.isActive() ? VISIBLE : INVISIBLE);
		toggleBtn.setEnabled(!inProgress);
	}

	@Override
	protected void onFinishInflate() {
		// The superclass call runs the injection, so adBottom can be used only after it.
		super.onFinishInflate();
		if (!isInEditMode()) {
			adBottom.setAdListener(this);

			sendAdRequest();
		}
	}

	private void sendAdRequest() {
		AdRequest adRequest = new AdRequest();
		adRequest.addTestDevice(AdRequest.TEST_EMULATOR);
		adRequest.addTestDevice("D2D5E6B729F062ABAE64A57A92B89FF4");
		adRequest.setLocation(getLocation());
		adBottom.loadAd(adRequest);
	}

	// Fixed approximate location passed along with the ad request
	private Location getLocation() {
		double lat = 51.053481;
		double lng = -114.058900;
		// Accuracy is a radius in metres; the fix is stamped with the current time below.
		float accuracy = 10000f;

		Location location = new Location(LocationManager.PASSIVE_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setAccuracy(accuracy);
		location.setTime(new Date().getTime());
		return location;
	}

	/**
	 * Ad callbacks are left empty, so load failures and clicks change nothing in this view.
	 */
	@Override
	public void onReceiveAd(Ad ad) {
	}

	@Override
	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
	}

	@Override
	public void onPresentScreen(Ad ad) {
	}

	@Override
	public void onDismissScreen(Ad ad) {
	}

	@Override
	public void onLeaveApplication(Ad ad) {
	}
}
