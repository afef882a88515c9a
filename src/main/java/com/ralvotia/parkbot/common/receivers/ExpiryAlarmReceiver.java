package com.ralvotia.parkbot.common.receivers;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ralvotia.parkbot.common.R;
import com.ralvotia.parkbot.common.activities.PreferencesActivity;
import com.ralvotia.parkbot.common.models.ParkingSessionModel;
import com.ralvotia.parkbot.common.utils.ParkPlus;

import org.droidparts.Injector;
import org.droidparts.annotation.inject.InjectDependency;
import org.droidparts.annotation.inject.InjectSystemService;
import org.droidparts.util.L;

/**
 * The expiry reminder: keeps one alarm at the session's expiry less the chosen minutes, and posts
 * the reminder when it goes off.
 */
public class ExpiryAlarmReceiver extends BroadcastReceiver {

	@InjectDependency
	private ParkingSessionModel model;
	@InjectSystemService(Context.ALARM_SERVICE)
	private AlarmManager alarmManager;
	@InjectSystemService(Context.NOTIFICATION_SERVICE)
	private NotificationManager notificationManager;

	@Override
	public void onReceive(Context context, Intent intent) {
		Injector.inject(context, this);
		// The alarm may go off in a new process, so the saved session is read first.
		model.load();
		String action = intent.getAction();
		if (action.equals(ParkPlus.ACTION_PARKING_EXPIRING)) {
			L.v("Sending expiry reminder");
			// Id 0 means a new reminder replaces any notification already posted with that id.
			notificationManager.notify(0, ParkPlus.createNotification(context,
					context.getResources().getString(R.string.ntf_expiring_title, model.getZone()),
					context.getResources().getString(R.string.ntf_expiring_text, model.getRelativeExpiryString(context))));
			return;
		}

		// Request code 0 and the same bare intent give the same PendingIntent each time. cancel
		// therefore removes the alarm set before, so at most one alarm is pending.
		PendingIntent alarm = PendingIntent.getBroadcast(context, 0, new Intent(ParkPlus.ACTION_PARKING_EXPIRING), 0);
		alarmManager.cancel(alarm);
		// A starting session's expiry comes with its intent; ALARM_START takes the saved session's.
		boolean start = action.equals(ParkPlus.ACTION_ALARM_START) && model.isActive() && model.hasValidExpiry();
		// Without the extra, expiry is -1 and the intent only clears the alarm.
		long expiry = start ? model.getExpiry().getTime() : intent.getLongExtra(ParkPlus.EXTRA_PARKING_EXPIRY, -1);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The preference holds minutes as a string. With "15", an expiry at 17:30 gives a reminder
		// at 17:15, which is 900,000 ms earlier.
		long remindAt = expiry - Integer.parseInt(prefs.getString(PreferencesActivity.PREF_EXPIRY_NTF_MINS, "15")) * 60 * 1000L;
		// No alarm is set if the reminder time has passed, so a session shorter than the lead time
		// gets no reminder.
		if (expiry != -1 && prefs.getBoolean(PreferencesActivity.PREF_EXPIRY_NTF, true) && remindAt > System.currentTimeMillis()) {
			L.d("Setting expiry reminder for %d", remindAt);
			alarmManager.set(AlarmManager.RTC_WAKEUP, remindAt, alarm);
		}
	}
}
