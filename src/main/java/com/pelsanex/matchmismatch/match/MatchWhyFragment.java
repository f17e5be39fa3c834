/*
 * Lets the user split a percentage between two photos by turning a wheel, then uploads the vote
 * and opens the summary. The rotate listener turns wheel movement into a percent. Tapping OK uses
 * the sign of the wheel's total rotation to give one photo +percent and the other -percent, stores
 * that split on BaseActivity, shows a progress dialog and restarts loader 0. When MatchVoteLoader
 * replies, the averages are saved on BaseActivity for MatchSummaryFragment and a handler message
 * closes the dialog and navigates there. Failures toast an error and leave.
 */
package com.pelsanex.matchmismatch.match;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.KogiActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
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
import com.pelsanex.matchmismatch.match.ws.MatchVoteLoader;
import com.pelsanex.matchmismatch.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class MatchWhyFragment extends Fragment implements LoaderManager.LoaderCallbacks<JSONObject> {

    private ImageView iVMatchWhyPhotoLeft;
    private ImageView iVMatchWhyPhotoRight;
    private Wheel iVMatchWhyWheel;
    private Button bMatchWhyOk;
    private Button bMatchWhyInfo;
    private TextView tvMatchWhyPercentage;

    private ImageWorker imageWorker;

    /**
     * Latest wheel reading in whole percent, degreeCount taken as a share of 180 degrees; written
     * by the rotate listener and read when the vote is sent.
     */
    private long percent;
    /**
     * Accumulated wheel rotation, folded toward the 0 to 180 range so half a turn spans the whole
     * scale.
     */
    private double degreeCount;

    /**
     * Recreated in each initVars; onLoadFinished sends it message 0 to close the progress dialog
     * and open MatchSummaryFragment.
     */
    private static Handler handler;

    /**
     * Blocks repeat taps on OK while a vote is in flight; only the success message clears it.
     */
    private boolean isSendingVote;

    private ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.match_why_fragment, container, false);
        initVars();
        initViews(v);
        initListeners();
        return v;
    }

    private void initVars() {
        percent = 0;
        degreeCount = 0;

        imageWorker = ((BaseActivity) getActivity()).getImageWorker();

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    isSendingVote = false;
                    progressDialog.dismiss();
                    ((KogiActivity) getActivity()).navigateClearingStackTo(new MatchSummaryFragment(),
                            R.id.rLBaseContentLayout);
                }
            }
        };
        isSendingVote = false;
    }

    private void initViews(View v) {
        // Created before any vote can start, because the handler and the loader callback both
        // dismiss it. It is not cancelable, so the user cannot dismiss it with back.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.message_info_uploading));
        progressDialog.setCancelable(false);

        iVMatchWhyWheel = (Wheel) v.findViewById(R.id.iVMatchWhyWheel);
        iVMatchWhyPhotoLeft = (ImageView) v.findViewById(R.id.iVMatchWhyPhotoLeft);
        iVMatchWhyPhotoRight = (ImageView) v.findViewById(R.id.iVMatchWhyPhotoRight);

        Util.forceLayoutToBackground(getActivity(), iVMatchWhyPhotoLeft);
        Util.forceLayoutToBackground(getActivity(), iVMatchWhyPhotoRight);
        bMatchWhyOk = (Button) v.findViewById(R.id.bMatchWhyOk);
        bMatchWhyInfo = (Button) v.findViewById(R.id.bMatchWhyInfo);
        tvMatchWhyPercentage = (TextView) v.findViewById(R.id.tVMatchWhyPercentage);

        String urlPhotoLeft = ((BaseActivity) getActivity()).getUrlPhotoLeft();
        String urlPhotoRight = ((BaseActivity) getActivity()).getUrlPhotoRight();

        // Each photo loads only when its URL is set; a null URL leaves that view untouched.
        if (urlPhotoLeft != null) {
            Log.e("TAG", "urlleft: " + urlPhotoLeft);
            imageWorker.loadImage(urlPhotoLeft, iVMatchWhyPhotoLeft);
        }
        if (urlPhotoRight != null) {
            Log.e("TAG", "urlright: " + urlPhotoRight);
            imageWorker.loadImage(urlPhotoRight, iVMatchWhyPhotoRight);
        }

        String photoLeftGender = ((BaseActivity) getActivity()).getVotedPhotoLeftGender();
        String photoRightGender = ((BaseActivity) getActivity()).getVotedPhotoRightGender();
        Bitmap decodedRes;
        // Picks the wheel image from the two genders: left "M" with right "F" gives mf, left "M"
        // otherwise gives mm. Any other left value gives ff with right "F" and fm otherwise.
        if (photoLeftGender.equals("M")) {
            if (photoRightGender.equals("F")) {
                decodedRes = BitmapFactory.decodeResource(getResources(), R.drawable.match_why_circle_mf);
            } else {
                decodedRes = BitmapFactory.decodeResource(getResources(), R.drawable.match_why_circle_mm);
            }
        } else {
            if (photoRightGender.equals("F")) {
                decodedRes = BitmapFactory.decodeResource(getResources(), R.drawable.match_why_circle_ff);
            } else {
                decodedRes = BitmapFactory.decodeResource(getResources(), R.drawable.match_why_circle_fm);
            }
        }
        iVMatchWhyWheel.setImageOriginal(decodedRes);
        iVMatchWhyWheel.invalidate();
    }

    private void initListeners(){
        iVMatchWhyWheel.setOnRotateChangedListener(new Wheel.OnRotateChangedListener() {
            @Override
            public void onRotateChanged(double rotationDegree, int action) {
                // Each event adds its delta and shifts the total by 180 once if it leaves 0 to
                // 180. At 170 a delta of 30 gives 200, folded to 20, so percent is
                // round(20*100/180) = 11. At 10 a delta of -40 gives -30, folded to 150, so 83.
                degreeCount += rotationDegree;
                if (degreeCount < 0) {
                    degreeCount = 180 + degreeCount;
                } else if (degreeCount > 180) {
                    degreeCount = degreeCount - 180;
                }
                percent = (int) Math.round((degreeCount * 100) / 180);
                tvMatchWhyPercentage.setText(percent + "%");
            }
        });

        bMatchWhyOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!isSendingVote) {
                    isSendingVote = true;
                    // The wheel's total rotation picks the photo with the positive share. From 1
                    // to 180, or -180 and below, the right photo gets +percent and the left
                    // -percent; anything else, including 0, gives the left +percent. Rotation 45
                    // with percent 25 gives right 25, left -25.
                    int roundedRotation = (int) Math.round(iVMatchWhyWheel
                            .getTotalRotation());
                    int percentPhotoLeft;
                    int percentPhotoRight;
                    if (0 < roundedRotation
                            && roundedRotation <= 180
                            || (-180 >= roundedRotation && roundedRotation < 0)) {
                        percentPhotoRight = (int) percent;
                        percentPhotoLeft = (int) -percent;
                    } else {
                        percentPhotoLeft = (int) percent;
                        percentPhotoRight = (int) -percent;
                    }

                    BaseActivity activity = (BaseActivity) getActivity();

                    // The user id falls back to -1 when none is stored; the other values come from
                    // state already held on BaseActivity.
                    long idUser = activity.getLongParameter(Constants.USER_ID, -1);
                    long idUserVoted = activity.getVotedUser();
                    int matchTotal = activity.getMatchPercent();
                    int matchOpinion = activity.getMatchOpinion();

                    // The split is saved on the activity before the request is sent, so it stays
                    // set even if the upload fails.
                    activity.setPercentPhotoLeft(percentPhotoLeft);
                    activity.setPercentPhotoRight(percentPhotoRight);

                    // Keys must match those read back in onCreateLoader.
                    Bundle args = new Bundle();
                    args.putLong("user_id", idUser);
                    args.putLong("user_id_voted", idUserVoted);
                    args.putInt("percent_left", percentPhotoLeft);
                    args.putInt("percent_right", percentPhotoRight);
                    args.putInt("percent_couple", matchTotal);
                    args.putInt("opinion", matchOpinion);

                    progressDialog.show();
                    // restartLoader builds a fresh MatchVoteLoader with these arguments for each
                    // vote instead of reusing an earlier loader and its result.
                    getLoaderManager().restartLoader(0, args, MatchWhyFragment.this);
                }
            }
        });

        bMatchWhyInfo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getActivity().getString(R.string.match_why_info_message))
                        .setTitle(getActivity().getString(R.string.match_why_info_tittle))
                        .setNegativeButton(getActivity().getString(R.string.match_why_info_ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                // Create the AlertDialog object and show it
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops loader 0 so its result is no longer delivered to this fragment once it is
        // detached.
        getLoaderManager().destroyLoader(0);
    }

    // LoaderCallbacks
    @Override
    public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
        return new MatchVoteLoader(getActivity(), args.getLong("user_id"), args.getLong("user_id_voted"), args
                .getInt("percent_left"), args.getInt("percent_right"), args.getInt("percent_couple"),
                args.getInt("opinion"));
    }

    @Override
    public void onLoadFinished(Loader<JSONObject> loader, JSONObject result) {
        // Defaults cover a malformed reply: a missing responseCode stays 0 and counts as failure.
        // totalVotes stays 1, so the divisions still run if user_votes cannot be parsed.
        int responseCode = 0;
        int totalPhotoLeft = 0;
        int totalPhotoRight = 0;
        int totalMatch = 0;
        int totalVotes = 1;

        // A null result and a zero response code both toast the same error, but the null case goes
        // back a screen while the other finishes the activity.
        if (result == null) {
            progressDialog.dismiss();
            Toast.makeText(getActivity(), R.string.message_error_match_vote, Toast.LENGTH_SHORT).show();
            getActivity().onBackPressed();
        } else {
            try {
                responseCode = result.getInt("responseCode");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (responseCode == 0) {
                progressDialog.dismiss();
                Toast.makeText(getActivity(), R.string.message_error_match_vote, Toast.LENGTH_SHORT).show();
                getActivity().finish();
            } else {
                try {
                    // Reads the voted user's running totals; each average stored below is total /
                    // votes in integer division, so a match total of 350 over 4 votes stores 87.
                    JSONObject data = result.getJSONObject("data").getJSONObject("user_voted");
                    totalPhotoLeft = data.getInt("user_photo1_total");
                    totalPhotoRight = data.getInt("user_photo2_total");
                    totalMatch = data.getInt("user_match_total");
                    totalVotes = data.getInt("user_votes");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Recuperamos y guardamos dichos datos en lugar
                // temporal disponible
                ((BaseActivity) getActivity()).setTotalVotedMatchPercent(totalMatch / totalVotes);
                ((BaseActivity) getActivity()).setTotalVotedPhotoLeft(totalPhotoLeft / totalVotes);
                ((BaseActivity) getActivity()).setTotalVotedPhotoRight(totalPhotoRight / totalVotes);

                // Navigation goes through the handler instead of happening here, because fragment
                // transactions cannot be committed from inside onLoadFinished.
                handler.sendEmptyMessage(0);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<JSONObject> loader) {

    }

}
