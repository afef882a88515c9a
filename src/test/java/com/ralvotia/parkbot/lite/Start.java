/*
 * Launches MainActivity from the app's launcher intent, prints the action-bar title, menu item
 * titles and every visible non-empty text, then draws the window, plus any showing dialog centred
 * over it, into target/screen.png. Native graphics mode is what makes the drawing produce real
 * pixels.
 */
package com.ralvotia.parkbot.lite;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.ralvotia.parkbot.common.activities.MainActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start on Robolectric as the Android host (not part of the test run): launches
 * MainActivity from the launcher intent, prints what the screen shows and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		// Resolved through the package manager, so the activity launched is the one the manifest
		// marks as launcher.
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		System.out.println("Launching " + launcher.getComponent().getClassName());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		// Runs posted work, such as a dialog being shown, before the screen is read.
		idleMainLooper();

		System.out.println("Title: " + activity.getSupportActionBar().getTitle());
		// The menu is built and filled by hand because no options menu is shown on the host.
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			System.out.println("Menu item: " + menu.getItem(i).getTitle());
		}
		View screen = activity.getWindow().getDecorView();
		print(screen);

		// May be null or already dismissed, hence the check below.
		Dialog dialog = ShadowDialog.getLatestDialog();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		screen.draw(canvas);
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog: " + shadowOf((AlertDialog) dialog).getTitle() + " - "
					+ shadowOf((AlertDialog) dialog).getMessage());
			View dialogView = dialog.getWindow().getDecorView();
			print(dialogView);
			// Centres the dialog: a 480x800 screen with a 400x300 dialog shifts the canvas by (40,
			// 250).
			canvas.translate((screen.getWidth() - dialogView.getWidth()) / 2f, (screen.getHeight() - dialogView.getHeight()) / 2f);
			dialogView.draw(canvas);
		}
		// Path is relative to the working directory; the target folder must already exist or this
		// throws.
		FileOutputStream out = new FileOutputStream("target/screen.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Wrote target/screen.png");
	}

	/**
	 * Depth-first in child order; a hidden view is skipped with its whole subtree, and enabled
	 * state is printed only for clickable texts.
	 */
	private static void print(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText()
					+ (view.isClickable() ? (view.isEnabled() ? " [enabled]" : " [disabled]") : ""));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
