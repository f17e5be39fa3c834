/*
 * Shows one couple to vote on and lets the user rate the match by turning a wheel. On start it
 * loads the next couple for the stored user and reads the couple's user id and the two photo
 * genders. It copies these to the BaseActivity and loads both photos. Turning the wheel converts
 * the accumulated rotation into a percentage. The OK button hands everything to the activity and
 * moves to the opinion or the why screen, depending on that percentage.
 */
package com.pelsanex.matchmismatch.match;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.KogiActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsanex.bitmapfun.ImageWorker;
import com.pelsanex.matchmismatch.Constants;
import com.pelsanex.matchmismatch.R;
import com.pelsanex.matchmismatch.base.BaseActivity;
import com.pelsanex.matchmismatch.match.ws.MatchLoader;
import com.pelsanex.matchmismatch.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class MatchFragment extends Fragment implements
		LoaderManager.LoaderCallbacks<JSONObject> {

	// UI
	private Wheel iVMatchWheel;
	private ImageView iVMatchPhotoLeft, iVMatchPhotoRight;
	private TextView tVMatchPercentage;
	private Button bMatchOk, bMatchInfo;
	private ProgressDialog progressDialog;

	// Processing
	private ImageWorker imageWorker;
	/**
	 * Always between 0 and 100, derived from degreeCount in the wheel listener.
	 */
	private int matchPercent;
	private long userId;
	/**
	 * Stays -1 until a couple has been read, and the OK button does nothing while it is -1.
	 */
	private long votedUserId;
	private String votedGenderPhotoLeft;
	private String votedGenderPhotoRight;
	private String urlPhotoLeft;
	private String urlPhotoRight;
	/**
	 * Accumulated wheel rotation in degrees, brought back into 0 to 360 after each step.
	 */
	private double degreeCount;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.match_fragment, container, false);

		initVars();

		initViews(v);

		initListeners();

		return v;
	}

	private void initVars() {
		matchPercent = 0;
		degreeCount = 0;
		imageWorker = ((BaseActivity) getActivity()).getImageWorker();
		userId = ((KogiActivity) getActivity()).getLongParameter(
				Constants.USER_ID, -1);
		votedUserId = -1;
		votedGenderPhotoLeft = "";
		votedGenderPhotoRight = "";
	}

	private void initViews(View v) {
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getString(R.string.message_info_downloading));
		progressDialog.setCancelable(false);
		iVMatchWheel = (Wheel) v.findViewById(R.id.iVMatchWheel);
		iVMatchPhotoLeft = (ImageView) v.findViewById(R.id.iVMatchPhotoLeft);
		iVMatchPhotoRight = (ImageView) v.findViewById(R.id.iVMatchPhotoRight);

		Util.forceLayoutToBackground(getActivity(), iVMatchPhotoLeft);
		Util.forceLayoutToBackground(getActivity(), iVMatchPhotoRight);

		tVMatchPercentage = (TextView) v.findViewById(R.id.tVMatchPercentage);
		bMatchOk = (Button) v.findViewById(R.id.bMatchOk);
		bMatchInfo = (Button) v.findViewById(R.id.bMatchInfo);
	}

	private void initListeners() {
		iVMatchWheel
				.setOnRotateChangedListener(new Wheel.OnRotateChangedListener() {

					@Override
					public void onRotateChanged(double rotationDegree,
							int actionIndex) {
						// keep the accumulated rotation within 0..360 degrees
						degreeCount += rotationDegree;
						// One wrap is undone per step; for example, 350 plus 20 gives 370, which
						// becomes 10, and 10 minus 40 gives -30, which becomes 330.
						if (degreeCount < 0) {
							degreeCount = 360 + degreeCount;
						} else if (degreeCount > 360) {
							degreeCount = degreeCount - 360;
						}
						// 330 degrees gives round(91.67) = 92%; 100% needs at least 358.2 degrees,
						// and 360 itself is kept rather than wrapped.
						matchPercent = (int) Math
								.round((degreeCount * 100) / 360);
						tVMatchPercentage.setText(matchPercent + "%");
					}
				});

		bMatchOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				BaseActivity parent = (BaseActivity) getActivity();

				if (votedUserId != -1) {
					parent.setVotedUser(votedUserId);
					parent.setUrlPhotoLeft(urlPhotoLeft);
					parent.setUrlPhotoRight(urlPhotoRight);
					parent.setVotedPhotoLeftGender(votedGenderPhotoLeft);
					parent.setVotedPhotoRightGender(votedGenderPhotoRight);
					parent.setMatchPercent(matchPercent);

					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}

					// 75% or more goes on to the opinion screen, and anything lower goes to the
					// why screen.
					if (matchPercent >= 75) {
						parent.navigateClearingStackTo(new MatchOpinionFragment(),
								R.id.rLBaseContentLayout);
					} else {
						parent.navigateClearingStackTo(
								new MatchWhyFragment(), R.id.rLBaseContentLayout);
					}
				}
			}
		});

		bMatchInfo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				builder.setMessage(
						getActivity().getString(R.string.match_info_message))
						.setTitle(
								getActivity().getString(
										R.string.match_info_tittle))
						.setNegativeButton(
								getActivity().getString(R.string.match_info_ok),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										dialog.cancel();
									}

								});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bundle params = new Bundle();
		params.putLong("user_id", userId);
		// The dialog is shown before the load starts, and every path through onLoadFinished
		// dismisses it.
		progressDialog.show();
		getLoaderManager().initLoader(0, params, this);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Loader id 0 is the only loader this fragment uses.
		getLoaderManager().destroyLoader(0);
	}

	@Override
	public Loader<JSONObject> onCreateLoader(int id, Bundle params) {
		return new MatchLoader(getActivity(),
				params.getLong("user_id"));
	}

	@Override
	public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
		// A missing responseCode leaves 0, so a reply without that key is handled as a failed
		// request.
		long responseCode = 0;
		String responseTxt = "";

		if (data == null) {
			progressDialog.dismiss();
			Toast.makeText(getActivity(), R.string.message_error_no_couple,
					Toast.LENGTH_SHORT).show();
			getActivity().finish();
		} else {
			try {
				responseCode = data.getLong("responseCode");
				responseTxt = data.getString("responseTxt");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (responseCode == 0) {
				progressDialog.dismiss();

				// This exact server text, compared without regard to case, means there are no
				// couples left, and it gets its own message.
				if (responseTxt
						.equalsIgnoreCase("No more to vote on")) {
					Toast.makeText(getActivity(),
							R.string.message_error_no_couple,
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getActivity(), R.string.message_error_match,
							Toast.LENGTH_SHORT).show();
				}
				getActivity().finish();
			}else {
				try {
					// Only the first element of the data array is used as the couple.
					JSONObject user = data
							.getJSONArray("data")
							.getJSONObject(0);
					votedUserId = user.getLong("user_id");
					votedGenderPhotoLeft = user
							.getString("user_gender1");
					votedGenderPhotoRight = user
							.getString("user_gender2");
				} catch (JSONException e) {
					// A couple that cannot be read is shown as a failed request.
					e.printStackTrace();
					progressDialog.dismiss();
					Toast.makeText(getActivity(), R.string.message_error_match,
							Toast.LENGTH_SHORT).show();
					getActivity().finish();
					return;
				}
				
				BaseActivity parent = (BaseActivity) getActivity();
				
				// The -1 check only matters if user_id is itself -1, since a missing key already
				// returned above.
				if (votedUserId != -1) {
					parent.setVotedUser(votedUserId);
				}
				
				parent.setVotedPhotoLeftGender(votedGenderPhotoLeft);
				parent.setVotedPhotoRightGender(votedGenderPhotoRight);
				updateUI();
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<JSONObject> loader) {
	}

	private void updateUI() {
		// Both photos are addressed by the voted user id with suffix 1 or 2; for example, user 42
		// gives paths ending in 42_1 and 42_2.
		urlPhotoLeft = String.format("http://service.example/projects/app/photos/%s_%s", votedUserId,
				1);
		urlPhotoRight = String.format("http://service.example/projects/app/photos/%s_%s",
				votedUserId, 2);

		if (!urlPhotoLeft.equals(null) && !urlPhotoRight.equals(null)) {
			imageWorker.loadImage(urlPhotoLeft, iVMatchPhotoLeft);
			imageWorker.loadImage(urlPhotoRight, iVMatchPhotoRight);

			progressDialog.dismiss();
		} else {
			progressDialog.dismiss();
			Toast.makeText(getActivity(), R.string.message_error_download,
					Toast.LENGTH_SHORT).show();
		}

	}

	@Override
	public void onResume() {
		((BaseActivity) getActivity()).setBarTittle(getString(R.string.bar_t_match));
		super.onResume();
	}
}
