/*
 * Lets the user fill a left and a right photo slot, each from a camera activity or the gallery,
 * then sends the chosen image through the system crop activity and uploads both crops with a
 * gender for each. Tapping a slot sets leftSelected, which decides where the next crop result
 * lands. onActivityResult routes camera and gallery results to cropImage, and the crop result is
 * stored in the selected slot. Continue validates the input, shows a progress dialog and restarts
 * loader 0. In onLoadFinished, a nonzero responseCode posts message 0 to the handler, which saves
 * the result into the activity's parameters and navigates on.
 */
package com.pelsanex.matchmismatch.upload;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.KogiActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsanex.matchmismatch.Constants;
import com.pelsanex.matchmismatch.R;
import com.pelsanex.matchmismatch.base.BaseActivity;
import com.pelsanex.matchmismatch.upload.ws.UploadLoader;
import com.pelsanex.matchmismatch.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the JSONObject produced by UploadLoader through the LoaderCallbacks methods below.
 */
public class UploadFragment extends Fragment implements LoaderManager.LoaderCallbacks<JSONObject>{

	private ImageView iVUploadPhotoLeft, iVUploadPhotoRight;
	private TextView tVUploadPhotoLeftTitle, tVUploadPhotoRightTitle;
	private RadioGroup rGUploadPhotoLeftGender, rGUploadPhotoRightGender;
	private Button bUploadTakePhoto, bUploadUpload, bUploadTakePhotoInfo, bUploadUploadInfo, bUploadContinue;
	private CheckBox cBUploadConfirmRights, cBUploadConfirmTerms;
	private TextView  tvUploadConfirmRights, tvUploadConfirmTerms;
	
	/**
	 * Unrounded crop results, which are the bitmaps sent to the loader; the image views show
	 * rounded copies instead.
	 */
	private Bitmap photoLeft, photoRight;
	/**
	 * Set from the camera or gallery result and read by cropImage as the image to crop.
	 */
	private Uri imageUri;
	
	/**
	 * True means the next crop result fills the left slot; initVars starts it as true and the slot
	 * click listeners toggle it.
	 */
	private boolean leftSelected;
	/**
	 * Set when Continue passes validation and read by the handler after a successful upload.
	 */
	private String genderLeft, genderRight;
	
	/**
	 * Request codes that onActivityResult uses to tell the three kinds of result apart.
	 */
	private final int CODE_TAKE_IMAGE = 0, CODE_SELECT_IMAGE = 1, CODE_CROP_IMAGE = 2; 
	
	private ProgressDialog progressDialog;
	
	/**
	 * Static, so every initVars call replaces the handler that earlier instances set up.
	 */
	private static Handler handler;
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View v = inflater.inflate(R.layout.upload_fragment, container, false);
		// Listeners are attached last because they refer to the views that initViews looks up.
		initVars();
		initViews(v);
		initListeners();
		
