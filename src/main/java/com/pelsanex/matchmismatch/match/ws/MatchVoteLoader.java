package com.pelsanex.matchmismatch.match.ws;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import org.json.JSONException;
import org.json.JSONObject;

/*** 
 *
 *	Loader to vote match
 *
 */
public class MatchVoteLoader extends AsyncTaskLoader<JSONObject>{

	private long userId, userIdVoted;
	/**
	 * A matchOpinion of -1 means no opinion was given.
	 */
	private int percentPhotoLeft, percentPhotoRight, percentCouple, matchOpinion;
	private Context context;
	/** Set once the vote is sent, so a later start does not send it again. */
	private boolean voteSent;
	
	public MatchVoteLoader(Context context, long userId, long userIdVoted, int percentPhotoLeft,
			int percentPhotoRight, int percentCouple, int matchOpinion){
		super(context);
		this.context = context;
		this.userId = userId;
		this.userIdVoted = userIdVoted;
		this.percentPhotoLeft = percentPhotoLeft;
		this.percentPhotoRight = percentPhotoRight;
		this.percentCouple = percentCouple;
		this.matchOpinion = matchOpinion;
	}

	public JSONObject loadInBackground() {
		JSONObject data = new JSONObject();
		try {
			// These five keys are always put, so MatchVoteCommand can fill every placeholder of
			// its vote URL.
			data.put("user_id", this.userId);
			data.put("user_id_voted", this.userIdVoted);
			data.put("percent_left", this.percentPhotoLeft);
			data.put("percent_right", this.percentPhotoRight);
			data.put("percent_couple", this.percentCouple);
			// Leaving out this key makes MatchVoteCommand skip the vote_couple_hot parameter.
			if (this.matchOpinion != -1){
				data.put("opinion", this.matchOpinion);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return new WSMatch(context).voteCouple(data);
	}
	
	@Override
    protected void onStartLoading() {
        // The load is forced because AsyncTaskLoader does not start by itself. Only the first start
        // sends the vote, so a stopped and restarted screen does not vote twice.
        super.onStartLoading();
        if (!voteSent) {
            voteSent = true;
            forceLoad();
        }
    }

}
