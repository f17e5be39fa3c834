/*
 * Holds one JSONArray of feed data for the whole application, stored and read only through its
 * setter and getter; onCreate and initParameters add nothing beyond the superclass.
 */
package com.pelsanex.matchmismatch;

import android.support.v4.app.KogiApplication;

import org.json.JSONArray;

public class MatchOrMismatchApp extends KogiApplication {

	private JSONArray feedsData;

	public enum TASK {
		LOAD_USER_DATA
	}

	public enum COMMANDS {

	}

	public enum PARAMETERS {
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void initParameters() {

	}

	public JSONArray getFeedsData() {

		return feedsData;
	}

	public void setFeedsData(JSONArray feedsData) {
		this.feedsData = feedsData;
	}
}
