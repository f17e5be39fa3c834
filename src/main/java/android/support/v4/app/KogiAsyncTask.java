/*
 * Abstract AsyncTask base that holds the command to run and the owning KogiActivity; subclasses
 * take JSONObject parameters in the background and return a JSONObject result.
 */
package android.support.v4.app;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONObject;

/**
 * Background task of a KogiActivity: runs a command with JSON parameters and hands the JSON
 * result back on the main thread.
 */
public abstract class KogiAsyncTask extends AsyncTask<JSONObject, Void, JSONObject> {

	protected final Enum<?> command;
	protected final KogiActivity parentActivity;
	protected final Context context;

	public KogiAsyncTask(Enum<?> command, KogiActivity parent) {
		this.command = command;
		this.parentActivity = parent;
		// The activity also serves as the context.
		this.context = parent;
	}
}
