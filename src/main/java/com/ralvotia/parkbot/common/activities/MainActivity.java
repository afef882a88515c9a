/*
 * Hosts the main parking screen and drives a parking session over SMS. startSession opens zone
 * entry, onActivityResult saves the zone and sends a start message, and endSession sends an end
 * message. When a message goes out, the sender's listener starts TimeoutService and marks the
 * session pending. While the screen is resumed, an ordered-broadcast receiver turns parking
 * started, ended, error and timeout events into dialogs, then passes the first three on with
 * notification turned off. The injected session model is loaded in onResume and saved in onPause,
 * and a license check started in onCreate reports back through a Handler.
 */
package com.ralvotia.parkbot.common.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ralvotia.parkbot.common.R;
import com.ralvotia.parkbot.common.fragments.AboutFragment;
import com.ralvotia.parkbot.common.fragments.ConfirmationFragment;
import com.ralvotia.parkbot.common.fragments.MainFragment;
import com.ralvotia.parkbot.common.fragments.WelcomeFragment;
import com.ralvotia.parkbot.common.models.ParkingSessionModel;
import com.ralvotia.parkbot.common.services.TimeoutService;
import com.ralvotia.parkbot.common.utils.LicenseProvider;
import com.ralvotia.parkbot.common.utils.ParkPlus;
import com.ralvotia.parkbot.common.utils.SmsMessageSender;
import com.google.android.vending.licensing.LicenseCheckerCallback;

import org.droidparts.activity.sherlock.SingleFragmentActivity;
import org.droidparts.annotation.inject.InjectDependency;
import org.droidparts.util.L;

public class MainActivity extends SingleFragmentActivity<MainFragment> {
    /**
     * Shared filter for the four parking actions the receiver handles; priority 10 puts this
     * receiver ahead of lower-priority receivers of the same ordered broadcasts, so it can take an
     * event while the screen is visible.
     */
    private static IntentFilter ALL_ACTIONS = new IntentFilter();
    static {
        ALL_ACTIONS.addAction("com.calgaryparking.PARKING_STARTED");
        ALL_ACTIONS.addAction("com.calgaryparking.PARKING_ENDED");
        ALL_ACTIONS.addAction("com.calgaryparking.PARKING_ERROR");
        ALL_ACTIONS.addAction("com.calgaryparking.PARKING_TIMEOUT");

        ALL_ACTIONS.setPriority(10);
    }

    @InjectDependency
    private SmsMessageSender sender;

    @InjectDependency
    private ParkingSessionModel model;

    @InjectDependency
    private LicenseProvider licenseProvider;

    /**
     * Created in onCreate; the license result helpers post their progress and dialog work through
     * it.
     */
    private Handler handler;
    /**
     * Set by showTimeout and read by the receiver, which closes this prompt when a started, ended
     * or error event arrives after it.
     */
    private volatile AlertDialog timeoutAlert;

