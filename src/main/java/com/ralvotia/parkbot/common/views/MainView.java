/*
 * Base for the main screen view: it watches a shared ParkingSessionModel and asks its subclass to
 * redraw. After inflation it injects dependencies and subscribes one listener to three model
 * events. Each event refreshes inProgress and progressText and then calls bind. Taps go to the
 * ViewListener, and destroy undoes the subscriptions.
 */
package com.ralvotia.parkbot.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.ralvotia.parkbot.common.R;
import com.ralvotia.parkbot.common.events.Event;
import com.ralvotia.parkbot.common.events.EventListener;
import com.ralvotia.parkbot.common.models.ParkingSessionModel;

import org.droidparts.Injector;
import org.droidparts.annotation.inject.InjectDependency;

public abstract class MainView extends RelativeLayout implements View.OnClickListener {

	public interface ViewListener {
		void onToggleSession();
	}

	protected boolean inProgress;
	protected int progressText;

	@InjectDependency
	protected ParkingSessionModel model;
	private ViewListener viewListener;

	private EventListener sessionListener = new EventListener() {

		@Override
		public void onEvent(Event e) {
			inProgress = model.isPending();
			// While a change is pending, an active session must be ending and an inactive one
			// starting; e.g. active and pending gives inProgress true with session_ending.
			progressText = model.isActive() ? R.string.session_ending : R.string.session_starting;
			bind();
		}
	};

	public MainView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setViewListener(ViewListener viewListener) {
		this.viewListener = viewListener;
	}

	public void destroy() {
		model.removeListener("sessionChanged", sessionListener);
		model.removeListener("pendingChanged", sessionListener);
		model.removeListener("activeChanged", sessionListener);
	}

	abstract protected void bind();

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		if (!isInEditMode()) {
			// Injection must run first, since model stays null until it is filled.
			Injector.inject(this, this);
			model.addListener("sessionChanged", sessionListener);
			model.addListener("pendingChanged", sessionListener);
			model.addListener("activeChanged", sessionListener);
		}
	}

	@Override
	public void onClick(View v) {
		viewListener.onToggleSession();
	}
}
