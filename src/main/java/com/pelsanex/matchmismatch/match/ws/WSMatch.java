/*
 * Fetching a couple and voting each build a fresh command on the stored context and return the
 * JSONObject its executeForResult gives for the params; no command instance is reused.
 */
package com.pelsanex.matchmismatch.match.ws;

import android.content.Context;

import org.json.JSONObject;

/**
 * Web services of the match screens.
 */
public class WSMatch {

	private Context context;

	public WSMatch(Context context) {
		this.context = context;
	}

	public JSONObject getRandomCouple(JSONObject params) {
		return new MatchCoupleCommand(context).executeForResult(params);
	}

	public JSONObject voteCouple(JSONObject params) {
		return new MatchVoteCommand(context).executeForResult(params);
	}
}
