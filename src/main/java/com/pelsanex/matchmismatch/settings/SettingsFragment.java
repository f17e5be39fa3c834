/*
 * Settings screen for choosing which rating view is shown. When the view is built, the saved
 * choice checks its radio button; RATEVIEW_ALL is used when nothing is stored. Each later check
 * writes the matching constant back under SETTINGS_RATEVIEW at once. Tapping the outer layout or
 * OK only goes back, so there is no separate save step.
 */
package com.pelsanex.matchmismatch.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.KogiActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.pelsanex.matchmismatch.Constants;
import com.pelsanex.matchmismatch.R;

public class SettingsFragment extends Fragment {
	private RadioGroup rgSettingsRateView;
	private LinearLayout lLSettings;
	private Button bSettingsOk;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflating View.
		View v = inflater.inflate(R.layout.settings_fragment, container, false);
		// Initializing variables.
		initVars();
		// Initializing views.
		initViews(v);
		// Initializing listeners.
		initListeners();

		return v;
	}

	private void initVars() {
	}

	private void initViews(View v) {
		rgSettingsRateView = (RadioGroup) v.findViewById(R.id.rGSettingsRateView);
		lLSettings = (LinearLayout) v.findViewById(R.id.lLSettings);
		bSettingsOk = (Button) v.findViewById(R.id.bSettingsOk);

		int rateViewButtonId = 0;
		// Read through the activity, which must be a KogiActivity; for example, a stored
		// RATEVIEW_STRAIGHT selects rBSettingsRateViewStraight.
		switch (((KogiActivity) getActivity()).getIntegerParameter(Constants.SETTINGS_RATEVIEW, Constants.RATEVIEW_ALL)) {
			default:
				break;

			case Constants.RATEVIEW_ALL:
				rateViewButtonId = R.id.rBSettingsRateViewAll;
				break;

			case Constants.RATEVIEW_STRAIGHT:
				rateViewButtonId = R.id.rBSettingsRateViewStraight;
				break;

			case Constants.RATEVIEW_GAY_MALE:
				rateViewButtonId = R.id.rBSettingsRateViewGayMale;
				break;

			case Constants.RATEVIEW_GAY_FEMALE:
				rateViewButtonId = R.id.rBSettingsRateViewGayFemale;
				break;
		}
		RadioButton rateButton = (RadioButton) v.findViewById(rateViewButtonId);
		// This check happens before initListeners attaches the change listener, so restoring the
		// saved choice does not write it back.
		rateButton.setChecked(true);
	}

	private void initListeners() {
		// The outer layout and OK do the same thing: the choice is already saved, so both simply
		// go back.
		lLSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
		bSettingsOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
		rgSettingsRateView.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Each case stores its constant right away; ids outside the four buttons fall to
				// default and change nothing.
				switch (checkedId) {
					default:
						break;

					case R.id.rBSettingsRateViewAll:
						((KogiActivity) getActivity()).setParameter(Constants.SETTINGS_RATEVIEW, Constants.RATEVIEW_ALL);
						break;

					case R.id.rBSettingsRateViewStraight:
						((KogiActivity) getActivity()).setParameter(Constants.SETTINGS_RATEVIEW, Constants.RATEVIEW_STRAIGHT);
						break;

					case R.id.rBSettingsRateViewGayMale:
						((KogiActivity) getActivity()).setParameter(Constants.SETTINGS_RATEVIEW, Constants.RATEVIEW_GAY_MALE);
						break;

					case R.id.rBSettingsRateViewGayFemale:
						((KogiActivity) getActivity()).setParameter(Constants.SETTINGS_RATEVIEW, Constants.RATEVIEW_GAY_FEMALE);
						break;
				}
			}
		});
	}
}
