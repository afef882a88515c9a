/*
 * Handles parking result broadcasts. For started and ended replies it updates the shared session
 * model and persists it. It builds a notification for each known action and records timeouts. It
 * turns off SMS listening once any action other than a timeout arrives. Values absent from the
 * Intent keep the state loaded from SharedPreferences.
 */
package com.ralvotia.parkbot.common.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralvotia.parkbot.common.R;
import com.ralvotia.parkbot.common.models.ParkingSessionModel;
import com.ralvotia.parkbot.common.utils.ParkPlus;

import org.droidparts.Injector;
import org.droidparts.annotation.inject.InjectDependency;
import org.droidparts.annotation.inject.InjectSystemService;
import org.droidparts.util.L;

public class ParkingActivityReceiver extends BroadcastReceiver {

	@InjectDependency
	private ParkingSessionModel model;
	@InjectSystemService(Context.NOTIFICATION_SERVICE)
	private NotificationManager notificationManager;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// INJECT
		Injector.inject(context, this);
		// The reply may start this process, so the saved session is read first.
		model.load();
		String action = intent.getAction();
		Notification notification = null;
		L.d("Received parking action %s", action);
		if (action.equals("com.calgaryparking.PARKING_STARTED")) {
			// fillFromIntent overwrites zone and paid only when the Intent carries them, and marks
			// the expiry unknown when it does not. save then writes the merged state back.
			model.fillFromIntent(intent, true);
			model.save();
			notification = ParkPlus.createNotification(context,
					context.getResources().getString(R.string.ntf_started_title, model.getZone()),
					context.getResources().getString(R.string.ntf_started_text, model.getRelativeExpiryString(context))
					);
		} else if (action.equals("com.calgaryparking.PARKING_ENDED")) {
			model.fillFromIntent(intent, false);
			model.save();
			notification = ParkPlus.createNotification(context,
					context.getResources().getString(R.string.ntf_ended_title),
					context.getResources().getString(R.string.ntf_ended_text, model.getPaidFmt())
					);
		} else if (action.equals("com.calgaryparking.PARKING_ERROR")) {
			// Title and message are resource ids passed in the Intent, falling back to the general
			// error strings.
			notification = ParkPlus.createNotification(context,
					context.getResources().getString(intent.getIntExtra("com.calgaryparking.ERROR_TITLE_ID", R.string.error_title)),
					context.getResources().getString(intent.getIntExtra("com.calgaryparking.ERROR_MSG_ID", R.string.error_general_txt))
					);
		} else if (action.equals("com.calgaryparking.PARKING_TIMEOUT")) {
			notification = ParkPlus.createNotification(context,
					context.getResources().getString(R.string.not_received_title),
					context.getResources().getString(R.string.ntf_not_received_msg)
					);
			// set the state of the 'timeout' flag
			L.v("Setting timeout state");
			// Only the timeout flag is persisted here; the session model is left unchanged.
			model.setTimeout(true);
		}
		
		// Disable SMS message receiver.
		if (! action.equals("com.calgaryparking.PARKING_TIMEOUT")) {
			// A timeout keeps the SMS receiver enabled, so a later reply can still be parsed.
			// Every other action, including unrecognised ones, disables it.
			L.v("Disabling SMS message receiver");
			SmsMessageReceiver.setEnabled(context, false);
		}
		
		// send the notification
		if (notification != null && intent.getBooleanExtra("com.calgaryparking.SHOW_NOTIFICATION", true)) {
			L.v("Sending parking notification 0");
			// The fixed id 0 makes each new parking notification replace the previous one. Senders
			// can suppress it with the SHOW_NOTIFICATION extra, which defaults to true.
			notificationManager.notify(0, notification);
		}
	}
	
	
}
