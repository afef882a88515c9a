/*
 * Robolectric tests of opening the main screen and of its About and Buy menu items. Each test
 * starts the activity through launch() or its own controller, then idles the main looper before
 * reading views, so work posted during start-up, such as showing a dialog, has already run.
 */
package com.ralvotia.parkbot.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.AlertDialog;
import android.content.Intent;
import android.telephony.SmsManager;
import android.widget.Button;
import android.widget.TextView;

import com.ralvotia.parkbot.common.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * J1 open the app, J10 About, J11 Buy full version.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	/**
	 * Starts MainActivity from the lite package's launcher intent and runs the posted work.
	 * Clearing the last SMS first lets a later test that expects no send assert that
	 * Host.lastSent() is null.
	 */
	static MainActivity launch() {
		// Robolectric keeps the default SmsManager's last message from one test to the next.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.ralvotia.parkbot.lite");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		idleMainLooper();
		return activity;
	}

	@Test
	public void firstLaunchShowsNoSessionAndWelcomeOnce() {
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
		idleMainLooper();
		MainActivity activity = first.get();
		Button toggle = (Button) activity.findViewById(R.id.session_toggle_txt);
		assertEquals(activity.getString(R.string.session_start), toggle.getText().toString());
		assertTrue(toggle.isEnabled());
		// Index 1 of the compound drawables is the top icon, which must be car_off before any
		// session exists.
		assertEquals(R.drawable.car_off, shadowOf(toggle.getCompoundDrawables()[1]).getCreatedFromResId());
		assertEquals("Ad", ((TextView) activity.findViewById(R.id.ad_bottom)).getText().toString());
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("welcome"));
		// The first activity is fully destroyed before the second launch. That launch must find no
		// welcome fragment, because the first-run flag was already stored.
		first.pause().stop().destroy();

		MainActivity again = launch();
		assertNull(again.getSupportFragmentManager().findFragmentByTag("welcome"));
	}

	@Test
	public void aboutShowsVersionAndEdition() {
		MainActivity activity = launch();
		shadowOf(activity).clickMenuItem(R.id.action_about);
		idleMainLooper();
		String message = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
		// The whole message is compared, so a change to the about_text format or to the build's
		// version name breaks this test.
		assertEquals("Version 1.0 (free edition)", message);
	}

	@Test
	public void buyFullOpensTheStore() {
		MainActivity activity = launch();
		shadowOf(activity).clickMenuItem(R.id.action_buy_full);
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.ralvotia.parkbot.full", store.getDataString());
	}
}
