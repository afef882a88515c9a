package com.ralvotia.parkbot.common.models;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import com.ralvotia.parkbot.common.events.EventDispatcher;
import com.ralvotia.parkbot.common.events.SimpleEvent;

import java.util.Calendar;
import java.util.Date;

/**
 * Holds the current parking session and persists it to SharedPreferences. Each setter that changes
 * a property dispatches a ChangeEvent whose type names that property.
 */
public class ParkingSessionModel extends EventDispatcher {
	/**
	 * A simple change event whose type determines which property changed.
	 */
	public static class ChangeEvent extends SimpleEvent {	
		public static final String ZONE_CHANGED 	= "zoneChanged";
		public static final String PAID_CHANGED 	= "paidChanged";
		public static final String EXPIRY_CHANGED	= "expiryChanged";
		public static final String ACTIVE_CHANGED 	= "activeChanged";
		public static final String PENDING_CHANGED = "pendingChanged";
		public static final String SESSION_CHANGED	= "sessionChanged";
		
		public ChangeEvent(String type) {
			super(type);
		}
	}
	
	public static final String PREFS_NAME = "com.ralvotia.parkplusplus.ActiveParkingSession"; // name for ParkPlus shared prefs
	// Member variables
	private final Context context;
	private Date activated;
	private Boolean active;
	private Boolean pending;
	private Boolean unknownExpiry; // true if we know parking is active, but we don't know the expiry time
	private int zone;
	private Date expiry;
	private double paid;
	
	public ParkingSessionModel(Context context) {
		super();
		this.context = context;
	}
	
	public Boolean isActive() {
		return active;
	}
	
	/**
	 * Every call with true takes a new activation time, even when the session is already active. A
	 * call with false keeps the last activation time.
	 */
	public void setActive(Boolean active) {
		this.active = active;
		if (active) {
			activated = new Date();
		}
		notifyChange(ParkingSessionModel.ChangeEvent.ACTIVE_CHANGED);
	}
	
	public boolean hasValidExpiry() {
		return ! unknownExpiry;
	}
	
	/**
	 * Sends no change event.
	 */
	public void setUnknownExpiry() {
		unknownExpiry = true;
	}
	
	/*
	 * Returns true if this session has a zone and expires after the start of yesterday.
	 */
	public boolean isRelevantToUser() {
		// The cutoff is midnight at the start of yesterday. At 14:30 on a Tuesday it is 00:00 on
		// Monday. Expiry must already be set by load() or fillFromIntent().
		Calendar yesterday = Calendar.getInstance();
		yesterday.set(Calendar.HOUR_OF_DAY, 0);
		yesterday.clear(Calendar.MINUTE);
		yesterday.clear(Calendar.SECOND);
		yesterday.clear(Calendar.MILLISECOND);
		yesterday.add(Calendar.DATE, -1); // subtract a day from today
		return (getZone() > 0 && getExpiry().after(yesterday.getTime()));
	}
	
	public Integer getZone() {
		return zone;
	}
	
	public void setZone(int zone) {
		this.zone = zone;
		notifyChange(ChangeEvent.ZONE_CHANGED);
	}
	
	public Date getExpiry() {
		return expiry;
	}
	
	private void setExpiry(Date expiry) {
		this.expiry = expiry;
		notifyChange(ChangeEvent.EXPIRY_CHANGED);
	}
	
	public boolean hasExpired() {
		Date now = new Date();
		// An unknown expiry never counts as expired, whatever date is stored.
		return now.after(this.expiry) && hasValidExpiry();
	}
	
	public Double getPaid() {
		return paid;
	}
	
	public String getPaidFmt() {
		// Two decimals in the default locale, e.g. 2.5 gives "2.50".
		return String.format("%.2f", getPaid());
	}
	
	private void setPaid(double paid) {
		this.paid = paid;
		notifyChange(ChangeEvent.PAID_CHANGED);
	}
	
	/*
	 * Returns a value which indicates whether we are waiting for a message to be received from
	 * the parking system
	 */
	public Boolean isPending() {
		return pending;
	}
	
	/*
	 * Sets a value which indicates whether we are waiting for a message to be received from the
	 * parking system 
	 */
	public void setPending(boolean pending) {
		// Neither saved nor announced. updatePending() does both.
		this.pending = pending;	
	}
	
	/*
	 * Updates the pending value in the model and persists it to SharedPreferences
	 */
	public void updatePending(boolean pending) {
		setPending(pending);
		// Save pending in preferences
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("pending", isPending());
		// commit() writes synchronously, so the stored value is in place before listeners receive
		// PENDING_CHANGED.
		edit.commit();
		
		notifyChange(ChangeEvent.PENDING_CHANGED);
	}
	
