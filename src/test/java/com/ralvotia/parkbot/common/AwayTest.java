/*
 * Robolectric tests of what happens while the main screen is paused or not yet created: a service
 * reply that posts a notification, the ten-second wait for a reply run by TimeoutService, and a
 * saved session that has expired by the next launch. startSession() starts sessions through the
 * real zone-entry flow, or Host.saveSession() writes them straight into preferences. Replies
 * arrive through Host.receive() as SMS broadcasts.
 */
package com.ralvotia.parkbot.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.ralvotia.parkbot.common.activities.MainActivity;
import com.ralvotia.parkbot.common.models.ParkingSessionModel;
import com.ralvotia.parkbot.common.receivers.SmsMessageReceiver;
import com.ralvotia.parkbot.common.services.TimeoutService;
import com.ralvotia.parkbot.common.utils.ParkPlus;

import java.time.Duration;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/**
 * J5 a reply while away, J6 no reply, J7 an expired session on return.
 */
@RunWith(RobolectricTestRunner.class)
public class AwayTest {

	/**
	 * Shared with ParkingSessionTest: it opens the screen, enters zone 1234 with OK, then reports
	 * the SMS as sent with RESULT_OK, which leaves the screen waiting for the service's reply.
	 */
	static ActivityController<MainActivity> startSession() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		idleMainLooper();
		ParkingSessionTest.enterZone(controller.get(), "1234", 1);
		Host.sendResult(Activity.RESULT_OK);
		return controller;
	}

	/** Runs the TimeoutService that the screen started, as Android would. */
	private static ServiceController<TimeoutService> runTimeoutService(Activity main) {
		Intent started = shadowOf(main).getNextStartedService();
		assertEquals(TimeoutService.class.getName(), started.getComponent().getClassName());
		// Robolectric does not run started services by itself, so the intent is taken from the
		// activity's queue, and the service is created and given startCommand with start id 1.
		return Robolectric.buildService(TimeoutService.class, started).create().startCommand(0, 1);
	}

	private static NotificationManager notifications() {
		return (NotificationManager) Host.context().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void replyWhileAwayPostsNotificationAndShowsOnReturn() throws Exception {
		ActivityController<MainActivity> controller = startSession();
		// Pausing hides the screen, so the reply that follows must reach the user as notification
		// 0, whose tap opens MainActivity.
		controller.pause();
		Date expiry = new Date(System.currentTimeMillis() + 3600 * 1000);
		Host.receive("77587", "Success. Parking expiry: " + Host.expiryText(expiry) + ". Zone: 1234.");

		Notification notification = shadowOf(notifications()).getNotification(0);
		assertEquals(Host.context().getString(R.string.ntf_started_title, 1234), shadowOf(notification).getContentTitle());
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());

		controller.resume();
		idleMainLooper();
		assertEquals("1234", ParkingSessionTest.text(controller.get(), R.id.session_zone));
		assertEquals(controller.get().getString(R.string.session_end), ParkingSessionTest.text(controller.get(), R.id.session_toggle_txt));
	}

	@Test
	public void replyThatStartsTheProcessIsRecorded() {
		// No activity exists here. The session is written to preferences and the receiver is
		// enabled by hand, because Host.receive() asserts that the receiver is enabled.
		Host.saveSession(true, 1234, System.currentTimeMillis() + 3600 * 1000);
		SmsMessageReceiver.setEnabled(Host.context(), true);
		Host.receive("77587", "Success. Parking stopped. Paid: $3.50.");
		assertEquals(Host.context().getString(R.string.ntf_ended_text, "3.50"),
				shadowOf(shadowOf(notifications()).getNotification(0)).getContentText());

		// A launch after the ended reply shows Start, so the receiver cleared the saved session
		// without any screen.
		MainActivity main = AppStartTest.launch();
		assertEquals(main.getString(R.string.session_start), ParkingSessionTest.text(main, R.id.session_toggle_txt));
	}

	@Test
	public void noReplyInTenSecondsShowsTheTimeoutDialog() throws Exception {
		MainActivity main = startSession().get();
		ServiceController<TimeoutService> service = runTimeoutService(main);
		// Ten seconds of main-looper time with no reply let the service's delayed timeout run. It
		// shows the dialog and stops itself.
		shadowMainLooper().idleFor(Duration.ofSeconds(10));
		AlertDialog timeout = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.not_received_msg), shadowOf(timeout).getMessage().toString());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());

		// After the positive button the zone stays on screen with the session_expiry_na text, so
		// the session is kept without a known expiry.
		timeout.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleMainLooper();
		assertEquals("1234", ParkingSessionTest.text(main, R.id.session_zone));
		assertEquals(main.getString(R.string.session_expiry_na), ParkingSessionTest.text(main, R.id.session_info));
	}

	@Test
	public void replyWithinTenSecondsStopsTheTimeout() throws Exception {
		MainActivity main = startSession().get();
		ServiceController<TimeoutService> service = runTimeoutService(main);
		// The reply lands at five seconds. A further ten seconds, past the first deadline, must
		// bring no ACTION_PARKING_TIMEOUT broadcast.
		shadowMainLooper().idleFor(Duration.ofSeconds(5));
		Host.receive("77587", "Success. Parking stopped. Paid: $1.00.");
		shadowMainLooper().idleFor(Duration.ofSeconds(10));
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		for (Intent broadcast : shadowOf(Host.context()).getBroadcastIntents()) {
			assertFalse(ParkPlus.ACTION_PARKING_TIMEOUT.equals(broadcast.getAction()));
		}
	}

	@Test
	public void timeoutDialogWaitAndCallButtons() throws Exception {
		MainActivity main = startSession().get();
		runTimeoutService(main);
		shadowMainLooper().idleFor(Duration.ofSeconds(10));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idleMainLooper();
		runTimeoutService(main);
		shadowMainLooper().idleFor(Duration.ofSeconds(10));

		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idleMainLooper();
		Intent dial = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:" + main.getString(R.string.parkplus_number), dial.getDataString());
	}

	@Test
	public void timeoutWhileAwayNotifiesAndShowsTheDialogOnReturn() throws Exception {
		ActivityController<MainActivity> controller = startSession();
		runTimeoutService(controller.get());
		// The service runs before the pause, so the timeout fires while the screen is hidden. A
		// notification comes first, then the dialog once the screen resumes.
		controller.pause();
		shadowMainLooper().idleFor(Duration.ofSeconds(10));
		assertEquals(Host.context().getString(R.string.ntf_not_received_msg),
				shadowOf(shadowOf(notifications()).getNotification(0)).getContentText());

		controller.resume();
		idleMainLooper();
		assertEquals(controller.get().getString(R.string.not_received_msg),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
	}

	@Test
	public void expiredSessionIsResetOnReturn() {
		// The expiry is fixed at 00:01 of the previous calendar day, so it falls on yesterday
		// whatever time the test runs.
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DATE, -1);
		yesterday.set(Calendar.HOUR_OF_DAY, 0);
		yesterday.set(Calendar.MINUTE, 1);
		long expiry = yesterday.getTimeInMillis();
		Host.saveSession(true, 1234, expiry);
		MainActivity main = AppStartTest.launch();
		// Launching must show the expired dialog with the zone and the relative expiry, and must
		// store active as false.
		assertEquals(main.getString(R.string.ntf_expired_text, 1234, ParkingSessionModel.getRelativeExpiryString(main, new Date(expiry))),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertEquals(main.getString(R.string.session_start), ParkingSessionTest.text(main, R.id.session_toggle_txt));
		assertFalse(Host.context().getSharedPreferences(ParkingSessionModel.PREFS_NAME, Context.MODE_PRIVATE).getBoolean("active", true));
	}

	@Test
	public void sessionExpiredBeforeYesterdayIsResetWithoutDialog() {
		long expiry = System.currentTimeMillis() - 3 * 24 * 3600 * 1000L;
		Host.saveSession(true, 1234, expiry);
		MainActivity main = AppStartTest.launch();
		// Preferences start empty in each test, so the welcome dialog opens. Because it is the
		// latest dialog, no expired dialog followed it.
		assertEquals(main.getString(R.string.welcome_text), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertEquals(main.getString(R.string.session_start), ParkingSessionTest.text(main, R.id.session_toggle_txt));
	}

	@Test
	public void sessionWithUnknownExpiryStaysActive() {
		// An expiry of 0 with unknownExpiry set must not count as expired. The session stays
		// active and shows the session_expiry_na text.
		Host.saveSession(true, 1234, 0);
		Host.context().getSharedPreferences(ParkingSessionModel.PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean("unknownExpiry", true).commit();
		MainActivity main = AppStartTest.launch();
		assertEquals(main.getString(R.string.session_expiry_na), ParkingSessionTest.text(main, R.id.session_info));
		assertEquals(main.getString(R.string.session_end), ParkingSessionTest.text(main, R.id.session_toggle_txt));
	}
}
