package com.ralvotia.parkbot.common.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.ralvotia.parkbot.common.R;

/**
 * The welcome dialog, shown on the first run ever only.
 */
public class WelcomeFragment extends DialogFragment {
	private static final String PREFS_NAME = "com.ralvotia.parkplusplus.Welcome";
	private final Context context;

	// Android recreates the dialog after a rotation with this constructor; only firstRunEver() needs the context.
	public WelcomeFragment() {
		this(null);
	}

	public WelcomeFragment(Context context) {
		this.context = context;
	}

	/*
	 * Returns true only the first time it is asked, ever.
	 */
	public boolean firstRunEver() {
		// Call this only on an instance built with a context, because the no-argument constructor
		// leaves context null.
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		boolean firstRun = prefs.getBoolean("firstRun", true);
		if (firstRun) {
			// commit() writes the flag before returning, so it is cleared even if the dialog is
			// never shown. Every later call returns false.
			prefs.edit().putBoolean("firstRun", false).commit();
		}
		return firstRun;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity()).setTitle(R.string.welcome_title)
				.setMessage(R.string.welcome_text).setPositiveButton(R.string.close, null).create();
	}
}
