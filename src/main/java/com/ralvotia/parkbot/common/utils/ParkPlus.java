/*
 * Builds the start and end SMS commands and the app's tap-to-open notification, and turns a
 * ParkPlus reply into a broadcast Intent. parseMessage tries the three success patterns first. A
 * match becomes a started or ended Intent carrying the expiry time, zone, amount paid and any ad
 * text taken from the reply. Other replies are scanned for keyword groups and mapped to an error
 * Intent holding string resource ids. A failed number or date parse also yields the general error
 * Intent.
 */
package com.ralvotia.parkbot.common.utils;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.ralvotia.parkbot.common.R;
import com.ralvotia.parkbot.common.activities.MainActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.droidparts.util.L;

/**
 * Utility class for generating and parsing ParkPlus SMS message strings.
 */
public final class ParkPlus {

    // Package name prefix for actions and extras.
    private static final String PKG = "com.calgaryparking.";
    /**
     * Actions and extras share the PKG prefix; TimeoutService listens for the first four actions.
     */
    public static final String ACTION_PARKING_STARTED = PKG + "PARKING_STARTED";
    public static final String ACTION_PARKING_ENDED = PKG + "PARKING_ENDED";
    public static final String ACTION_PARKING_ERROR = PKG + "PARKING_ERROR";
    public static final String ACTION_PARKING_TIMEOUT = PKG + "PARKING_TIMEOUT";
    public static final String ACTION_PARKING_EXPIRING = PKG + "PARKING_EXPIRING";
    public static final String ACTION_ALARM_START = PKG + "ALARM_START";
    public static final String ACTION_ALARM_CANCEL = PKG + "ALARM_CANCEL";
    // Only senders that hold this signature permission, this app, reach the receivers of these actions.
    public static final String PERMISSION_PARKING = "com.ralvotia.parkbot.permission.PARKING";

    // extra parameters
    public static final String EXTRA_PARKING_EXPIRY = PKG + "PARKING_EXPIRY_TIME";
    public static final String EXTRA_PAID = PKG + "PAID";
    public static final String EXTRA_ZONE_NUMBER = PKG + "ZONE_NUMBER";
    public static final String EXTRA_ERROR_TITLE_ID = PKG + "ERROR_TITLE_ID";
    public static final String EXTRA_ERROR_MSG_ID = PKG + "ERROR_MSG_ID";
    public static final String EXTRA_AD = PKG + "AD";
    public static final String EXTRA_ERROR_MORE_INFO = PKG + "ERROR_MORE_INFO";
    public static final String EXTRA_SHOW_NOTIFICATION = PKG + "SHOW_NOTIFICATION";

    // ParkPlus technical info
    public static final String SMS_ADDRESS = "77587";
    private static final String SMS_SUFFIX = "Std msg/data rates apply";
    public static final String WEB_ADDRESS = "http://www.parkplus.ca/";

    public static final String START_PREFIX = "start ";
    public static final String END_PREFIX = "end ";

    /**
     * Shared by every call to createParkingStartedIntent. The pattern has no year, so parsed dates
     * fall in 1970 until the year is set there.
     */
    private static final SimpleDateFormat DATETIME_FMT = new SimpleDateFormat("MMMdd HH:mm",
            Locale.ENGLISH);

    /**
     * Group 1 is the expiry text in DATETIME_FMT's form, for example "Jan05 14:30"; group 2 is the
     * zone digits.
     */
    private static final Pattern PAT_PARKING_STARTED = Pattern
            .compile("^Success\\. Parking expiry: (\\w+ [\\d:]+)\\. Zone: (\\d+)\\.");
    private static final Pattern PAT_PARKING_ENDED = Pattern
            .compile("^Success\\. Parking stopped\\. Paid: \\$([\\d\\.]+)\\.");
    /**
     * Reply for a session that was already running; it yields the same started Intent but without
     * ad text.
     */
    private static final Pattern PAT_PARKING_EXISTED = Pattern
            .compile("^Parking session existed\\. Parking expiry: (\\w+ [\\d:]+)\\. Zone: (\\d+)\\.");

    private static final String SUCCESS_PREFIX = "Success";
    /**
     * Each array lists words that must all appear, ignoring case, for parseErrorMessage to pick
     * that error.
     */
    private static final String[] KW_INS_FUNDS = new String[] { "funds" };
    private static final String[] KW_RESTRICTIONS = new String[] { "Parking", "restrictions" };
    private static final String[] KW_INVALID_ZONE = new String[] { "Invalid", "zone" };
    private static final String[] KW_NOT_REGISTERED = new String[] { "Phone", "registered" };
    private static final String[] KW_STOPPED = new String[] { "stopped" };
    private static final String[] KW_TIME_EXCEEDED = new String[] { "time", "exceeded" };
    private static final String[] KW_PP_ISSUE = new String[] { "Technical", "issues" };