		return v;
	}
	
	private void initVars(){
		leftSelected = true;
		
		// Created without a Looper argument, so it binds to the thread running onCreateView and
		// handles messages there. Only what == 0 does anything: it closes the dialog, stores
		// PHOTO_UPLOADED and both genders, then clears the stack to UploadApprovalFragment.
		handler = new Handler(){
			public void handleMessage(Message msg) {
		    	if(msg.what == 0){
		    		progressDialog.dismiss();

		    		((KogiActivity) getActivity()).setParameter(Constants.PHOTO_UPLOADED, true);
		    		((KogiActivity) getActivity()).setParameter(Constants.GENDER_LEFT, genderLeft);
		    		((KogiActivity) getActivity()).setParameter(Constants.GENDER_RIGHT, genderRight);
		    		((KogiActivity) getActivity()).navigateClearingStackTo(new UploadApprovalFragment(), R.id.rLBaseContentLayout);

		    	}
		    }
		};
	}
	
	private void initViews(View v){	
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getString(R.string.message_info_uploading));
		// Not cancelable, so the user cannot close it with back; only the code paths after the
		// upload dismiss it.
		progressDialog.setCancelable(false);
		
		iVUploadPhotoLeft = (ImageView) v.findViewById(R.id.iVUploadPhotoLeft);
		iVUploadPhotoRight = (ImageView) v.findViewById(R.id.iVUploadPhotoRight);
		tVUploadPhotoLeftTitle = (TextView)v.findViewById(R.id.tVUploadPhotoLeftTitle);
		tVUploadPhotoRightTitle = (TextView) v.findViewById(R.id.tVUploadPhotoRightTitle);
		
		rGUploadPhotoLeftGender = (RadioGroup) v.findViewById(R.id.rGUploadPhotoLeftGender);
		rGUploadPhotoRightGender = (RadioGroup) v.findViewById(R.id.rGUploadPhotoRightGender);
		
		bUploadTakePhoto = (Button) v.findViewById(R.id.bUploadTakePhoto);
		bUploadUpload = (Button) v.findViewById(R.id.bUploadUpload);
		// On devices that report no camera the take-photo button is disabled, but gallery
		// selection still works.
		if(Camera.getNumberOfCameras() < 1)
			bUploadTakePhoto.setEnabled(false);
		
		bUploadTakePhotoInfo = (Button) v.findViewById(R.id.bUploadTakePhotoInfo);
		bUploadUploadInfo = (Button) v.findViewById(R.id.bUploadUploadInfo);
		
		cBUploadConfirmRights = (CheckBox) v.findViewById(R.id.cBUploadConfirmRights);
		tvUploadConfirmRights = (TextView) v.findViewById(R.id.tVUploadConfirmRights);
		cBUploadConfirmTerms = (CheckBox) v.findViewById(R.id.cBUploadConfirmTerms);
		tvUploadConfirmTerms = (TextView) v.findViewById(R.id.tVUploadConfirmTerms);
	
		
		bUploadContinue = (Button) v.findViewById(R.id.bUploadContinue);
	}
	
	private void initListeners(){
		iVUploadPhotoLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Backgrounds change only when the selection actually switches, so tapping the
				// slot that is already selected does nothing.
				if(!leftSelected){
					iVUploadPhotoRight.setBackgroundResource(R.drawable.upload_photo);
					iVUploadPhotoLeft.setBackgroundResource(R.drawable.upload_photo_selected);
					leftSelected = true;
				}
			}
		});
		
		iVUploadPhotoRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(leftSelected){
					iVUploadPhotoLeft.setBackgroundResource(R.drawable.upload_photo);
					iVUploadPhotoRight.setBackgroundResource(R.drawable.upload_photo_selected);
					leftSelected = false;
				}
			}
		});
		
		bUploadTakePhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), UploadCameraActivity.class);
				// Gender comes from the selected slot's group. Only its female button gives "F";
				// any other state, including no button checked, gives "M".
				if(leftSelected)
					intent.putExtra("gender", rGUploadPhotoLeftGender.getCheckedRadioButtonId() == R.id.rBUploadPhotoLeftFemale ? "F" : "M");
				else
					intent.putExtra("gender", rGUploadPhotoRightGender.getCheckedRadioButtonId() == R.id.rBUploadPhotoRightFemale ? "F" : "M");
				

				startActivityForResult(intent, CODE_TAKE_IMAGE);	
			}
		});
		
		bUploadUpload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The gallery returns the picked image's content URI in data.getData(), which
				// onActivityResult reads.
				startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), CODE_SELECT_IMAGE);
			}
		});
		
		bUploadTakePhotoInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Information dialog whose single button just cancels it.
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(getActivity().getString(R.string.upload_take_info_message))
						.setTitle(getActivity().getString(R.string.upload_take_info_tittle))
						.setNegativeButton(getActivity().getString(R.string.upload_take_info_ok), 
								new DialogInterface.OnClickListener(){
									public void onClick(DialogInterface dialog,	int id) {
										dialog.cancel();
									}
				                 } );
	 
	        	AlertDialog alert = builder.create();
	        	alert.show();
			}
		});
		
		bUploadUploadInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(getActivity().getString(R.string.upload_upload_info_message))
						.setTitle(getActivity().getString(R.string.upload_upload_info_tittle))
						.setNegativeButton(getActivity().getString(R.string.upload_upload_info_ok), 
								new DialogInterface.OnClickListener(){
									public void onClick(DialogInterface dialog,	int id) {
										dialog.cancel();
									}
				                 } );
	 
	        	AlertDialog alert = builder.create();
	        	alert.show();
			}
		});
		
		bUploadContinue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in order: both slots must show an image, then the rights box must be
				// checked, then the terms box. The first check that fails shows its toast and
				// nothing is uploaded.
				if(iVUploadPhotoLeft.getDrawable() == null || iVUploadPhotoRight.getDrawable() == null)
					Toast.makeText(getActivity(), R.string.message_validation_upload_photos, Toast.LENGTH_SHORT).show();
				else if(!cBUploadConfirmRights.isChecked())
					Toast.makeText(getActivity(), R.string.message_validation_rights, Toast.LENGTH_SHORT).show();
				else if(!cBUploadConfirmTerms.isChecked())
					Toast.makeText(getActivity(), R.string.message_validation_terms, Toast.LENGTH_SHORT).show();
				else{
					progressDialog.show();

					// onCreateLoader reads these values back under the same keys.
					Bundle args = new Bundle();
					// -1 is sent when no user_id has been stored.
					args.putLong("userId", ((KogiActivity) getActivity()).getLongParameter(Constants.USER_ID, -1L));
					args.putParcelable("imageLeft", photoLeft);
					args.putParcelable("imageRight", photoRight);
					
					// Genders are read again from the radio groups here, so any change made after
					// the photo was taken is what gets uploaded.
					genderLeft = rGUploadPhotoLeftGender.getCheckedRadioButtonId() == R.id.rBUploadPhotoLeftFemale ? "F" : "M";
					genderRight = rGUploadPhotoRightGender.getCheckedRadioButtonId() == R.id.rBUploadPhotoRightFemale ? "F" : "M";
					
					args.putString("genderLeft", genderLeft);
					args.putString("genderRight", genderRight);
					// restartLoader replaces any existing loader with id 0, so each valid tap
					// starts a new upload with these args.
					getLoaderManager().restartLoader(0, args, UploadFragment.this);
				}
			}
		});
		
		tvUploadConfirmRights.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage(getActivity().getString(R.string.upload_rights_message))
						.setTitle(getActivity().getString(R.string.upload_rights_tittle))
						.setCancelable(false)
	        	        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	        	            public void onClick(DialogInterface dialog, int id) {	
	        	               
	        	            }
	        	        });

	        	AlertDialog alert = builder.create();
	        	alert.show();	        	
			}
		});
		
		tvUploadConfirmTerms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				// Html.fromHtml lets the terms string carry markup that the dialog renders.
				builder.setMessage(Html.fromHtml(getActivity().getString(R.string.upload_terms_message)))
						.setTitle(getActivity().getString(R.string.upload_terms_tittle))
						.setCancelable(false)
	        	        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	        	            public void onClick(DialogInterface dialog, int id) {	
	        	               
	        	            }
	        	        });

	        	AlertDialog alert = builder.create();
	        	alert.show();	        	
			}
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		
		// Results that are not RESULT_OK are ignored and leave both slots unchanged.
		switch(requestCode){
			case CODE_TAKE_IMAGE:
				if(resultCode == Activity.RESULT_OK){	
					// The camera activity is expected to return its image URI in the result data,
					// in the same way the gallery does.
					imageUri = data.getData();
					cropImage(true);
				}
			break;
			case CODE_SELECT_IMAGE:
				if(resultCode == Activity.RESULT_OK){	
					imageUri = data.getData();
					cropImage(false);
				}
			break;
			case CODE_CROP_IMAGE:
				if(resultCode == Activity.RESULT_OK){
					// Because return-data is set, the crop activity puts the bitmap in the "data"
					// extra; if there are no extras, nothing changes.
					Bundle extras = data.getExtras();
					if(extras != null){
						Bitmap photo = (Bitmap) extras.getParcelable("data");
						Bitmap roundedPhoto = Util.getRoundedCornerBitmap(photo);
						// The slot is chosen when the crop returns, not when it was launched.
						if(leftSelected){
							photoLeft = photo;
							iVUploadPhotoLeft.setImageBitmap(roundedPhoto);
							// Hides the placeholder title once the slot holds an image.
							tVUploadPhotoLeftTitle.setVisibility(View.GONE);
						}	
						else{
							photoRight = photo;
							iVUploadPhotoRight.setImageBitmap(roundedPhoto);
							tVUploadPhotoRightTitle.setVisibility(View.GONE);
						}
					}
				}
			break;
		}
	}
	
	private void cropImage(boolean external){
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setData(imageUri);
		// We don't want absolute dimensions since they may vary
		// depending on the device
		intent.putExtra("outputX",iVUploadPhotoRight.getWidth());
		intent.putExtra("outputY", iVUploadPhotoRight.getHeight());
		intent.putExtra("aspectX",iVUploadPhotoRight.getWidth());
		intent.putExtra("aspectY",iVUploadPhotoRight.getHeight());
		
		intent.putExtra("crop",true);
		intent.putExtra("scale",true);
		intent.putExtra("noFaceDetection",true);
		intent.putExtra("scaleUpIfNeeded",true);
		intent.putExtra("return-data",true);
		// setDataAndType replaces the data set above and adds the image MIME type.
		intent.setDataAndType(imageUri,"image/*");

		startActivityForResult(intent, CODE_CROP_IMAGE);
	}
	
	@Override
	public void onDetach(){
		super.onDetach();
		// Removes loader 0, so its results are no longer delivered to this fragment.
		getLoaderManager().destroyLoader(0);
	}

	@Override
	public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
		// Builds the upload from the bundle written in the Continue handler.
		return new UploadLoader(getActivity(), args.getLong("userId"), (Bitmap)args.getParcelable("imageLeft"), 
				(Bitmap)args.getParcelable("imageRight"), args.getString("genderLeft"), args.getString("genderRight"));
	}

	@Override
	public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
		// A null result counts as a failed upload.
		if(data == null){
			progressDialog.dismiss();
			Toast.makeText(getActivity(), R.string.message_error_upload, Toast.LENGTH_SHORT).show();
		}else{
			 // responseCode defaults to 0, so a missing or non-integer field counts as failure.
			 // For example, {} gives 0 and shows the error toast.
			 int responseCode = 0; 
	         try { responseCode = data.getInt("responseCode");
	         }catch (JSONException e){ e.printStackTrace(); }
	         
	         if(responseCode == 0){
	        	 progressDialog.dismiss();
	        	 Toast.makeText(getActivity(), R.string.message_error_upload, Toast.LENGTH_SHORT).show();
	         }else
	        	 handler.sendEmptyMessage(0);
		}
		
	}

	@Override
	public void onLoaderReset(Loader<JSONObject> loader) {
	}

	@Override
    public void onResume(){
    	((BaseActivity)getActivity()).setBarTittle(getString(R.string.bar_t_upload));
    	super.onResume();
    }
	
}
