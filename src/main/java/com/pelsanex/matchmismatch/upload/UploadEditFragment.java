/*
 * Lets a user whose photos are in place view them and choose to change them, delete them or leave.
 * The photos load through the activity's image worker after its download listener is set, and each
 * one is drawn rounded with its title hidden. Change opens UploadFragment. Delete passes the user
 * id in a bundle to UploadEditLoader; a successful reply goes to the handler, which clears
 * PHOTO_UPLOADED and closes the activity. No closes the activity at once.
 */
package com.pelsanex.matchmismatch.upload;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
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
import com.pelsanex.matchmismatch.upload.ws.UploadEditLoader;
import com.pelsanex.matchmismatch.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadEditFragment extends Fragment implements LoaderManager.LoaderCallbacks<JSONObject> {
	private ImageWorker imageWorker;

	ProgressDialog progressDialog;

	ImageView iVUploadEditPhotoLeft;
	ImageView iVUploadEditPhotoRight;
	ImageView iVUploadEditIconLeft;
	ImageView iVUploadEditIconRight;
	TextView tVUploadEditPhotoLeftTitle;
	TextView tVUploadEditPhotoRightTitle;
	Button bUploadEditChange;
	Button bUploadEditDelete;
	Button bUploadEditNo;

	/**
	 * Read once in initVars; -1 when none is stored, and then used for both photo URLs and the
	 * delete request.
	 */
	private long userId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflating View.
		View v = inflater.inflate(R.layout.upload_edit_fragment, container, false);
		// Initializing variables.
		initVars();
		// Initializing views.
		initViews(v);
		// Initializing listeners.
		initListeners();
		// Loading images.
		loadImages();

		return v;
	}

	private void initVars() {
		userId = ((KogiActivity) getActivity()).getLongParameter(Constants.USER_ID, -1);
		imageWorker = ((BaseActivity) getActivity()).getImageWorker();
	}

	private void initViews(View v) {
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getString(R.string.message_info_uploading));
		progressDialog.setCancelable(false);

		iVUploadEditPhotoLeft = (ImageView) v.findViewById(R.id.iVUploadEditPhotoLeft);
		iVUploadEditPhotoRight = (ImageView) v.findViewById(R.id.iVUploadEditPhotoRight);
		iVUploadEditIconLeft = (ImageView) v.findViewById(R.id.iVUploadEditIconLeft);
		iVUploadEditIconRight = (ImageView) v.findViewById(R.id.iVUploadEditIconRight);
		tVUploadEditPhotoLeftTitle = (TextView) v.findViewById(R.id.tVUploadEditPhotoLeftTitle);
		tVUploadEditPhotoRightTitle = (TextView) v.findViewById(R.id.tVUploadEditPhotoRightTitle);
		bUploadEditChange = (Button) v.findViewById(R.id.bUploadEditChange);
		bUploadEditDelete = (Button) v.findViewById(R.id.bUploadEditDelete);
		bUploadEditNo = (Button) v.findViewById(R.id.bUploadEditNo);

		String genderLeft = ((KogiActivity) getActivity()).getStringParameter(Constants.GENDER_LEFT, "F");
		String genderRight = ((KogiActivity) getActivity()).getStringParameter(Constants.GENDER_RIGHT, "M");
		// Same icon rule as the approval screen: only "F", in any case, is female, and the
		// defaults are female on the left and male on the right.
		iVUploadEditIconLeft.setImageResource(genderLeft.equalsIgnoreCase("F") ? R.drawable.upload_icon_female : R.drawable.upload_icon_male);
		iVUploadEditIconRight.setImageResource(genderRight.equalsIgnoreCase("F") ? R.drawable.upload_icon_female : R.drawable.upload_icon_male);

		Util.forceLayoutToBackground(getActivity(), iVUploadEditPhotoLeft);
		Util.forceLayoutToBackground(getActivity(), iVUploadEditPhotoRight);
	}

	private void initListeners() {
		// Any view other than the left photo is treated as the right one when hiding the title.
		imageWorker.setOnImageDownloadedListener(new ImageWorker.OnImageDownloadedListener() {
			@Override
			public void onImageDownloaded(ImageView imageView, Bitmap bitmap) {
				imageView.setImageBitmap(Util.getRoundedCornerBitmap(bitmap));
				if (imageView.getId() == R.id.iVUploadEditPhotoLeft) {
					Log.e("TAG", "left downloaded, repainting");
					tVUploadEditPhotoLeftTitle.setVisibility(View.GONE);
				} else {
					tVUploadEditPhotoRightTitle.setVisibility(View.GONE);
				}
			}
		});
		// Uses navigateTo, not the stack-clearing call the other upload flows use.
		bUploadEditChange.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((KogiActivity) getActivity()).navigateTo(new UploadFragment(), R.id.rLBaseContentLayout);
			}
		});
		bUploadEditDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putLong("user_id", userId);

				// The dialog cannot be cancelled, so it stays until onLoadFinished or the handler
				// dismisses it.
				progressDialog.show();
				// restartLoader drops any earlier delete result, so each tap sends a new request
				// rather than replaying the last reply.
				getLoaderManager().restartLoader(0, bundle, UploadEditFragment.this);
			}
		});
		bUploadEditNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No closes the whole activity, not just this fragment.
				getActivity().finish();
			}
		});
	}

	private void loadImages() {
		// Called after initListeners, so the download listener is in place before either request
		// starts; slot 1 fills the left view and slot 2 the right.
		imageWorker.loadImage(String.format("http://service.example/projects/app/photos/%s_%s", userId, 1), iVUploadEditPhotoLeft);
		imageWorker.loadImage(String.format("http://service.example/projects/app/photos/%s_%s", userId, 2), iVUploadEditPhotoRight);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Dropping loader 0 keeps a later attach from receiving the old delete reply.
		getLoaderManager().destroyLoader(0);
	}

	@Override
	public Loader<JSONObject> onCreateLoader(int i, Bundle bundle) {
		// The delete button is the only place here that starts this loader, and it always puts
		// "user_id" into the bundle.
		return new UploadEditLoader(getActivity(), bundle.getLong("user_id"));
	}

	@Override
	public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
		// A null reply or a responseCode of 0, including a missing one, leaves the user on this
		// screen with an error toast and PHOTO_UPLOADED untouched.
		if (data == null) {
			progressDialog.dismiss();
			Toast.makeText(getActivity(), R.string.message_error_upload_delete, Toast.LENGTH_SHORT).show();
		} else {
			int responseCode = 0;
			try {
				responseCode = data.getInt("responseCode");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (responseCode == 0) {
				progressDialog.dismiss();
				Toast.makeText(getActivity(), R.string.message_error_upload_delete, Toast.LENGTH_SHORT).show();
			} else {
				// Success goes through the handler, so the dismissal, flag change and finish
				// happen after this loader callback returns.
				handler.sendEmptyMessage(0);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<JSONObject> loader) {
	}

	@Override
	public void onResume() {
		((BaseActivity) getActivity()).setBarTittle(getString(R.string.bar_t_upload));
		super.onResume();
	}

	/**
	 * Handles only the successful delete: it marks the photos as not uploaded and finishes the
	 * activity with a confirmation toast.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			progressDialog.dismiss();
			((KogiActivity) getActivity()).setParameter(Constants.PHOTO_UPLOADED, false);
			Toast.makeText(getActivity(), R.string.message_info_photos_deleted, Toast.LENGTH_SHORT).show();
			getActivity().finish();
		}
	};
}
