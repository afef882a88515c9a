package com.ralvotia.parkbot.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.SmsManager;

import com.ralvotia.parkbot.common.models.ParkingSessionModel;
import com.ralvotia.parkbot.common.receivers.SmsMessageReceiver;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * Plays the phone's radio and storage for the tests: the SMS sent and its result, the service's
 * reply as a GSM SMS-DELIVER PDU, and a saved session.
 */
final class Host {

	static Application context() {
		return RuntimeEnvironment.getApplication();
	}

	static ShadowSmsManager.TextSmsParams lastSent() {
		return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
	}

	static void sendResult(int resultCode) throws Exception {
		// Fires the sent-intent with the given result code, as the radio would report it, then
		// lets the screen handle it.
		lastSent().getSentIntent().send(context(), resultCode, null);
		idleMainLooper();
	}

	/** The service's reply format for an expiry, as in "Dec12 17:30". */
	static String expiryText(Date expiry) {
		return new SimpleDateFormat("MMMdd HH:mm", Locale.ENGLISH).format(expiry);
	}

	/** Delivers an SMS, in one or more parts, as the radio does, only to an enabled SmsMessageReceiver. */
	static void receive(String from, String... parts) {
		ComponentName receiver = new ComponentName(context(), SmsMessageReceiver.class);
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				context().getPackageManager().getComponentEnabledSetting(receiver));
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		Object[] pdus = new Object[parts.length];
		for (int i = 0; i < parts.length; i++) {
			pdus[i] = pdu(from, parts[i]);
		}
		sms.putExtra("pdus", pdus);
		sms.putExtra("format", "3gpp");
		// Ordered, as the platform delivers SMS_RECEIVED.
		context().sendOrderedBroadcast(sms, null);
		idle();
	}

	/**
	 * Idles the main looper. Robolectric hands a receiver the result of an ordered broadcast sent
	 * before it has taken the previous one (as when MainActivity re-sends what it receives), and
	 * then finishes that result twice; Android does not, so that failure is passed over.
	 */
	static void idle() {
		try {
			idleMainLooper();
		} catch (IllegalStateException e) {
			if (!"Broadcast already finished".equals(e.getMessage())) {
				throw e;
			}
			// Idles again so the work queued after the failure still runs.
			idle();
		}
	}

	static void saveSession(boolean active, int zone, long expiry) {
		context().getSharedPreferences(ParkingSessionModel.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putBoolean("active", active).putInt("zone", zone).putLong("expiry", expiry).commit();
	}

	private static byte[] pdu(String from, String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x00); // no SMSC
		out.write(0x04); // SMS-DELIVER
		// The address length counts digits, not bytes.
		out.write(from.length());
		out.write(0x81);
		// Digits are swapped in pairs and an odd count is padded with F. For example, "77587"
		// gives the bytes 0x77, 0x85 and 0xF7.
		String digits = from.length() % 2 == 0 ? from : from + "F";
		for (int i = 0; i < digits.length(); i += 2) {
			out.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		}
		out.write(0x00); // PID
		out.write(0x00); // DCS: GSM 7-bit
		// A seven-byte timestamp, the same for every message.
		out.write(new byte[] { 0x62, 0x21, 0x21, 0x00, 0x00, 0x00, 0x00 }, 0, 7);
		// The user data length counts characters (septets), not bytes.
		out.write(text.length());
		int bits = 0;
		int count = 0;
		for (char c : text.toCharArray()) {
			// Characters go in as their ASCII code, which matches the GSM 7-bit alphabet for the
			// letters, digits and punctuation used here. '$' is 0x02 in that alphabet.
			bits |= (c == '$' ? 0x02 : c) << count;
			count += 7;
			// Each character adds 7 bits, lowest bits first, and a byte is written as soon as it
			// fills; 8 characters make 7 bytes.
			while (count >= 8) {
				out.write(bits & 0xff);
				bits >>>= 8;
				count -= 8;
			}
		}
		// Leftover bits make a last, partly filled byte.
		if (count > 0) {
			out.write(bits & 0xff);
		}
		return out.toByteArray();
	}
}
