/*
 * Asks the user for an opinion of the couple chosen on the match screen and, for a 100% match
 * only, sends the vote. The Continue button stores the chosen opinion in the BaseActivity. If the
 * activity's match percent is exactly 100, it restarts a vote loader with the user ids, fixed
 * photo percentages, the couple percent and the opinion. Otherwise it goes to the why screen. A
 * successful reply yields averaged totals that are stored in the activity before a handler message
 * moves to the summary screen.
 */
package com.pelsanex.matchmismatch.match;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.KogiActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.pelsanex.matchmismatch.Constants;
import com.pelsanex.matchmismatch.R;
import com.pelsanex.matchmismatch.base.BaseActivity;
import com.pelsanex.matchmismatch.match.ws.MatchVoteLoader;

import org.json.JSONException;
import org.json.JSONObject;

public class MatchOpinionFragment extends Fragment implements
		LoaderManager.LoaderCallbacks<JSONObject> {

	// UI
	private RadioGroup rGMatchOpinionOpinion;
	private Button bMatchOpinionContinue, bMatchOpinionInfo;
	private ProgressDialog progressDialog;

	// Processing
	private Handler handler;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater
				.inflate(R.layout.match_opinion_fragment, container, false);

		initVars();

		initViews(v);

		initListeners();

		return v;
	}

	private void initVars() {

		// Navigation runs from a posted message rather than inside onLoadFinished, which takes the
		// fragment change out of the loader callback.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Only message 0, sent after a successful vote, is handled.
				if (msg.what == 0) {

					progressDialog.dismiss();

					((KogiActivity) getActivity()).navigateClearingStackTo(
							new MatchSummaryFragment(), R.id.rLBaseContentLayout);
				}
			}
		};
	}

	private void initViews(View v) {
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getString(R.string.message_info_uploading));
		progressDialog.setCancelable(false);
		rGMatchOpinionOpinion = (RadioGroup) v
				.findViewById(R.id.rGMatchOpinionOpinion);
		bMatchOpinionContinue = (Button) v
				.findViewById(R.id.bMatchOpinionContinue);
		bMatchOpinionInfo = (Button) v.findViewById(R.id.bMatchOpinionInfo);
	}

	private void initListeners() {
		bMatchOpinionContinue.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Stays -1 when no radio button is checked, and that value is stored as the
				// opinion.
				int matchOpinion = -1;

				switch (rGMatchOpinionOpinion.getCheckedRadioButtonId()) {
				case R.id.rBMatchOpinionHot:
					matchOpinion = BaseActivity.MATCH_OPINION_HOT;
					break;
				case R.id.rBMatchOpinionAverage:
					matchOpinion = BaseActivity.MATCH_OPINION_AVERAGE;
					break;
				case R.id.rBMatchOpinionNotHot:
					matchOpinion = BaseActivity.MATCH_OPINION_NOT_HOT;
					break;
				}

				((BaseActivity) getActivity()).setMatchOpinion(matchOpinion);

				BaseActivity parent = (BaseActivity) getActivity();
				// Only an exact 100% sends a vote here; this screen is reached at 75% or more, so
				// 75 to 99 go straight to the why screen.
				if (parent.getMatchPercent() == 100) {
					long userId = parent.getLongParameter(Constants.USER_ID, -1);
					long userIdVoted = parent.getVotedUser();
					// Both photo percentages are sent as a fixed 50 from this screen.
					int percentPhotoLeft = 50;
					int percentPhotoRight = 50;
					int percentCouple = parent.getMatchPercent();
					int opinion = matchOpinion;

					Bundle params = new Bundle();
					params.putLong("user_id", userId);
					params.putLong("user_id_voted", userIdVoted);
					params.putInt("percent_left", percentPhotoLeft);
					params.putInt("percent_right",
							percentPhotoRight);
					params.putInt("percent_couple", percentCouple);
					params.putInt("opinion", opinion);

					progressDialog.show();
					// restartLoader builds a new loader with these arguments on every press,
					// instead of returning an earlier result for id 0.
					getLoaderManager().restartLoader(0, params,
							MatchOpinionFragment.this);

				} else {
					((KogiActivity) getActivity()).navigateClearingStackTo(
							new MatchWhyFragment(), R.id.rLBaseContentLayout);
				}
			}
		});

		bMatchOpinionInfo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				builder.setMessage(
						getActivity().getString(
								R.string.match_opinion_info_message))
						.setTitle(
								getActivity().getString(
										R.string.match_opinion_info_tittle))
						.setNegativeButton(
								getActivity().getString(
										R.string.match_opinion_info_ok),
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
	public void onDetach() {
		super.onDetach();
		// Drops the vote loader so a finished or pending request is not delivered after the
		// fragment is detached.
		getLoaderManager().destroyLoader(0);
	}

	@Override
	public Loader<JSONObject> onCreateLoader(int id, Bundle params) {
		return new MatchVoteLoader(getActivity(),
				params.getLong("user_id"),
				params.getLong("user_id_voted"),
				params.getInt("percent_left"),
				params.getInt("percent_right"),
				params.getInt("percent_couple"),
				params.getInt("opinion"));
	}

	@Override
	public void onLoadFinished(Loader<JSONObject> loader,
			JSONObject responseData) {
		// A missing responseCode stays 0 and is treated as a failed vote.
		int responseCode = 0;

		if (responseData == null) {
			progressDialog.dismiss();
			Toast.makeText(getActivity(), R.string.message_error_match_vote,
					Toast.LENGTH_SHORT).show();
		} else {
			try {
				responseCode = responseData.getInt("responseCode");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (responseCode == 0) {
				progressDialog.dismiss();
				Toast.makeText(getActivity(),
						R.string.message_error_match_vote, Toast.LENGTH_SHORT)
						.show();
				getActivity().finish();
			} else {
				int totalScoreMatch = 0;
				int totalScoreLeft = 0;
				int totalScoreRight = 0;
				// Starts at 1 so that the divisions below stay defined when the vote fields cannot
				// be read.
				int totalVotes = 1;

				try {
					JSONObject userVoted = responseData.getJSONObject(
							"data").getJSONObject(
							"user_voted");

					totalScoreLeft = userVoted.getInt(
							"user_photo1_total");
					totalScoreRight = userVoted.getInt(
							"user_photo2_total");
					totalScoreMatch = userVoted.getInt(
							"user_match_total");
					totalVotes = userVoted.getInt(
							"user_votes");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				((BaseActivity) getActivity())
						.setTotalVotedMatchPercent(totalScoreMatch / totalVotes);
				((BaseActivity) getActivity())
						.setTotalVotedPhotoLeft(totalScoreLeft / totalVotes);
				((BaseActivity) getActivity())
						.setTotalVotedPhotoRight(totalScoreRight / totalVotes);

				// The averages stored above use integer division; for example, 250 over 3 votes
				// gives 83.
				handler.sendEmptyMessage(0);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<JSONObject> arg0) {
	}
}