    /**
     * findAd splits replies on this separator, so it depends on the platform's line ending.
     */
    private static final String NEWLINE = System.getProperty("line.separator");

    public static String createStartMessage(Integer zone) {
        return START_PREFIX + zone.toString();
    }

    public static String createEndMessage(Integer zone) {
        return END_PREFIX + zone.toString();
    }

    /**
     * Tapping opens MainActivity on top of its declared parent stack. Request code 0 with
     * FLAG_UPDATE_CURRENT makes each call reuse and refresh one PendingIntent, and auto-cancel
     * removes the notification on tap.
     */
    public static Notification createNotification(Context context, String title, String text) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setTicker(title)
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true);

        // Creates an Intent for the Activity
        Intent notifyIntent = new Intent(context, MainActivity.class);

        // Creates the PendingIntent
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

        // Adds the back stack for the Intent (but not the Intent itself)
        stackBuilder.addParentStack(MainActivity.class);

        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(notifyIntent);
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(
                0,
                PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pendingIntent);
        return mBuilder.build();
    }

    public static Intent parseMessage(String msg) {
        // A reply starting with "Success" that matches no success pattern gives null, not an error
        // intent. An "existed" reply does not start with "Success".
        Intent intent = parseSuccessMessage(msg);
        return (intent != null || msg.startsWith(SUCCESS_PREFIX)) ? intent : parseErrorMessage(msg);
    }

    /**
     * Tries the started, ended and existed patterns in that order, each anchored at the start of
     * msg through lookingAt; returns null when none matches.
     */
    public static Intent parseSuccessMessage(final String msg) {
        Intent intent = null;
        Matcher m = PAT_PARKING_STARTED.matcher(msg);
        if (m.lookingAt()) {
            intent = createParkingStartedIntent(m.group(1), m.group(2), findAd(msg));
        } else {
            // usePattern swaps the pattern on the same input, and lookingAt starts again from the
            // beginning of the input.
            m.usePattern(PAT_PARKING_ENDED);
            if (m.lookingAt()) {
                intent = createParkingEndedIntent(m.group(1), findAd(msg));
            } else {
                m.usePattern(PAT_PARKING_EXISTED);
                if (m.lookingAt()) {
                    intent = createParkingStartedIntent(m.group(1), m.group(2), null);
                }
            }
        }
        return intent;
    }

    /**
     * Treats every line after the first two as ad text. Example: the lines "Success...",
     * "Zone...", "", "Free coffee", "Std msg/data rates apply" give "Free coffee", because blank
     * lines and the rates line are dropped. Returns null when there are two or fewer lines or
     * nothing is left.
     */
    private static String findAd(final String msg) {
        String ad = null;
        String[] lines = msg.split(NEWLINE);
        if (lines.length > 2) {
            StringBuilder sb = new StringBuilder(100);
            for (int i = 2; i < lines.length; i++) {
                if (lines[i].length() > 0 && !lines[i].equalsIgnoreCase(SMS_SUFFIX)) {
                    sb.append(lines[i]).append(NEWLINE);
                }
            }
            ad = sb.toString().trim();
            if (ad.length() <= 0) {
                ad = null;
            }
        }
        return ad;
    }

    /**
     * Checks keyword groups in a fixed order and the first hit wins, so a reply mentioning both
     * funds and an invalid zone is reported as insufficient funds. A reply matching only "stopped"
     * maps to null, and anything unmatched maps to the general error.
     */
    private static Intent parseErrorMessage(String msg) {
        Intent intent = null;
        if (containsAll(msg, KW_INS_FUNDS)) {
            // The true flag sets EXTRA_ERROR_MORE_INFO; only the funds, not-registered and
            // technical-issue errors set it.
            intent = createErrorIntent(R.string.ntf_ins_funds_title, R.string.ntf_ins_funds_text,
                    true);
        } else if (containsAll(msg, KW_RESTRICTIONS)) {
            intent = createErrorIntent(R.string.ntf_restricted_title, R.string.ntf_restricted_text);
        } else if (containsAll(msg, KW_INVALID_ZONE)) {
            intent = createErrorIntent(R.string.ntf_invalid_zone_title,
                    R.string.ntf_invalid_zone_text);
        } else if (containsAll(msg, KW_NOT_REGISTERED)) {
            intent = createErrorIntent(R.string.ntf_not_registered_title,
                    R.string.ntf_not_registered_text, true);
        } else if (containsAll(msg, KW_TIME_EXCEEDED)) {
            intent = createErrorIntent(R.string.ntf_time_exceeded_title,
                    R.string.ntf_time_exceeded_text);
        } else if (containsAll(msg, KW_PP_ISSUE)) {
            intent = createErrorIntent(R.string.ntf_pp_issue_title, R.string.ntf_pp_issue_text,
                    true);
        } else if (containsAll(msg, KW_STOPPED)) {
            // ignore
        } else {
            // The rates line is removed before logging, so the log shows only the reply's own
            // text.
            L.w("Received unrecognized ParkPlus reply: '%s'",
                    msg.replace(SMS_SUFFIX, "").trim());
            intent = createErrorIntent(R.string.error_title, R.string.error_general_txt);
        }
        return intent;
    }

    static private Intent createParkingStartedIntent(String expiryStr, String zoneStr, String ad) {
        Date expiryDt;
        Calendar expiry;
        int zone;
        // Resetting the zone on each call makes the parsed wall-clock time local to the device's
        // current zone.
        DATETIME_FMT.setTimeZone(TimeZone.getDefault());
        try {
            // Either parse failure returns the general error Intent instead of a started Intent.
            zone = Integer.parseInt(zoneStr);
            expiryDt = DATETIME_FMT.parse(expiryStr);
        } catch (NumberFormatException e) {
            L.e("Invalid zone number received: %s", zoneStr);
            L.d(e);
            return createErrorIntent(R.string.error_title, R.string.error_general_txt);
        } catch (ParseException e) {
            L.e("Invalid expiry date received: %s", expiryStr);
            L.d(e);
            return createErrorIntent(R.string.error_title, R.string.error_general_txt);
        }
        // Use 'expiry' calendar to adjust the year value for
        // possibly exceeding 12:00, Dec 31.
        expiry = Calendar.getInstance();
        expiry.setTime(expiryDt);
        // Handles year rollover. On Dec 20, a reply of "Jan02 01:00" first becomes Jan 2 of this
        // year, which is before Jun 20, so a year is added. Dates up to six months back keep this
        // year.
        expiry.set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR));
        Calendar sixMonthsAgo = Calendar.getInstance();
        sixMonthsAgo.add(Calendar.MONTH, -6);
        if (expiry.compareTo(sixMonthsAgo) < 0) {
            expiry.set(Calendar.YEAR, expiry.get(Calendar.YEAR) + 1);
        }

        L.d("Received parking started SMS receipt.");
        L.d("Zone: #%d", zone);
        L.d("Expiry: %s", expiry.getTime().toString());

        Intent startedIntent = new Intent(ACTION_PARKING_STARTED);
        // Expiry travels as epoch milliseconds (long) and zone as int; ad may be null.
        startedIntent.putExtra(EXTRA_PARKING_EXPIRY, expiry.getTime().getTime());
        startedIntent.putExtra(EXTRA_ZONE_NUMBER, zone);
        startedIntent.putExtra(EXTRA_AD, ad);
        return startedIntent;
    }

    static private Intent createParkingEndedIntent(String paidStr, String ad) {
        Double paid;
        try {
            // The pattern allows any run of digits and dots, so text like "1.2.3" reaches here and
            // yields the general error.
            paid = Double.valueOf(paidStr);
        } catch (NumberFormatException e) {
            L.e("Invalid paid value received: %s", paidStr);
            L.d(e);
            return createErrorIntent(R.string.error_title, R.string.error_general_txt);
        }
        Intent intent = new Intent(ACTION_PARKING_ENDED);
        intent.putExtra(EXTRA_PAID, paid.doubleValue());
        intent.putExtra(EXTRA_AD, ad);
        return intent;
    }

    static private Intent createErrorIntent(int titleId, int msgId) {
        return createErrorIntent(titleId, msgId, false);
    }

    /**
     * Error Intents carry string resource ids rather than text.
     */
    static private Intent createErrorIntent(int titleId, int msgId, boolean showMoreInfo) {
        Intent intent = new Intent(ACTION_PARKING_ERROR);
        intent.putExtra(EXTRA_ERROR_TITLE_ID, titleId);
        intent.putExtra(EXTRA_ERROR_MSG_ID, msgId);
        intent.putExtra(EXTRA_ERROR_MORE_INFO, showMoreInfo);
        return intent;
    }

    /**
     * Lower-cases both sides and tests plain substrings, so "funds" also matches "Insufficient
     * Funds"; an empty term list returns true.
     */
    static private boolean containsAll(String s, String... terms) {
        boolean result = true;
        s = s.toLowerCase();
        for (String term : terms) {
            result = result && s.contains(term.toLowerCase());
        }
        return result;
    }

}
