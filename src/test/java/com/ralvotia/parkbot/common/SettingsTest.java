/*
 * Tests the expiry-reminder settings screen and the alarm it drives: changing the reminder minutes
 * or switch sends broadcasts in a fixed order, and a start reply from "77587" schedules one alarm
 * fifteen minutes before expiry that posts a notification when fired. Turning the reminder off, a
 * stop reply, an expiry closer than the lead time, or an unknown expiry leaves no alarm. Helpers
 * read the shadow AlarmManager and the context's broadcast list, and replyStarted feeds a start
 * SMS through Host.
 */
package com.ralvotia.parkbot.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import com.ralvotia.parkbot.common.activities.MainActivity;
import com.ralvotia.parkbot.common.activities.PreferencesActivity;
import com.ralvotia.parkbot.common.models.ParkingSessionModel;
import com.ralvotia.parkbot.common.receivers.SmsMessageReceiver;
import com.ralvotia.parkbot.common.utils.ParkPlus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * J8 settings, J9 the expiry reminder.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Shadow of the app's AlarmManager, read fresh on each call so assertions see the current
	 * schedule.
	 */
	private static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) Host.context().getSystemService(Context.ALARM_SERVICE));
	}

	/**
	 * Collects the action of every broadcast sent so far, oldest first, so tests can assert on
	 * order and position.
	 */
	private static List<String> broadcastActions() {
		List<String> actions = new ArrayList<String>();
		for (Intent broadcast : shadowOf(Host.context()).getBroadcastIntents()) {
			actions.add(broadcast.getAction());
		}
		return actions;
	}

	/** The service's reply to a start, with no screen showing. */
	private static long replyStarted(long expiryFromNow) {
		// Truncates to a whole minute so the returned value can be compared exactly with times
		// derived from the sent text: now+2h = 1,000,000,123,456 gives 1,000,000,080,000.
		long expiry = (System.currentTimeMillis() + expiryFromNow) / 60000 * 60000;
		// The SMS receiver is enabled before the message is delivered.
		SmsMessageReceiver.setEnabled(Host.context(), true);
		// Zone 1234 here is the zone the notification title is checked against.
		Host.receive("77587", "Success. Parking expiry: " + Host.expiryText(new Date(expiry)) + ". Zone: 1234.");
		return expiry;
	}

	/**
	 * Opens settings from the main menu, checks the minutes summary follows the value, that each
	 * change broadcasts, and that Up returns to MainActivity.
	 */
	@Test
	public void settingsShowTheChoiceAndBroadcastChanges() {
		MainActivity main = AppStartTest.launch();
		shadowOf(main).clickMenuItem(R.id.action_settings);
		Intent settings = shadowOf(main).getNextStartedActivity();
		PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class, settings).setup().get();
		ListPreference minutes = (ListPreference) activity.findPreference(PreferencesActivity.PREF_EXPIRY_NTF_MINS);
		assertEquals("15 minutes before expiry", minutes.getSummary().toString());

		minutes.setValue("30");
		// Lets the change's queued work run before the summary and broadcasts are checked.
		Host.idle();
		assertEquals("30 minutes before expiry", minutes.getSummary().toString());
		assertEquals(Arrays.asList(ParkPlus.ACTION_ALARM_CANCEL, ParkPlus.ACTION_ALARM_START), broadcastActions());
		((CheckBoxPreference) activity.findPreference(PreferencesActivity.PREF_EXPIRY_NTF)).setChecked(false);
		// Unchecking the reminder adds one cancel, the third broadcast after the earlier cancel
		// and start.
		assertEquals(ParkPlus.ACTION_ALARM_CANCEL, broadcastActions().get(2));

		shadowOf(activity).clickMenuItem(android.R.id.home);
		Intent up = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
		assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	/**
	 * With the default 15-minute lead, an expiry of 1,000,000,080,000 gives a trigger at
	 * 999,999,180,000.
	 */
	@Test
	public void startedSessionSchedulesTheReminderThatNotifies() {
		long expiry = replyStarted(2 * 3600 * 1000);
		assertEquals(1, alarms().getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertEquals(expiry - 15 * 60 * 1000, alarm.triggerAtTime);

		alarms().fireAlarm(alarm);
		// Runs the receiver woken by the fired alarm before the notification is read.
		idleMainLooper();
		NotificationManager notifications = (NotificationManager) Host.context().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(Host.context().getString(R.string.ntf_expiring_title, 1234),
				shadowOf(shadowOf(notifications).getNotification(0)).getContentTitle());
	}

	@Test
	public void reminderOffEndedUnknownOrTooCloseSetsNoAlarm() {
		replyStarted(2 * 3600 * 1000);
		// commit() writes synchronously, so the broadcast below reads the switch as off; the alarm
		// scheduled by the start reply is gone afterwards.
		PreferenceManager.getDefaultSharedPreferences(Host.context()).edit().putBoolean(PreferencesActivity.PREF_EXPIRY_NTF, false).commit();
		Host.context().sendBroadcast(new Intent(ParkPlus.ACTION_ALARM_START));
		idleMainLooper();
		assertTrue(alarms().getScheduledAlarms().isEmpty());

		PreferenceManager.getDefaultSharedPreferences(Host.context()).edit().putBoolean(PreferencesActivity.PREF_EXPIRY_NTF, true).commit();
		Host.context().sendBroadcast(new Intent(ParkPlus.ACTION_ALARM_START));
		idleMainLooper();
		assertEquals(1, alarms().getScheduledAlarms().size());
		SmsMessageReceiver.setEnabled(Host.context(), true);
		// A stop reply removes the alarm set just before.
		Host.receive("77587", "Success. Parking stopped. Paid: $1.00.");
		assertTrue(alarms().getScheduledAlarms().isEmpty());

		// Ten minutes ahead is inside the 15-minute lead, so the trigger would already be five
		// minutes past.
		replyStarted(10 * 60 * 1000);
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		// Writes a live session directly, an hour ahead but flagged unknownExpiry, which must
		// still set no alarm.
		Host.context().getSharedPreferences(ParkingSessionModel.PREFS_NAME, Context.MODE_PRIVATE)
				.edit().putBoolean("active", true).putLong("expiry", System.currentTimeMillis() + 3600 * 1000).putBoolean("unknownExpiry", true).commit();
		Host.context().sendBroadcast(new Intent(ParkPlus.ACTION_ALARM_START));
		idleMainLooper();
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}
}
