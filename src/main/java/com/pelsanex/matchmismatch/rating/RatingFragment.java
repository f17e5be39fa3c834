/*
 * Shows the user's couple and individual photo scores. onActivityCreated shows a blocking progress
 * dialog and starts loader 0, and the RatingLoader result arrives in onLoadFinished. There the
 * JSON is checked, each total is divided by the vote count, and the approval flag is stored both
 * in a field and in the activity's PHOTO_APPROVED parameter. updateUI then closes the dialog and
 * attaches the three-page photo adapter. The page change listener reads the stored scores to move
 * the selector and switch the arrows, so the views must be bound in onCreateView before a result
 * comes in.
 */
package com.pelsanex.matchmismatch.rating;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.KogiActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsanex.matchmismatch.Constants;
import com.pelsanex.matchmismatch.R;
import com.pelsanex.matchmismatch.base.BaseActivity;
import com.pelsanex.matchmismatch.rating.ws.RatingLoader;
import com.pelsanex.matchmismatch.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rating Fragment that shows the scores of the user's photos
 */
public class RatingFragment extends Fragment 
	implements LoaderManager.LoaderCallbacks<JSONObject>{
	
	//The views that will be used in the layout of this fragment
	private ImageView iVRatingTitle, iVRatingBar, iVRatingSelector;
	private ViewPager vPRatingPhotos;
	private ImageButton bRatingLeftArrow, bRatingRightArrow;
	private TextView tVRatingMessage;
	private RelativeLayout rLRatingLayoutColorBar;
	
	//The average scores
	private int photoLeftScore, photoRightScore, coupleScore;
	
	//The flag for the photo approved or not
	private boolean photoApproved;
	
	//Progress Dialog
	private ProgressDialog progressDialog;
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.rating_fragment, container, false);
		
		// initViews must run before initListeners, because the listeners are attached to the views
		// it looks up.
		initVars();
		initViews(v);
		initListeners();
		
		return v;
	}
	
	//Initialize all the needed variables for this class
	private void initVars(){
		// Reset on every view creation so a recreated view starts from zero until onLoadFinished
		// fills the scores again.
		photoLeftScore = 0;
		photoRightScore = 0;
		coupleScore = 0;
		photoApproved = false;
	}

	//Initialize all the views
	private void initViews(View v) {
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getString(R.string.message_info_downloading));
		// Not cancelable, so the dialog stays up until one of the onLoadFinished paths dismisses
		// it.
		progressDialog.setCancelable(false);

		iVRatingTitle = (ImageView) v.findViewById(R.id.iVRatingTitle);
		vPRatingPhotos = (ViewPager) v.findViewById(R.id.vPRatingPhotos);
		rLRatingLayoutColorBar = (RelativeLayout) v.findViewById(R.id.rLRatingLayoutColorBar);
		iVRatingBar = (ImageView) v.findViewById(R.id.iVColorBar);
		iVRatingSelector = (ImageView) v.findViewById(R.id.iVSelector);
		tVRatingMessage = (TextView) v.findViewById(R.id.tVRatingMessage);
		bRatingLeftArrow = (ImageButton) v.findViewById(R.id.bRatingLeftArrow);
		bRatingRightArrow = (ImageButton) v.findViewById(R.id.bRatingRightArrow);
		// The pager opens on page 0, the couple page, which has no previous page.
		bRatingLeftArrow.setVisibility(View.INVISIBLE);  //By default
	}
	
	//Initialize all the listeners for the views
	private void initListeners(){
		bRatingLeftArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int i = vPRatingPhotos.getCurrentItem();   //get the current item
				// Pre-decrement: from page 0, i becomes -1 and the pager does not move.
				if (--i >= 0)   
					vPRatingPhotos.setCurrentItem(i,true);   //smooth scroll to the previous view
			}
		});
		
		bRatingRightArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int i = vPRatingPhotos.getCurrentItem();   //get the current item
				if (++i < vPRatingPhotos.getChildCount())   
					vPRatingPhotos.setCurrentItem(i,true);  //smooth scroll to the next view
			}
		});
		
		vPRatingPhotos.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int i) {
				//The score to display
				int score = 0;
				// Page order matches the adapter: 0 is the couple, 1 the left photo and 2 the
				// right photo. The last argument to positionSelector is true only for the two
				// individual pages.
				switch (i) {
					case 0:
						iVRatingTitle.setImageDrawable(getResources().getDrawable(R.drawable.rating_couple_rating));
						bRatingLeftArrow.setVisibility(View.INVISIBLE);
						bRatingRightArrow.setVisibility(View.VISIBLE);
						score = coupleScore;
						break;
					case 1:
						iVRatingTitle.setImageDrawable(getResources().getDrawable(R.drawable.rating_individual_rating)); 
						bRatingLeftArrow.setVisibility(View.VISIBLE);
						bRatingRightArrow.setVisibility(View.VISIBLE);
						score = photoLeftScore;
						break;
					case 2:
						iVRatingTitle.setImageDrawable(getResources().getDrawable(R.drawable.rating_individual_rating));
						bRatingLeftArrow.setVisibility(View.VISIBLE);
						bRatingRightArrow.setVisibility(View.INVISIBLE);
						score = photoRightScore;
						break;
				}
				Util.positionSelector(getActivity(), iVRatingBar, iVRatingSelector, score, i != 0);
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		//Load the rating
		Bundle params = new Bundle();
		// The dialog is shown before initLoader, so it is already up if a result is delivered
		// straight away.
		progressDialog.show();
		getLoaderManager().initLoader(0, params, this);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Uses the same id 0 that onActivityCreated passed to initLoader.
		getLoaderManager().destroyLoader(0);
	}

	@Override
	public Loader<JSONObject> onCreateLoader(int id, Bundle params) {
		return new RatingLoader(getActivity());
	}

	@Override
	public void onLoadFinished(Loader<JSONObject> loader, JSONObject response) {
		//Evaluate the response from the callback
		int responseCode = 0;
		
		//Check for valid response from WebService
		if (response == null){   //Server response error
			// A null result counts as a failed download: the dialog is closed and the activity
			// finished.
			progressDialog.dismiss();
			Toast.makeText(getActivity(), R.string.message_error_download, Toast.LENGTH_SHORT).show();  
			getActivity().finish();
		}else{
			try {   //Extract the responseCode
				// If the field is missing or not an integer, responseCode stays 0 and the error
				// branch below handles it.
				responseCode = response.getInt("responseCode");
			} catch (JSONException e) {
				e.printStackTrace();
			} 
			
			//Check for download error
			if (responseCode == 0){
				// Code 0 covers both a server error and an unreadable field. The return stops
				// before any score is parsed.
				progressDialog.dismiss();
				Toast.makeText(getActivity(), R.string.message_error_download, Toast.LENGTH_SHORT).show();  
				getActivity().finish();
				return;
			}
			
			//The data to extract from the response
			int score1 = 0, score2 = 0, scoreC = 0, votes = 0, photoAprooved = -1;
			
			//get the data from the response if download was successfully
			try {
				// Fields are read in order, and a JSONException stops at the first bad one,
				// leaving it and every later value at its default. For example, a missing
				// user_votes keeps votes at 0 and photoAprooved at -1.
				JSONObject data = response.getJSONObject("data");				
				score1 = data.getInt("user_photo1_total");
				score2 = data.getInt("user_photo2_total");
				scoreC = data.getInt("user_match_total");
				votes = data.getInt("user_votes");
				// Any value other than -1 makes photoApproved true, including 0. Only a failed
				// read keeps -1 and marks the photo as unapproved.
				photoAprooved = data.getInt("user_photoaproved");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			//Set the photo approved flag
			photoApproved = photoAprooved != -1;
			
			//Calculate the average scores
			if (votes != 0) {
				// Integer division truncates: a total of 17 over 5 votes gives 3. With zero votes,
				// all three scores stay at 0.
				photoLeftScore = score1/votes;
				photoRightScore = score2/votes;
				coupleScore  = scoreC/votes;
			} else if (photoApproved) {
				// Zero votes on an approved photo show a dialog whose OK button finishes the
				// activity, while updateUI still runs behind it. An unapproved photo with zero
				// votes gets no dialog.
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		    	builder.setMessage(getActivity().getString(R.string.message_info_no_votes))
		    		   .setTitle(getActivity().getString(R.string.message_title_no_votes))
		    		   .setCancelable(false)
		    		   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		    			   @Override
		    			   public void onClick(DialogInterface dialog, int id) {
		    				   getActivity().finish();
		    			   }
					   });
		    	AlertDialog alert = builder.create();
		    	alert.show();
			}
			
			((KogiActivity)getActivity()).setParameter(Constants.PHOTO_APPROVED, photoApproved);
			updateUI();
		}
		
		
	}

	@Override
	public void onLoaderReset(Loader<JSONObject> loader) {}
	
	private void updateUI() {
		progressDialog.dismiss();
		// The pager starts on the couple page, so the selector starts at coupleScore with false,
		// the same as onPageSelected passes for page 0.
		Util.positionSelector(getActivity(), iVRatingBar, iVRatingSelector, coupleScore, false);
		
		// Exactly one of the color bar and the message text is visible.
		rLRatingLayoutColorBar.setVisibility(photoApproved ? View.VISIBLE : View.INVISIBLE);
		tVRatingMessage.setVisibility(!photoApproved ? View.VISIBLE : View.INVISIBLE);
		
		// Falls back to -1 when no user id is stored, and that value then goes into both photo
		// addresses. The addresses differ only by the suffix 1 (left) or 2 (right). The
		// PHOTO_APPROVED parameter is set just before this, and the adapter's download listener
		// reads it together with the true grayscale flag.
		long userId = ((KogiActivity)getActivity()).getLongParameter(Constants.USER_ID, -1L);
		vPRatingPhotos.setAdapter(new AdapterRatingViewPager(getActivity(),
				String.format("http://app.example/projects/match/photos/%s_%s", userId, 1),
				String.format("http://app.example/projects/match/photos/%s_%s", userId, 2),
				true));
	}
	
	@Override
	public void onResume() {
		// The bar title is set from the activity before super.onResume runs.
		BaseActivity baseActivity = (BaseActivity)getActivity();
		baseActivity.setBarTittle(getString(R.string.bar_t_rating));
		super.onResume();
	}
	
}
