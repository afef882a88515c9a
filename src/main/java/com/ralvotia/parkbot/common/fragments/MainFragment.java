/*
 * Hosts the main screen. It inflates a MainView, gives it a listener, and turns the view's toggle
 * request into a start or end call on the host activity, depending on the injected session model.
 * The view is released in onDestroyView.
 */
package com.ralvotia.parkbot.common.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralvotia.parkbot.common.R;
import com.ralvotia.parkbot.common.activities.MainActivity;
import com.ralvotia.parkbot.common.models.ParkingSessionModel;
import com.ralvotia.parkbot.common.views.MainView;

import org.droidparts.annotation.inject.InjectDependency;
import org.droidparts.fragment.sherlock.Fragment;

public class MainFragment extends Fragment {
	// The view associated with this fragment
	private MainView view; 
	// The main activity
	private MainActivity activity;
	// Parking session model
	@InjectDependency
	private ParkingSessionModel model;
	
	@Override
	public View onCreateView(Bundle savedInstanceState, LayoutInflater inflater, ViewGroup container){
		// The cast requires the host activity to be a MainActivity.
		this.activity = (MainActivity) getActivity();
        this.view = (MainView) View.inflate(getActivity(), R.layout.activity_main, null);  
        this.view.setViewListener(viewListener);
        return view;
    }
	
	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
        this.view.destroy();
	}
		
	private final MainView.ViewListener viewListener = new MainView.ViewListener() {
		@Override
		public void onToggleSession() {
			// Model state is read at tap time, so the choice follows whatever the model holds when
			// the user taps.
			if( model.isActive() ) {
				activity.endSession();
			} else {
				activity.startSession();
            }
		}
	};
	
}
