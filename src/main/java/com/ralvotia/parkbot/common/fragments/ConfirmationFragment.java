/*
 * Shows a one-button dialog that confirms a parking session started or ended. The dialog is built
 * from the parking Intent kept in the fragment arguments. onCreateDialog reads the Intent's action
 * and extras into fields, picks a layout with or without ad text, and fills in the info text. It
 * then wraps that view in an AlertDialog.
 */
package com.ralvotia.parkbot.common.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ralvotia.parkbot.common.R;
import com.ralvotia.parkbot.common.models.ParkingSessionModel;

import java.util.Date;

public class ConfirmationFragment extends DialogFragment {
	private boolean started;
	private String ad;
	private int zone; 
	private double paid; 
	private long expiry;
	
	// Android recreates the dialog after a rotation with this constructor and the arguments.
	public ConfirmationFragment() {
	}
	
	/**
	 * Stores the Intent under the key that onCreateDialog reads back, so the data is carried in
	 * the arguments Bundle rather than in fields.
	 */
	public ConfirmationFragment(Intent parkingIntent) {
		Bundle args = new Bundle();
		args.putParcelable("parkingIntent", parkingIntent);
		setArguments(args);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Intent parkingIntent = getArguments().getParcelable("parkingIntent");
		// Any action other than the started one is shown as an ended session.
		started = parkingIntent.getAction().equals("com.calgaryparking.PARKING_STARTED");
		ad = parkingIntent.getStringExtra("com.calgaryparking.AD");
		// Missing extras fall back to zone -1, paid 0 and expiry 0 (the epoch).
		zone = parkingIntent.getIntExtra("com.calgaryparking.ZONE_NUMBER", -1);
		paid = parkingIntent.getDoubleExtra("com.calgaryparking.PAID", 0);
		expiry = parkingIntent.getLongExtra("com.calgaryparking.PARKING_EXPIRY_TIME", 0);
	    LayoutInflater inflater = getActivity().getLayoutInflater();
	    // Inflate and set the layout for the dialog
	    // Pass null as the parent view because its going in the dialog layout
	    View view = inflater.inflate(ad != null ? R.layout.parking_confirmation_ad : R.layout.parking_confirmation_noad, null);
	    // Setup text
	    TextView info;
	    TextView ad_view = null;
	    // ad_view stays null when there is no ad, so the Linkify step below checks ad again before
	    // using it.
	    if (ad != null) {
	    	ad_view = (TextView)view.findViewById(R.id.parkplus_ad);
	    	ad_view.setText(ad);
	    }

	    info = (TextView)view.findViewById(R.id.confirmation_info); 	
	    // A started session shows the zone and relative expiry. Otherwise the text shows the
	    // amount paid with two decimals, so 3.5 becomes "3.50".
	    info.setText(started ? getString(R.string.confirm_parking_started_text, zone, ParkingSessionModel.getRelativeExpiryString(getActivity(), new Date(expiry))) : getString(R.string.ntf_ended_text, String.format("%.2f", paid)) ); 	
	    
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    // With a null listener, the positive button only closes the dialog.
	    AlertDialog dialog = builder.setTitle(started ? R.string.confirm_parking_started_title : R.string.ntf_ended_title)
	           .setView(view)
	           // Add action buttons
	           .setPositiveButton(R.string.close, null)
	           .create();
	    
	    // Make links clickable
	    if (ad != null)
	    	Linkify.addLinks(ad_view, Linkify.ALL);
	    	
	    return dialog;
	}
}
