/*
 * Robolectric tests of the session flow on a showing screen: starting through the zone entry, the
 * service's reply, ending, and the failures along the way. The helpers drive the real views,
 * enterZone() and confirmEnd() by clicking, and replies come in through Host. Each test therefore
 * passes through MainActivity, ZoneEntryActivity, the SMS result and the receiver in the order a
 * user would see.
 */
package com.ralvotia.parkbot.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v4.app.DialogFragment;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralvotia.parkbot.common.activities.MainActivity;
import com.ralvotia.parkbot.common.activities.ZoneEntryActivity;
import com.ralvotia.parkbot.common.models.ParkingSessionModel;
import com.ralvotia.parkbot.common.services.TimeoutService;

import java.util.Date;

import org.droidparts.Injector;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * J2 start a session, J3 the service's reply while the screen shows, J4 end a session.
 */
@RunWith(RobolectricTestRunner.class)
public class ParkingSessionTest {

	/** Start -> zone entry -> the zone and a button (0 Cancel, 1 OK): a result goes back to MainActivity. */
	static ZoneEntryActivity enterZone(MainActivity main, String zone, int button) {
		// Robolectric does not run an activity started for a result, so it is built here from the
		// queued request.
		main.findViewById(R.id.session_toggle_txt).performClick();
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(ZoneEntryActivity.class.getName(), request.intent.getComponent().getClassName());
		ZoneEntryActivity entry = Robolectric.buildActivity(ZoneEntryActivity.class, request.intent).setup().get();
		((EditText) entry.findViewById(R.id.zone_number)).setText(zone);
		button(entry, button).performClick();
		// The result is handed back only when the entry has finished. A refused zone leaves the
		// entry open, so the test can check its state.
		if (entry.isFinishing()) {
			shadowOf(main).receiveResult(request.intent, shadowOf(entry).getResultCode(), shadowOf(entry).getResultIntent());
			idleMainLooper();
		}
		return entry;
	}

	/** The zone entry's buttons: 0 Cancel, 1 OK. */
	private static View button(ZoneEntryActivity entry, int index) {
		// Depends on the layout: the zone field's parent must hold the button row as its second
		// child.
		ViewGroup buttons = (ViewGroup) ((ViewGroup) entry.findViewById(R.id.zone_number).getParent()).getChildAt(1);
		return buttons.getChildAt(index);
	}

