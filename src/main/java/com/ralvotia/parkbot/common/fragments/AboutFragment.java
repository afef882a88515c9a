/*
 * Builds the About dialog from the installed package's version name and an edition label, which
 * the injected VersionProvider's paid flag chooses, formatted into one message with a Close
 * button.
 */
package com.ralvotia.parkbot.common.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.ralvotia.parkbot.common.R;
import com.ralvotia.parkbot.common.utils.VersionProvider;

import org.droidparts.Injector;

/**
 * The About dialog: the app's version and whether this is the paid or the free edition.
 */
public class AboutFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		VersionProvider versionProvider = Injector.getDependency(getActivity(), VersionProvider.class);
		String versionName;
		try {
			versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// A failed package lookup leaves "?" as the version, so the dialog still opens.
			versionName = "?";
		}
		String edition = getString(versionProvider.isPaidVersion() ? R.string.edition_paid : R.string.edition_free);
		return new AlertDialog.Builder(getActivity()).setTitle(R.string.app_name)
				.setMessage(getString(R.string.about_text, versionName, edition))
				.setPositiveButton(R.string.close, null).create();
	}
}
