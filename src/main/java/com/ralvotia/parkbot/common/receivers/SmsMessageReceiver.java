/*
 * Listens for incoming SMS and joins the message parts from the expected sender. It parses the
 * text with ParkPlus.parseMessage and rebroadcasts the result inside the app as an ordered
 * broadcast. setEnabled switches the receiver on or off in the package manager, so other code can
 * limit when SMS are examined.
 */
package com.ralvotia.parkbot.common.receivers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.ralvotia.parkbot.common.utils.ParkPlus;

import org.droidparts.util.L;

public class SmsMessageReceiver extends BroadcastReceiver  {
	/**
	 * Enables or disables this receiver
	 */
	public static void setEnabled(Context context, boolean enabled) {
		int state = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
		ComponentName receiver = new ComponentName(context, SmsMessageReceiver.class);
		PackageManager pm = context.getPackageManager();

		// DONT_KILL_APP applies the new state without stopping the running process.
		pm.setComponentEnabledSetting(receiver,
		        state,
		        PackageManager.DONT_KILL_APP);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
	    Bundle extras = intent.getExtras();

	    if (extras != null) {
    	    Object[] smsextras = (Object[]) extras.get("pdus");
    	    String strMsgBody = "";
            for (int i = 0; i < smsextras.length; i++) {
            	SmsMessage sms = SmsMessage.createFromPdu((byte[]) smsextras[i]);
            	
            	String strMsgPart = sms.getMessageBody();
            	String strMsgSrc = sms.getOriginatingAddress();
            	
            	// Parts from other senders, or with no body, are skipped and never added to the
            	// text. Parsing runs only when a matching part is also the last PDU.
            	if (strMsgSrc.equals(ParkPlus.SMS_ADDRESS) && strMsgPart != null) {
            		// A reply longer than one SMS comes in parts: the last one parses the whole text
            		strMsgBody += strMsgPart;
            		if (i < smsextras.length - 1) continue;
            		L.i("Received SMS from %s: %s", strMsgSrc, strMsgBody);
            		
            		// Cancel this broadcast
            		abortBroadcast();
            		
            		// Parse this message
            		Intent parkingIntent = ParkPlus.parseMessage(strMsgBody);
            		
            		// A null result means the text was not recognised, and nothing is rebroadcast.
            		if (parkingIntent != null) {
	            		// Re-broadcast the parsed result within this application
	            		parkingIntent.setPackage(context.getPackageName());
	            		// The broadcast is sent ordered, with no permission required of receivers.
	            		context.sendOrderedBroadcast(parkingIntent, null);            		
            		}
            	}
            }
        }
	}
}