	/** End -> the end-session dialog -> End session. */
	private static void confirmEnd(MainActivity main) {
		main.findViewById(R.id.session_toggle_txt).performClick();
		// Idling lets the end-session dialog show before its button is fetched.
		idleMainLooper();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleMainLooper();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static SharedPreferences saved() {
		return Host.context().getSharedPreferences(ParkingSessionModel.PREFS_NAME, Context.MODE_PRIVATE);
	}

	@Test
	public void startSendsTheZoneAndShowsPending() throws Exception {
		MainActivity main = AppStartTest.launch();
		enterZone(main, "1234", 1);
		assertEquals("77587", Host.lastSent().getDestinationAddress());
		assertEquals("start 1234", Host.lastSent().getText());

		// Start tapped again before the first send's result: both results arrive.
		enterZone(main, "1234", 1);
		Host.sendResult(Activity.RESULT_OK);
		Host.sendResult(Activity.RESULT_OK);
		assertEquals(TimeoutService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
		assertEquals(View.VISIBLE, main.findViewById(R.id.session_progress).getVisibility());
		assertEquals(main.getString(R.string.session_starting), text(main, R.id.session_info));
		assertFalse(main.findViewById(R.id.session_toggle_txt).isEnabled());
	}

	@Test
	public void replyShowsConfirmationAndSavesTheSession() throws Exception {
		ActivityController<MainActivity> controller = AwayTest.startSession();
		Date expiry = new Date(System.currentTimeMillis() + 2 * 3600 * 1000);

		// A reply longer than one SMS comes in two parts.
		Host.receive("77587", "Success. Parking expiry: " + Host.expiryText(expiry) + ". Zone: 1234.\nStd msg/data rates apply\nFree coffee", " at www.example.com");
		// The confirmation outlives a rotation.
		controller.recreate();
		MainActivity main = controller.get();
		DialogFragment confirmation = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("confirmation");
		// The reply holds only minutes, so the expected text uses the expiry cut to the minute:
		// expiry.getTime() / 60000 * 60000 turns 10:30:45.123 into 10:30:00.000.
		String expiryString = ParkingSessionModel.getRelativeExpiryString(main, new Date(expiry.getTime() / 60000 * 60000)).toString();
		assertEquals(main.getString(R.string.confirm_parking_started_text, 1234, expiryString),
				((TextView) confirmation.getDialog().findViewById(R.id.confirmation_info)).getText().toString());
		// The two SMS parts are joined before parsing, so the ad runs on from the first part into
		// the second.
		assertEquals("Free coffee at www.example.com",
				((TextView) confirmation.getDialog().findViewById(R.id.parkplus_ad)).getText().toString());

		// The session is saved as active and no longer pending. No notification is posted, because
		// the screen was showing.
		assertTrue(saved().getBoolean("active", false));
		assertEquals(1234, saved().getInt("zone", 0));
		assertFalse(saved().getBoolean("pending", true));
		assertTrue(shadowOf((android.app.NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
		assertEquals("1234", text(main, R.id.session_zone));
		assertEquals(main.getString(R.string.session_expiry, expiryString), text(main, R.id.session_info));
		Button toggle = (Button) main.findViewById(R.id.session_toggle_txt);
		assertEquals(main.getString(R.string.session_end), toggle.getText().toString());
		// car_on as the top icon marks the active session, against car_off on a fresh launch.
		assertEquals(R.drawable.car_on, shadowOf(toggle.getCompoundDrawables()[1]).getCreatedFromResId());
	}

	@Test
	public void endSendsTheZoneAndShowsThePaidAmount() throws Exception {
		// The session is saved before launch, so the screen opens with End.
		Host.saveSession(true, 1234, System.currentTimeMillis() + 3600 * 1000);
		MainActivity main = AppStartTest.launch();
		confirmEnd(main);
		assertEquals("end 1234", Host.lastSent().getText());
		Host.sendResult(Activity.RESULT_OK);
		// The SMS result alone does not end the session. The screen waits for the reply and shows
		// the ending text.
		assertEquals(main.getString(R.string.session_ending), text(main, R.id.session_info));

		Host.receive("77587", "Success. Parking stopped. Paid: $3.50.");
		DialogFragment confirmation = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("confirmation");
		assertEquals(main.getString(R.string.ntf_ended_text, "3.50"),
				((TextView) confirmation.getDialog().findViewById(R.id.confirmation_info)).getText().toString());
		assertFalse(saved().getBoolean("active", true));
		// After the ended reply the zone view is hidden but kept in the layout, and the saved
		// session is inactive.
		assertEquals(View.INVISIBLE, main.findViewById(R.id.session_zone).getVisibility());
		assertEquals(main.getString(R.string.session_start), text(main, R.id.session_toggle_txt));
	}

	@Test
	public void zoneEntryRefusesShortZonesAndCancelSendsNothing() {
		MainActivity main = AppStartTest.launch();
		// A two-digit zone is refused with a toast and the entry stays open. launch() cleared the
		// last SMS, so the null check below shows that Cancel sent nothing.
		ZoneEntryActivity entry = enterZone(main, "12", 1);
		assertEquals(main.getString(R.string.zone_too_short), ShadowToast.getTextOfLatestToast());
		assertFalse(entry.isFinishing());

		entry = enterZone(main, "1234", 0);
		assertTrue(entry.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(entry).getResultCode());
		assertNull(Host.lastSent());
	}

	@Test
	public void sendFailureOffersRetryAndCloseClearsPending() throws Exception {
		Host.saveSession(true, 1234, System.currentTimeMillis() + 3600 * 1000);
		MainActivity main = AppStartTest.launch();
		confirmEnd(main);
		Host.sendResult(SmsManager.RESULT_ERROR_RADIO_OFF);
		AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.sms_error_msg), shadowOf(error).getMessage().toString());

		// Clearing the last SMS lets the next check see the retry's own send, not the failed one.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		// The neutral button retries the same end message.
		error.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idleMainLooper();
		assertEquals("end 1234", Host.lastSent().getText());
		Host.sendResult(SmsManager.RESULT_ERROR_RADIO_OFF);
		// A second failure keeps the toggle disabled until the dialog's positive button. That
		// button re-enables the toggle and leaves the session active with End.
		assertFalse(main.findViewById(R.id.session_toggle_txt).isEnabled());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleMainLooper();
		assertTrue(main.findViewById(R.id.session_toggle_txt).isEnabled());
		assertEquals(main.getString(R.string.session_end), text(main, R.id.session_toggle_txt));
	}

	@Test
	public void errorReplyShowsTheParserMessageAndOtherSendersAreIgnored() throws Exception {
		MainActivity main = AppStartTest.launch();
		enterZone(main, "1234", 1);
		Host.sendResult(Activity.RESULT_OK);

		// A reply from a number other than the service's is ignored: no confirmation opens and the
		// screen stays waiting.
		Host.receive("5551234", "Success. Parking stopped. Paid: $3.50.");
		assertNull(main.getSupportFragmentManager().findFragmentByTag("confirmation"));
		assertFalse(main.findViewById(R.id.session_toggle_txt).isEnabled());

		Host.receive("77587", "Insufficient funds in your account.");
		AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.ntf_ins_funds_text), shadowOf(error).getMessage().toString());
		// The insufficient-funds error carries the More info button, matching its row in
		// ParkPlusTest.
		assertEquals(main.getString(R.string.more_info), error.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
	}

	@Test
	public void endingAnExpiredSessionClearsItWithoutSms() {
		Host.saveSession(true, 1234, System.currentTimeMillis() + 3600 * 1000);
		MainActivity main = AppStartTest.launch();
		// The preferences are rewritten behind the running screen with an expiry one second ago,
		// and the injected model is reloaded so the screen sees that expiry.
		Host.saveSession(true, 1234, System.currentTimeMillis() - 1000);
		Injector.getDependency(main, ParkingSessionModel.class).load();
		confirmEnd(main);
		// Ending a session that is already past its expiry sends no SMS and clears the session at
		// once.
		assertNull(Host.lastSent());
		assertFalse(saved().getBoolean("active", true));
		assertEquals(main.getString(R.string.session_start), text(main, R.id.session_toggle_txt));
	}
}
