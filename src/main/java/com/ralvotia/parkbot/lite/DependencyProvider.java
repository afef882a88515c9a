/*
 * Supplies shared app objects to droidparts injection. Each getter creates its object on the first
 * call and keeps it in a field. Every later call returns that same instance, so one provider holds
 * at most one of each.
 */
package com.ralvotia.parkbot.lite;

import android.content.Context;

import com.ralvotia.parkbot.common.models.ParkingSessionModel;
import com.ralvotia.parkbot.common.utils.LicenseProvider;
import com.ralvotia.parkbot.common.utils.SmsMessageSender;
import com.ralvotia.parkbot.common.utils.VersionProvider;

import org.droidparts.AbstractDependencyProvider;
import org.droidparts.persist.sql.AbstractDBOpenHelper;

public class DependencyProvider extends AbstractDependencyProvider {

	private ParkingSessionModel parkingSessionModel;
	private SmsMessageSender smsMessageSender;

	private VersionProvider versionProvider;
	private LicenseProvider licenseProvider;

	public DependencyProvider(Context ctx) {
		super(ctx);
	}

	@Override
	public AbstractDBOpenHelper getDBOpenHelper() {
		return null;
	}

	/**
	 * The ctx argument is used only on the first call; later calls return the model built with
	 * that first context.
	 */
	public ParkingSessionModel getParkingSessionModel(Context ctx) {
		if (parkingSessionModel == null) {
			parkingSessionModel = new ParkingSessionModel(ctx);
		}
		return parkingSessionModel;
	}

	/**
	 * Same first-call rule as the model: contexts passed on later calls are ignored.
	 */
	public SmsMessageSender getSmsMessageSender(Context ctx) {
		if (smsMessageSender == null) {
			smsMessageSender = new SmsMessageSender(ctx);
		}
		return smsMessageSender;
	}

	public VersionProvider getVersionProvider() {
		if (versionProvider == null) {
			versionProvider = new VersionProvider(false);
		}
		return versionProvider;
	}

	public LicenseProvider getLicenseProvider() {
		if (licenseProvider == null) {
			licenseProvider = new LicenseProvider();
		}
		return licenseProvider;
	}
}
