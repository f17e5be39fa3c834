/*
 * Builds the save-photo URL from user_id and two gender values, attaches the encoded image pairs
 * as request parameters and sends them by POST. The JSON reply is parsed into the inherited
 * resultMap under TAG. It expects the parameter object that UploadLoader builds.
 */
package com.pelsanex.matchmismatch.upload.ws;

import android.content.Context;
import android.util.Log;

import com.pelsanex.webservices.RestClient;
import com.pelsanex.webservices.WSCommand;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadCommand extends WSCommand
{
    private Context ctx;

    public UploadCommand (Context context)
    {
        super(context);
        ctx = context;
    }

    @Override
    public void setUrl(JSONObject jParams) throws JSONException
    {
        String URL = "http://photo-service.example/projects/match/index.php?r=index/savephoto&user[user_id]=%s&user[user_gender1]=%s&user[user_gender2]=%s";

        // The URL is formatted only when all three keys are present.
        if(jParams.has("user_id") && jParams.has("gender1") && jParams.has("gender2"))
            URL = String.format(URL, jParams.get("user_id"),jParams.get("gender1"),jParams.get("gender2"));

        url = URL.replace(" ", "%20");

        // The arraylist key must hold the list of name-value pairs, because a missing key makes
        // get throw JSONException.
        setParamList((ArrayList)jParams.get("arraylist"));
    }

    @Override
    protected void doParse(RestClient client) {
        String response = client.getResponse();
        JSONObject responseJson = null;

        try {

            responseJson = new JSONObject(response);
            resultMap.put(TAG, responseJson);

        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(TAG, "Exception on creating json response");
        }
    }

    @Override
    protected String getMethod() {
        return "POST";
    }
}