	/*
	 * Toggles whether the session request has timed out
	 */
	public void setTimeout(boolean timedOut) {
		// Only stored in preferences. The model holds no copy and sends no event. hasTimeout()
		// reads it back and defaults to false.
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("timeout", timedOut);
		edit.commit();
	}
	
	/*
	 * Returns whether the session request has timed out
	 */
	public boolean hasTimeout() {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getBoolean("timeout", false);
	}
	
	/*
	 * Updates the model based on the given Intent
	 */
	public void fillFromIntent(Intent intent, Boolean isActive) {
		// A missing zone or paid extra keeps the current value. Because -1 marks an absent extra,
		// a real -1 cannot be set. A missing expiry keeps the old date but marks it unknown.
		setActive(isActive);
		setPending(false);
		
		int zone = intent.getIntExtra("com.calgaryparking.ZONE_NUMBER", -1);
		if (zone != -1)
			setZone(zone);
		
		long expiry = intent.getLongExtra("com.calgaryparking.PARKING_EXPIRY_TIME", -1);
		if (expiry != -1) {
			setExpiry(new Date(expiry));
			unknownExpiry = false;
		} else {
			setUnknownExpiry();
		}
		
		double paid = intent.getDoubleExtra("com.calgaryparking.PAID", -1d);
		if (paid != -1d)
			setPaid(paid);
		
		// SESSION_CHANGED comes after the per-property events, so listeners can refresh once with
		// every field updated.
		notifyChange(ChangeEvent.SESSION_CHANGED);
	}	
	
	/*
	 * Persists the current parking session.
	 */
	public void save() {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("active", isActive());
		// Expects activated and expiry to be set, e.g. by load() beforehand.
		edit.putLong("activated", activated.getTime());
		edit.putInt("zone", getZone());
		edit.putLong("expiry", getExpiry().getTime());
		edit.putBoolean("unknownExpiry", unknownExpiry);
		// Paid is stored as a float and may read back slightly off, e.g. 2.1 returns as 2.0999999.
		edit.putFloat("paid", (float) getPaid().doubleValue());
		edit.putBoolean("pending", isPending());
		edit.commit();
	}
	
	/*
	 * Applies persisted settings to the runtime model
	 */
	public void load() {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// active and activated are assigned directly. No ACTIVE_CHANGED is sent, and the stored
		// activation time is kept.
		active = prefs.getBoolean("active", false);
		// A session that was never saved loads as inactive, with zone 0 and an expiry at epoch 0.
		activated = new Date(prefs.getLong("activated", 0));
		setZone(prefs.getInt("zone", 0));
		setExpiry(new Date(prefs.getLong("expiry", 0)));
		setPaid(prefs.getFloat("paid", 0));
		setPending(prefs.getBoolean("pending", false));
		unknownExpiry = prefs.getBoolean("unknownExpiry", false);
		
		notifyChange(ChangeEvent.SESSION_CHANGED);
	}	
	
	/*
	 * Returns a human-readable expiry string using the context's 
	 * locale and the 24-hour format preference.
	 */
	public CharSequence getAbsoluteExpiryString(Context c) {
		return DateFormat.getTimeFormat(c).format(getExpiry());
	}
	
	/*
	 * Returns a human-readable expiry string using the context's 
	 * locale and the 24-hour format preference. 
	 */
	public CharSequence getRelativeExpiryString(Context c) {
		return getRelativeExpiryString(c, getExpiry());
	}
	
	/*
	 * Returns a human-readable expiry string using the context's 
	 * locale and the 24-hour format preference. 
	 */
	public static CharSequence getRelativeExpiryString(Context c, Date expiry) {
		CharSequence expiryTime = DateFormat.getTimeFormat(c).format(expiry);
		long expiryMillis = expiry.getTime();
		// Expiries today show only the time. Other days get a date prefix, e.g. "tomorrow, 9:15".
		if (! DateUtils.isToday(expiryMillis)) {
			expiryTime = getRelativeDateString(c, expiry) + ", "+expiryTime;
		}
		return expiryTime;
	}
	
	/*
	 * Returns "tomorrow" for dates before the end of tomorrow, otherwise a formatted date.
	 */
	private static String getRelativeDateString(Context c, Date date) {
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.clear(Calendar.MINUTE);
		today.clear(Calendar.SECOND);
		today.clear(Calendar.MILLISECOND);
		// The cutoff is midnight at the end of tomorrow. Only dates after now and before the
		// cutoff read "tomorrow"; all others get a formatted date.
		today.add(Calendar.DATE, 2); // add two days to today
		if (date.before(today.getTime()) && date.after(new Date())) {
			return "tomorrow";
		} else {
			return DateUtils.formatDateTime(c, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR);
		}
	}
	
	private void notifyChange(String propertyName) {
		dispatchEvent(new ChangeEvent(propertyName));
	}
}
