/*
 * Asks the server whether the user's two uploaded photos were approved, showing them with gender
 * icons under a non-cancelable progress dialog. onActivityCreated starts UploadApprovalLoader, and
 * onLoadFinished stores the answer in photoApproved and in the PHOTO_APPROVED parameter. Approval
 * moves straight on to UploadEditFragment through the handler. Rejection turns the button into an
 * upload button with a reject message, and a failed reply closes the activity. The Yes button
 * reads photoApproved to choose between matching and uploading again.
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
import com.pelsanex.matchmismatch.match.MatchFragment;
import com.pelsanex.matchmismatch.upload.ws.UploadApprovalLoader;
import com.pelsanex.matchmismatch.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadApprovalFragment extends Fragment implements LoaderManager.LoaderCallbacks<JSONObject> {
	private ProgressDialog progressDialog;
	private ImageWorker imageWorker;

	private ImageView iVUploadApprovalPhotoLeft;
	private ImageView iVUploadApprovalPhotoRight;
	private ImageView iVUploadApprovalIconLeft;
	private ImageView iVUploadApprovalIconRight;
	private TextView tVUploadApprovalTitleLeft;
	private TextView tVUploadApprovalTitleRight;
	private TextView tVUploadApprovalMessage;
	private Button bUploadApprovalYes;

	/**
	 * -1 until a reply is read or when the reply lacks the field, 0 for rejected, 1 for approved.
	 */
	private int photoApproved;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflating View.
		View v = inflater.inflate(R.layout.upload_approval_fragment, container, false);
		// Initializing variables.
		initVars();
		// Initializing views.
		initViews(v);
		// Initializing listeners.
		initListeners();

		return v;
	}

	private void initVars() {
		photoApproved = -1;
		imageWorker = ((BaseActivity) getActivity()).getImageWorker();
		// Cleared before the photo URLs below are requested; those URLs stay the same for a given
		// user across uploads.
		imageWorker.getImageCache().clearCaches();
	}

	private void initViews(View v) {
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getString(R.string.message_info_downloading));
		progressDialog.setCancelable(false);

		iVUploadApprovalPhotoLeft = (ImageView) v.findViewById(R.id.iVUploadApprovalPhotoLeft);
		iVUploadApprovalPhotoRight = (ImageView) v.findViewById(R.id.iVUploadApprovalPhotoRight);
		iVUploadApprovalIconLeft = (ImageView) v.findViewById(R.id.iVUploadApprovalIconLeft);
		iVUploadApprovalIconRight = (ImageView) v.findViewById(R.id.iVUploadApprovalIconRight);
		tVUploadApprovalTitleLeft = (TextView) v.findViewById(R.id.tVUploadApprovalTitleLeft);
		tVUploadApprovalTitleRight = (TextView) v.findViewById(R.id.tVUploadApprovalTitleRight);
		tVUploadApprovalMessage = (TextView) v.findViewById(R.id.tVUploadApprovalMessage);
		bUploadApprovalYes = (Button) v.findViewById(R.id.bUploadApprovalYes);

		long userId = ((KogiActivity) getActivity()).getLongParameter(Constants.USER_ID, -1);
		// Slot 1 fills the left view and slot 2 the right; with no stored id the URLs are built
		// with -1.
		imageWorker.loadImage(String.format("http://service.example/projects/app/photos/%s_%s", userId, 1), iVUploadApprovalPhotoLeft);
		imageWorker.loadImage(String.format("http://service.example/projects/app/photos/%s_%s", userId, 2), iVUploadApprovalPhotoRight);

		String genderLeft = ((KogiActivity) getActivity()).getStringParameter(Constants.GENDER_LEFT, "F");
		String genderRight = ((KogiActivity) getActivity()).getStringParameter(Constants.GENDER_RIGHT, "M");
		// Only "F", in any case, gives the female icon; by default the left side is female and the
		// right male.
		iVUploadApprovalIconLeft.setImageResource(genderLeft.equalsIgnoreCase("F") ? R.drawable.upload_icon_female : R.drawable.upload_icon_male);
		iVUploadApprovalIconRight.setImageResource(genderRight.equalsIgnoreCase("F") ? R.drawable.upload_icon_female : R.drawable.upload_icon_male);

		Util.forceLayoutToBackground(getActivity(), iVUploadApprovalPhotoLeft);
		Util.forceLayoutToBackground(getActivity(), iVUploadApprovalPhotoRight);
	}

	private void initListeners() {
		// photoApproved != 0 picks MatchFragment, so the unknown -1 also goes to matching; only a
		// rejection, 0, sends the user back to UploadFragment. Either way the back stack is
		// cleared.
		bUploadApprovalYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((KogiActivity) getActivity()).navigateClearingStackTo(photoApproved != 0 ? new MatchFragment() : new UploadFragment(), R.id.rLBaseContentLayout);
			}
		});

		// Each downloaded photo is drawn with rounded corners and its placeholder title is hidden;
		// any view other than the left photo is treated as the right one.
		imageWorker.setOnImageDownloadedListener(new ImageWorker.OnImageDownloadedListener() {
			@Override
			public void onImageDownloaded(ImageView imageView, Bitmap bitmap) {
				imageView.setImageBitmap(Util.getRoundedCornerBitmap(bitmap));
				if (imageView.getId() == R.id.iVUploadApprovalPhotoLeft) {
					tVUploadApprovalTitleLeft.setVisibility(View.GONE);
				} else {
					tVUploadApprovalTitleRight.setVisibility(View.GONE);
				}
			}
		});
	}

	@Override
	public void onResume() {
		((BaseActivity) getActivity()).setBarTittle(getString(R.string.bar_t_upload));
		super.onResume();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle bundle = new Bundle();
		// Shown before the load starts; every branch of onLoadFinished dismisses it.
		progressDialog.show();
		getLoaderManager().initLoader(0, bundle, this);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Loader 0 is dropped when the fragment leaves its activity, so a later attach runs a new
		// check instead of reusing this reply.
		getLoaderManager().destroyLoader(0);
	}

	@Override
	public Loader<JSONObject> onCreateLoader(int id, Bundle bundle) {
		return new UploadApprovalLoader(getActivity());
	}

	@Override
	public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
		// A null reply means the request failed; the activity closes with a download error.
		if (data == null) {
			progressDialog.dismiss();
			Toast.makeText(getActivity(), R.string.message_error_download, Toast.LENGTH_SHORT).show();
			getActivity().finish();
		} else {
			// A missing or non-integer responseCode stays 0 and is treated as a failure below.
			int responseCode = 0;
			try {
				responseCode = data.getInt("responseCode");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (responseCode == 0) {
				progressDialog.dismiss();
				Toast.makeText(getActivity(), R.string.message_error_download, Toast.LENGTH_SHORT).show();
				getActivity().finish();
				return;
			}
			// Reset first, so a reply without data.user_photoaproved leaves -1: not approved, no
			// navigation, and the Yes button still leads to matching.
			photoApproved = -1;
			try {
				photoApproved = data.getJSONObject("data").getInt("user_photoaproved");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// This local shadows the field and is true only for 1. Example: 1 stores true and
			// opens the edit screen; 0 stores false and switches to the reject state; -1 stores
			// false and leaves the screen unchanged.
			boolean photoApproved = this.photoApproved == 1;
			((KogiActivity) getActivity()).setParameter(Constants.PHOTO_APPROVED, photoApproved);
			if (photoApproved) {
				// Sent through the handler so the fragment change runs after this loader callback
				// returns.
				handler.sendEmptyMessage(0);
			} else if (this.photoApproved == 0) {
				bUploadApprovalYes.setBackgroundResource(R.drawable.upload_approval_upload_button);
				tVUploadApprovalMessage.setText(getString(R.string.upload_approval_reject_message));
			}
			progressDialog.dismiss();
		}
	}

	@Override
	public void onLoaderReset(Loader<JSONObject> loader) {
	}

	/**
	 * Any message clears the back stack and shows UploadEditFragment; the message contents are
	 * ignored.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			((KogiActivity) getActivity()).navigateClearingStackTo(new UploadEditFragment(), R.id.rLBaseContentLayout);
		}
	};
}
