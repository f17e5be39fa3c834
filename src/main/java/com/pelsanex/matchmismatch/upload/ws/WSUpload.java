/*
 * Uploading and deleting photos each build a fresh command on the stored context and return the
 * JSONObject its executeForResult gives for the params; no command instance is reused.
 */
package com.pelsanex.matchmismatch.upload.ws;

import android.content.Context;

import org.json.JSONObject;

/**
 * Web services of the upload screens.
 */
public class WSUpload {

	private Context context;

	public WSUpload(Context context) {
		this.context = context;
	}

	public JSONObject uploadPhotos(JSONObject params) {
		return new UploadCommand(context).executeForResult(params);
	}

	public JSONObject deletePhotos(JSONObject params) {
		return new DeleteCommand(context).executeForResult(params);
	}
}