    /**
     * Reacts to the outcome of sending an SMS: a sent message starts the reply timeout and marks
     * the session pending, while a failed send shows an error whose retry resends the last message
     * and whose close button clears the pending flag.
     */
    private final SmsMessageSender.EventListener sentListener = new SmsMessageSender.EventListener() {
        @Override
        public void onMessageSent(String msg) {
            L.v("Starting TimeoutService");
            startService(new Intent(MainActivity.this, TimeoutService.class));
            model.updatePending(true);
        }

        @Override
        public void onMessageError(String errorMsg) {
            errorDialog(R.string.sms_error_msg, R.string.sms_error_title).setNeutralButton(R.string.retry, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sender.retryLastMessage();
                    dialog.dismiss();
                }
            }).create().show();
        }
    };

    private final BroadcastReceiver parkingActivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A missing extra counts as true; the copies this receiver rebroadcasts carry false,
            // so when one comes back here it is ignored rather than handled and resent again in a
            // loop.
            boolean notificationEnabled = intent.getBooleanExtra("com.calgaryparking.SHOW_NOTIFICATION", true);
            if (notificationEnabled && action != null) {
                // Stops lower-priority receivers from getting the original; for started, ended and
                // error they get the rebroadcast copy instead, while a timeout stops here.
                abortBroadcast();
                // A reply that arrives after the timeout prompt makes that prompt stale, so it is
                // closed; a fresh timeout leaves it for showTimeout to replace.
                if (!action.equals("com.calgaryparking.PARKING_TIMEOUT") && timeoutAlert != null && timeoutAlert.isShowing()) {
                    timeoutAlert.dismiss();
                }

                if (action.equals("com.calgaryparking.PARKING_STARTED") || action.equals("com.calgaryparking.PARKING_ENDED")) {
                    new ConfirmationFragment(intent).show(getSupportFragmentManager(), "confirmation");
                }
                else if (action.equals("com.calgaryparking.PARKING_ERROR")) {
                    // Senders may supply their own string resource ids; without them a general
                    // error message and title are used.
                    int msgId = intent.getIntExtra("com.calgaryparking.ERROR_MSG_ID", R.string.error_general_txt);
                    int titleId = intent.getIntExtra("com.calgaryparking.ERROR_TITLE_ID", R.string.error_title);
                    AlertDialog.Builder builder = errorDialog(msgId, titleId);
                    // The More info button is added only when the sender sets this extra.
                    boolean showMoreInfo = intent.getBooleanExtra("com.calgaryparking.ERROR_MORE_INFO", false);
                    if (showMoreInfo) {
                        builder.setNeutralButton(R.string.more_info, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent moreInfoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.parkplus.ca/"));
                                startActivity(moreInfoIntent);
                            }
                        });
                    }
                    builder.create().show();
                }
                else if (action.equals("com.calgaryparking.PARKING_TIMEOUT")) {
                    showTimeout();
                }

                if (!action.equals("com.calgaryparking.PARKING_TIMEOUT")) {
                    // Rebroadcast the Intent with the notification flag cleared so lower-priority receivers get it.
                    Intent rebroadcast = intent.cloneFilter();
                    // Copying the extras keeps the zone, error ids and other data; only the
                    // notification flag is overwritten afterwards.
                    rebroadcast.putExtras(intent);
                    rebroadcast.putExtra("com.calgaryparking.SHOW_NOTIFICATION", false);
                    context.sendOrderedBroadcast(rebroadcast, null);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener is attached before this screen can send any message.
        sender.setEventListener(sentListener);
        handler = new Handler();

        // Starts the license check and shows the title-bar progress indicator until one of the
        // result helpers hides it.
        checkLicense();

        WelcomeFragment welcome = new WelcomeFragment(this);
        // The welcome dialog appears only when WelcomeFragment reports the very first run.
        if (welcome.firstRunEver()) {
            welcome.show(getSupportFragmentManager(), "welcome");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        licenseProvider.onDestroy();
    }

    @Override
    protected MainFragment onCreateFragment() {
        return new MainFragment();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Settings, About and Buy Full are consumed here; any other item takes the superclass
        // result.
        boolean handled = true;
        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, PreferencesActivity.class));
        }
        else if (item.getItemId() == R.id.action_about) {
            new AboutFragment().show(getSupportFragmentManager(), "about");
        }
        else if (item.getItemId() == R.id.action_buy_full) {
            showAppInPlayStore();
        }
        else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        L.v("Disabling parking update receiver");
        unregisterReceiver(parkingActivityReceiver); // We no longer listen

        // Saving on every pause keeps the stored session current for the load in the next
        // onResume.
        L.v("Saving current parking session.");
        model.save();
    }

    @Override
    protected void onResume() {
        super.onResume();
        L.v("Enabling parking update receiver");
        // Only broadcasts from holders of ParkPlus.PERMISSION_PARKING reach the receiver, and only
        // while this screen is in the foreground.
        registerReceiver(parkingActivityReceiver, ALL_ACTIONS, ParkPlus.PERMISSION_PARKING, null);

        L.v("Restoring current parking session.");
        model.load();
        // An active session past its expiry is reset and saved first, so the expiry dialog shows
        // at most once per expiry; a stored timeout is handled only when no such reset happens.
        if (model.isActive() && model.hasExpired()) {
            model.setActive(false);
            model.updatePending(false);
            model.save();

            if (model.isRelevantToUser()) {
                L.v("Session has expired; resetting.");
                // The message is filled with the zone and a relative expiry string; the dialog is
                // not cancelable, so only its button closes it.
                new AlertDialog.Builder(this).setMessage(getString(R.string.ntf_expired_text, model.getZone(), model.getRelativeExpiryString(this)))
                                .setTitle(R.string.ntf_expired_title).setCancelable(false).setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).create().show();
            }
        }
        else if (model.hasTimeout()) {
            showTimeout();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        if (resultCode == RESULT_OK && requestCode == ZoneEntryActivity.GET_PARKING_ZONE) {
            // Get the returned value
            Integer zone = data.getIntExtra(ZoneEntryActivity.ZONE_NUMBER, -1);
            // -1 is the default returned when the result carries no zone.
            if (zone == -1) {
                L.e("User entered invalid zone");
                errorDialog(R.string.invalid_zone, R.string.error_title).create().show();
            }
            else {
                L.d("Starting round-trip message for zone %d", zone);
                // The zone is saved before the start message goes out, so it is stored even if
                // sending fails; the pending flag is set later by the sent listener.
                model.setZone(zone);
                model.save();
                sender.beginRoundtripMessage(ParkPlus.createStartMessage(zone));
            }
        }
    }

    /**
     * The chosen zone comes back through onActivityResult under GET_PARKING_ZONE.
     */
    public void startSession() {
        Intent intent = new Intent(this, ZoneEntryActivity.class);
        startActivityForResult(intent, ZoneEntryActivity.GET_PARKING_ZONE);
    }

    public void endSession() {
        new AlertDialog.Builder(this).setMessage(R.string.dialog_end_session_msg).setCancelable(true)
                         .setPositiveButton(R.string.dialog_end_session_btn, new DialogInterface.OnClickListener() {
                                     @Override
                                     public void onClick(DialogInterface dialog, int id) {
                                         // An expired session is simply cleared locally; otherwise ask ParkPlus to end it.
                                         if (model.hasExpired()) {
                                             model.setActive(false);
                                             model.updatePending(false);
                                             model.save();
                                         }
                                         else {
                                             // Unlike a start, an end request is marked pending
                                             // before the message is sent.
                                             model.updatePending(true);
                                             sender.beginRoundtripMessage(ParkPlus.createEndMessage(model.getZone()));
                                         }
                                     }
                                 }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                     @Override
                                     public void onClick(DialogInterface dialog, int id) {
                                         dialog.cancel();
                                     }
                                 }).create().show();
    }

    /**
     * Base for the error and license dialogs: not cancelable, so the user must choose a button.
     */
    private AlertDialog.Builder dialog(int message, int title) {
        return new AlertDialog.Builder(this).setMessage(message).setTitle(title).setCancelable(false);
    }

    private AlertDialog.Builder errorDialog(int message, int title) {
        // Closing any error dialog built here clears the pending flag on the model.
        return dialog(message, title).setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                model.updatePending(false);
                dialog.dismiss();
            }
        });
    }

    private void showAppInPlayStore() {
        // Open this app in the market (Google Play)
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        // Opens the store page for the full package, used by both the Buy Full menu item and the
        // unlicensed dialog.
        intent.setData(Uri.parse("market://details?id=com.ralvotia.parkbot.full"));
        startActivity(intent);
    }

    private void showTimeout() {
        // Builds on errorDialog, but the positive button set here replaces its close button, so
        // only the confirm and call handlers below clear the pending flag; the wait button keeps
        // the session pending.
        AlertDialog.Builder builder = errorDialog(R.string.not_received_msg, R.string.not_received_title)
                .setPositiveButton(R.string.confirm_received, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        L.i("User confirmed SMS received.");
                        model.setTimeout(false);
                        model.setUnknownExpiry();
                        model.updatePending(false);
                        // The active state is flipped rather than set, so confirming turns an
                        // inactive session active and an active one inactive, with the expiry
                        // marked unknown.
                        model.setActive(!model.isActive());
                        model.save();
                        dialog.dismiss();
                    }
                })
                .setNeutralButton(R.string.wait, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        L.d("Restarting receive timeout");
                        model.setTimeout(false);
                        // Starts TimeoutService again for another wait and clears the timeout
                        // flag, so onResume will not show this prompt in the meantime.
                        startService(new Intent(MainActivity.this, TimeoutService.class));
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.call_parkplus, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flags are changed but not saved here; opening the dialer pauses this
                        // activity, and onPause persists them.
                        model.updatePending(false);
                        model.setTimeout(false);
                        // Open the phone dialer with ParkPlus' contact info already entered
                        String uri = "tel:" + getResources().getString(R.string.parkplus_number);
                        final Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse(uri));
                        startActivity(intent);
                    }
                });
        timeoutAlert = builder.create();
        timeoutAlert.show();
    }

    private void checkLicense() {
        licenseProvider.checkLicense(this, new MyLicenseCheckerCallback());
        setProgressBarIndeterminateVisibility(true);
    }

    private void licenseValid() {
        // Posting through the handler runs the UI update on the thread that created it in
        // onCreate, whatever thread the license result arrives on.
        handler.post(new Runnable() {
            @Override
            public void run() {
                setProgressBarIndeterminateVisibility(false);
            }
        });
    }

    /**
     * With showRetry the dialog offers Retry, which reruns checkLicense; otherwise it offers Buy,
     * which opens the store and closes this activity, and Quit closes it in both cases.
     */
    private void licenseInvalid(final boolean showRetry) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                setProgressBarIndeterminateVisibility(false);
                dialog(showRetry ? R.string.unlicensed_retry_txt : R.string.unlicensed_txt, R.string.unlicensed_title)
                        .setPositiveButton(showRetry ? R.string.retry : R.string.buy, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (showRetry) {
                                    // Run the license check again
                                    checkLicense();
                                }
                                else {
                                    showAppInPlayStore();
                                    finish();
                                }
                            }
                        }).setNegativeButton(R.string.quit, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).create().show();
            }
        });
    }

    private void licenseError(final int errorCode) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                setProgressBarIndeterminateVisibility(false);
                // Unlike the unlicensed dialog, this one is cancelable and does not end the
                // activity; the error code is formatted into the message text.
                new AlertDialog.Builder(MainActivity.this).setTitle(R.string.error_title).setMessage(String.format(getString(R.string.error_application_txt), errorCode))
                        .setCancelable(true).setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }).create().show();
            }
        });
    }

    /**
     * Routes the three license results to the UI helpers and skips all of them once the activity
     * is finishing, so no dialog opens on a closing screen.
     */
    private class MyLicenseCheckerCallback implements LicenseCheckerCallback {
        @Override
        public void allow(int policyReason) {
            if (!isFinishing()) {
                licenseValid();
            }
        }

        @Override
        public void dontAllow(int policyReason) {
            if (!isFinishing()) {
                // Offer a retry only when the licensing policy asks for one (reason 291).
                licenseInvalid(policyReason == 291);
            }
        }

        @Override
        public void applicationError(int errorCode) {
            if (!isFinishing()) {
                licenseError(errorCode);
            }
        }
    }
}
