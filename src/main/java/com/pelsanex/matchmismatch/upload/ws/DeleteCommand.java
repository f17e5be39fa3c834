/*
 * Builds the delete-photo URL from the user_id parameter and parses the service reply into a
 * JSONObject kept in the inherited resultMap under TAG. setUrl fills the inherited url before the
 * request, and doParse reads the client's response afterwards.
 */
package com.pelsanex.matchmismatch.upload.ws;

import android.content.Context;
import android.util.Log;

import com.pelsanex.webservices.RestClient;
import com.pelsanex.webservices.WSCommand;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteCommand extends WSCommand
{
    private Context ctx;

    public DeleteCommand (Context context)
    {
        super(context);
        ctx = context;
    }

    @Override
    public void setUrl(JSONObject jParams) throws JSONException
    {
        String URL = "http://photo-service.example/projects/match/index.php?r=index/deletephoto&user[user_id]=%s";

        if(jParams.has("user_id"))
            URL = String.format(URL, jParams.getString("user_id"));

        // Only spaces are escaped, so an id "a b" becomes "a%20b".
        url = URL.replace(" ", "%20");
    }

    @Override
    protected void doParse(RestClient client) {
        String response = client.getResponse();
        JSONObject responseJson = null;

        try {

            responseJson = new JSONObject(response);
            resultMap.put(TAG, responseJson);

        } catch (JSONException e) {
            // A reply that is not JSON stores nothing under TAG.
            e.printStackTrace();
            Log.d(TAG, "Exception on creating json response");
        }
    }
}
