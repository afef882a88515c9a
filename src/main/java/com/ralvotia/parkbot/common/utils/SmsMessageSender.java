/*
 * Sends a text to the ParkPlus number and tracks whether the radio accepted it. Each send enables
 * SmsMessageReceiver so a reply can be caught. It also registers a result receiver, but only while
 * sends are outstanding, as counted in unconfirmedSends. The system reports each send's result to
 * that receiver, which calls the listener. On failure it also disables SmsMessageReceiver; on
 * success that receiver stays enabled for the reply.
 */
package com.ralvotia.parkbot.common.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;

import com.ralvotia.parkbot.common.receivers.SmsMessageReceiver;

import org.droidparts.util.L;

public final class SmsMessageSender {

    public static interface EventListener {
        void onMessageSent(String msg);
        void onMessageError(String errorMsg);
    }

    private static final String ACTION_SMS_SENT = "com.ralvotia.parkplusplus.SMS_SENT";

    private final Context context;
    /**
     * Overwritten by every send; callbacks and retryLastMessage use the most recent text, even for
     * the result of an earlier send.
     */
    private String lastMsg;
    /**
     * Counts sends whose result has not arrived. The receiver is registered when the count leaves
     * 0 and unregistered when it returns to 0. Example: two quick sends register once, and the
     * second result unregisters.
     */
    private int unconfirmedSends;
    private EventListener eventListener;

    public SmsMessageSender(Context context) {
        this.context = context;
    }

    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    public void beginRoundtripMessage(final String msg) {
        lastMsg = msg;

        L.v("Enabling SMS message receiver");
        SmsMessageReceiver.setEnabled(context, true);

        L.v("Enabling SMS send/delivery confirmation receiver");
        // The confirmation receiver is registered by the first of overlapping sends and
        // unregistered on the last one's result.
        if (unconfirmedSends++ == 0) context.registerReceiver(
                // receiver
                sendConfirmationReceiver,
                // filter
                new IntentFilter(ACTION_SMS_SENT));

        // now send the message
        L.i("Sending SMS message to %s: %s", ParkPlus.SMS_ADDRESS, msg);
        SmsManager sms = SmsManager.getDefault();
        // Every send uses the same action and request code 0, so the system hands back one
        // matching PendingIntent rather than a new one each time.
        PendingIntent sentIntent = PendingIntent.getBroadcast(
                context,
                0,
                new Intent(ACTION_SMS_SENT),
                0);
        // Only a sent-result intent is passed; no delivery report is requested.
        sms.sendTextMessage(ParkPlus.SMS_ADDRESS, null, msg, sentIntent, null);
    }

    /**
     * Repeats the full send path, including enabling the reply receiver and counting the send.
     */
    public void retryLastMessage() {
        beginRoundtripMessage(lastMsg);
    }
    
    private void onMessageSent() {
        L.v("Message sent successfully");
        if (eventListener != null) {
            eventListener.onMessageSent(lastMsg);
        }

        L.v("Disabling SMS send/delivery confirmation receiver");
        if (--unconfirmedSends == 0) context.unregisterReceiver(sendConfirmationReceiver);
    }

    private void onMessageNotSent(String errorMsg) {
        L.e(errorMsg);
        if (eventListener != null) {
            eventListener.onMessageError(errorMsg);
        }

        L.v("Disabling SMS send/delivery confirmation receiver");
        if (--unconfirmedSends == 0) context.unregisterReceiver(sendConfirmationReceiver);

        L.v("Disabling SMS message receiver");
        SmsMessageReceiver.setEnabled(context, false);
    }

    private final BroadcastReceiver sendConfirmationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean success = false;
            String errorMsg = null;
            // Result codes outside the listed ones fall through to failure with a null error
            // message.
            switch (getResultCode()) {
                case Activity.RESULT_OK:
                    success = true;
                    break;
                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    errorMsg = "Unable to send SMS.";
                    break;
                case SmsManager.RESULT_ERROR_NULL_PDU:
                    errorMsg = "Unable to send SMS: Null PDU.";
                    break;
                case SmsManager.RESULT_ERROR_NO_SERVICE:
                    errorMsg = "Unable to send SMS: No service.";
                    break;
                case SmsManager.RESULT_ERROR_RADIO_OFF:
                    errorMsg = "Unable to send SMS: Radio off.";
                    break;
                default:
                    break;
            }
            if (success) {
                onMessageSent();
            } else {
                onMessageNotSent(errorMsg);
            }
        }
    };
}
