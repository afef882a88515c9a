/*
 * Unit tests of ParkPlus.parseMessage, which reads one reply text into an Intent carrying an
 * action and extras, or returns null for the texts it ignores. Expiries are compared to the
 * millisecond, so expected times come from inMinutes().
 */
package com.ralvotia.parkbot.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.ralvotia.parkbot.common.utils.ParkPlus;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules for reading the service's replies.
 */
@RunWith(RobolectricTestRunner.class)
public class ParkPlusTest {

	/**
	 * Takes now, moved by amount units of field, and cuts it to the whole minute, since the
	 * reply's "MMMdd HH:mm" text has no seconds. For example, 14:05:37.250 plus two hours gives
	 * 16:05:00.000.
	 */
	private static Calendar inMinutes(int field, int amount) {
		Calendar time = Calendar.getInstance();
		time.add(field, amount);
		time.set(Calendar.SECOND, 0);
		time.set(Calendar.MILLISECOND, 0);
		return time;
	}

	@Test
	public void startedAndExistedRepliesGiveZoneAndExpiry() {
		// Five months ahead falls in next year from August on: an expiry early in January read in
		// December gets next year.
		for (Calendar expiry : new Calendar[] { inMinutes(Calendar.HOUR, 2), inMinutes(Calendar.MONTH, 5) }) {
			Intent started = ParkPlus.parseMessage("Success. Parking expiry: " + Host.expiryText(expiry.getTime()) + ". Zone: 1234.");
			assertEquals(ParkPlus.ACTION_PARKING_STARTED, started.getAction());
			assertEquals(1234, started.getIntExtra(ParkPlus.EXTRA_ZONE_NUMBER, -1));
			assertEquals(expiry.getTimeInMillis(), started.getLongExtra(ParkPlus.EXTRA_PARKING_EXPIRY, -1));
			assertNull(started.getStringExtra(ParkPlus.EXTRA_AD));
		}
		Calendar expiry = inMinutes(Calendar.HOUR, 1);
		// A reply for a session that already existed is also read as started, and it gives no ad
		// even with text after the rates line.
		Intent existed = ParkPlus.parseMessage("Parking session existed. Parking expiry: " + Host.expiryText(expiry.getTime())
				+ ". Zone: 55.\nStd msg/data rates apply\nAn ad");
		assertEquals(ParkPlus.ACTION_PARKING_STARTED, existed.getAction());
		assertEquals(55, existed.getIntExtra(ParkPlus.EXTRA_ZONE_NUMBER, -1));
		assertEquals(expiry.getTimeInMillis(), existed.getLongExtra(ParkPlus.EXTRA_PARKING_EXPIRY, -1));
		assertNull(existed.getStringExtra(ParkPlus.EXTRA_AD));
	}

	@Test
	public void endedReplyGivesThePaidAmountAndItsAd() {
		// The ad is the line between the two rates lines. When that line is empty, as in the
		// second reply, there is no ad extra.
		Intent ended = ParkPlus.parseMessage("Success. Parking stopped. Paid: $3.50.\nStd msg/data rates apply\nVisit example.com\n\nStd msg/data rates apply");
		assertEquals(ParkPlus.ACTION_PARKING_ENDED, ended.getAction());
		assertEquals(3.5, ended.getDoubleExtra(ParkPlus.EXTRA_PAID, -1), 0);
		assertEquals("Visit example.com", ended.getStringExtra(ParkPlus.EXTRA_AD));

		assertNull(ParkPlus.parseMessage("Success. Parking stopped. Paid: $3.50.\nStd msg/data rates apply\n\nStd msg/data rates apply")
				.getStringExtra(ParkPlus.EXTRA_AD));
	}

	@Test
	public void errorKeywordsInTheirOrder() {
		// Rows two to five each also hold the next row's phrase, and row one holds Parking
		// stopped, yet each row expects its own title. The parser must therefore test the phrases
		// in this order.
		Object[][] cases = {
				{ "Insufficient funds. Parking stopped. Parking restrictions apply.", R.string.ntf_ins_funds_title, true },
				{ "Parking restrictions in effect. Invalid zone.", R.string.ntf_restricted_title, false },
				{ "Invalid zone. Phone not registered.", R.string.ntf_invalid_zone_title, false },
				{ "Phone not registered. Max time exceeded.", R.string.ntf_not_registered_title, true },
				{ "Max time exceeded. Technical issues.", R.string.ntf_time_exceeded_title, false },
				{ "Technical issues, try later.", R.string.ntf_pp_issue_title, true },
				{ "Something else entirely.", R.string.error_title, false } };
		for (Object[] c : cases) {
			Intent error = ParkPlus.parseMessage((String) c[0]);
			assertEquals(ParkPlus.ACTION_PARKING_ERROR, error.getAction());
			assertEquals((String) c[0], c[1], (Object) error.getIntExtra(ParkPlus.EXTRA_ERROR_TITLE_ID, -1));
			// The default is the opposite of the expected flag, so a missing extra fails rather
			// than passes.
			assertEquals((String) c[0], c[2], (Object) error.getBooleanExtra(ParkPlus.EXTRA_ERROR_MORE_INFO, !(Boolean) c[2]));
		}
		assertEquals(R.string.error_general_txt, ParkPlus.parseMessage("Something else.").getIntExtra(ParkPlus.EXTRA_ERROR_MSG_ID, -1));
	}

	@Test
	public void stoppedAndUnmatchedSuccessRepliesGiveNothing() {
		// A text that mentions stopped and a Success. reply of unknown form both give null, unlike
		// the unknown texts above, which give an error.
		assertNull(ParkPlus.parseMessage("Your parking was stopped earlier."));
		assertNull(ParkPlus.parseMessage("Success. Something new."));
	}
}
