/*
 * Uploads a pair of photos with their gender labels in the background and returns the service's
 * JSON reply. loadInBackground packs four things into one JSONObject that WSUpload.uploadPhotos
 * receives: the user id from the activity's stored parameters, both genders, and both images as
 * Base64 JPEG text.
 */
package com.pelsanex.matchmismatch.upload.ws;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.KogiActivity;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Base64;

import com.pelsanex.matchmismatch.Constants;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadLoader extends AsyncTaskLoader<JSONObject>
{
    private Context context;
    private Bitmap  imageLeft;
    private Bitmap  imageRight;
    private String  genderLeft;
    private String  genderRight;

    public UploadLoader
            (Context context, long userId, Bitmap imageLeft, Bitmap imageRight, String genderLeft, String genderRight)
    {
        super(context);

        this.context        = context;
        this.imageLeft      = imageLeft;
        this.imageRight     = imageRight;
        this.genderLeft     = genderLeft;
        this.genderRight    = genderRight;
    }

    @Override
    public JSONObject loadInBackground()
    {
        JSONObject data = new JSONObject();
        try
        {
            // The context must be a KogiActivity, and when no id is stored the value sent is -1.
            data.put("user_id", ((KogiActivity)context).getLongParameter(Constants.USER_ID, -1L));
            data.put("gender1", this.genderLeft);
            data.put("gender2", this.genderRight);

            ArrayList<NameValuePair> arrayList = new ArrayList<>();
            arrayList.add(new BasicNameValuePair("img[1]", encodeImage(imageLeft)));
            arrayList.add(new BasicNameValuePair("img[2]", encodeImage(imageRight)));
            // The list goes under the arraylist key, which UploadCommand reads and casts to
            // ArrayList.
            data.put("arraylist", arrayList);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        return new WSUpload(context).uploadPhotos(data);
    }

    @Override
    protected void onStartLoading()
    {
        super.onStartLoading();
        forceLoad();
    }

    private String encodeImage(Bitmap image)
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        image.compress(Bitmap.CompressFormat.JPEG, 50, bos);
        // Quality 50 trades detail for a smaller request. DEFAULT Base64 wraps its output into
        // lines, so the newlines are removed to keep each value a single string.
        String encodedImage = Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT).replace("\n", "");

        return encodedImage;
    }
}
