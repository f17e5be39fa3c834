/*
 * Helper activity. On first creation it inserts an empty image entry in the MediaStore, titled
 * from the gender extra, and asks the camera to write into it. The camera's result becomes this
 * activity's result, with the entry's Uri as data on success.
 */
package com.pelsanex.matchmismatch.upload;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

/**
 * Takes the photo of one slot with the device's camera and returns the picture's Uri. The extra
 * "gender" of the slot ("F" or "M") names the picture.
 */
public class UploadCameraActivity extends Activity {

	private static final int CODE_CAPTURE = 0;

	private Uri pictureUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After a recreation the camera request has already been sent, so only the Uri is
		// restored; launching again would start a second capture.
		if (savedInstanceState != null) {
			pictureUri = savedInstanceState.getParcelable("pictureUri");
			return;
		}
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, "photo_" + getIntent().getStringExtra("gender"));
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		pictureUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, pictureUri);
		startActivityForResult(intent, CODE_CAPTURE);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The Uri has to survive a recreation while the camera is in front, or onActivityResult
		// would have no Uri to return.
		outState.putParcelable("pictureUri", pictureUri);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other result code, a cancel included, yields RESULT_CANCELED with no data.
		if (resultCode == RESULT_OK)
			setResult(RESULT_OK, new Intent().setData(pictureUri));
		else
			setResult(RESULT_CANCELED);
		finish();
	}
}
