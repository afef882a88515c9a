/*
 * Waits for the outcome of a parking request. On start it registers a receiver for the started,
 * ended, error and timeout actions, limited to senders holding the parking permission, and posts a
 * ten-second timer. If one of those broadcasts arrives first, the receiver drops the timer,
 * unregisters itself and stops the service. If the timer fires first, it sends the timeout action,
 * which this same receiver also matches, so cleanup happens the same way.
 */
package com.ralvotia.parkbot.common.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import com.ralvotia.parkbot.common.utils.ParkPlus;

import org.droidparts.util.L;

/**
 * Service that monitors for an ACTION_PARKING_* broadcast and, if not received
 * within {@link #RECEIVE_TIMEOUT_MSEC} milliseconds of when the service starts, broadcasts
 * ACTION_PARKING_TIMEOUT.
 * 
 * onStartCommand() returns START_NOT_STICKY, so if the service is killed it will not be
 * restarted.
 * 
 */
public class TimeoutService extends Service {

    private static final int RECEIVE_TIMEOUT_MSEC = 10 * 1000;
    private static IntentFilter ALL_ACTIONS = new IntentFilter();

    static {
        ALL_ACTIONS.addAction(ParkPlus.ACTION_PARKING_STARTED);
        ALL_ACTIONS.addAction(ParkPlus.ACTION_PARKING_ENDED);
        ALL_ACTIONS.addAction(ParkPlus.ACTION_PARKING_ERROR);
        ALL_ACTIONS.addAction(ParkPlus.ACTION_PARKING_TIMEOUT);
        // Priority 100 places this receiver ahead of lower-priority receivers when these actions
        // are sent as ordered broadcasts.
        ALL_ACTIONS.setPriority(100);
    }

    /**
     * Created with the service on the main thread, so the timeout runs on the main looper, where
     * the receiver's callbacks also run.
     */
    private final Handler timeoutHandler = new Handler();
    private final Runnable onTimeout = new Runnable() {
        @Override
        public void run() {
            L.w("Receive operation timed out");
            Intent i = new Intent(ParkPlus.ACTION_PARKING_TIMEOUT);
            TimeoutService.this.sendOrderedBroadcast(i, null);
        }
    };
    private final BroadcastReceiver parkingActivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            L.d("Cancelling receive timeout");
            // A null token removes every callback and message posted to this handler, which here
            // is the pending timeout.
            timeoutHandler.removeCallbacksAndMessages(null);
            unregisterReceiver(parkingActivityReceiver);
            stopSelf();
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        registerReceiver(parkingActivityReceiver, ALL_ACTIONS, ParkPlus.PERMISSION_PARKING, null);
        L.d("Starting SMS receive timeout for %d msec", RECEIVE_TIMEOUT_MSEC);
        timeoutHandler.postDelayed(onTimeout, RECEIVE_TIMEOUT_MSEC);
        return START_NOT_STICKY;
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
