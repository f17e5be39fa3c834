package com.pelsanex.matchmismatch.rating;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.KogiActivity;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelsanex.bitmapfun.ImageWorker;
import com.pelsanex.matchmismatch.Constants;
import com.pelsanex.matchmismatch.R;
import com.pelsanex.matchmismatch.base.BaseActivity;
import com.pelsanex.matchmismatch.util.Util;

/**
 * Adapter used to bind the ratings of left, right and couple.
 */
public class AdapterRatingViewPager extends PagerAdapter {
	
	//Count of the view pager items
	private static final int COUNT = 3;
	
	//The context where this adapter is being used
	private Context context;
	
	//The layout inflater
	private LayoutInflater inflater;
	
	//The image worker for image downloading
	private ImageWorker imageWorker;
	
	//Image views for the rating layout
	private ImageView iVRatingPhotoLeft, iVRatingPhotoRight, iVRatingPhotoSingle;	
	
	//The urls of the left and right photo to download
	private String urlPhotoLeft, urlPhotoRight;
	
	//Flag for the use grayscale images
	private boolean useGrayScale;
	
	//Default constructor
	public AdapterRatingViewPager(Context context, 
			String urlPhotoLeft, 
			String urlPhotoRight,
			boolean useGrayScale) {
		
		this.context = context;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The context must be a BaseActivity, or this cast fails. The adapter shares that
		// activity's image worker rather than owning one.
		this.imageWorker = ((BaseActivity)context).getImageWorker();
		this.urlPhotoLeft = urlPhotoLeft;
		this.urlPhotoRight = urlPhotoRight;
		this.useGrayScale = useGrayScale;
		
		// The listener is set on the shared worker, so it applies to whatever image views that
		// worker fills.
		setListeners();
	}
	
	//Method to set all the needed listeners for this class
	private void setListeners(){
		//The listener for downloaded images off the internet
		imageWorker.setOnImageDownloadedListener(new ImageWorker.OnImageDownloadedListener() {
			@Override
			public void onImageDownloaded(ImageView imageView, Bitmap bitmap) {
				// The flag is read on each download, not in the constructor, so a value stored by
				// the fragment after loading is honoured.
				boolean photoApproved = ((KogiActivity)context).getBooleanParameter(Constants.PHOTO_APPROVED, false);
				
				//If the photo is not approved show it in grayscale
				if(!photoApproved && useGrayScale){
					imageView.setImageBitmap(Util.getGrayScaleBitmap(bitmap));
					imageView.invalidate();
				}
			}
		});
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	} 

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		//The view to return
		View v;

		// Page 0 shows both photos, page 1 the left photo and page 2 the right one. The view
		// fields are overwritten on each call, so they hold the last views built for each layout.
		if (position == 0){  //Show rating for couple 
			v = inflater.inflate(R.layout.rating_couple, null);
			iVRatingPhotoLeft = (ImageView) v.findViewById(R.id.iVRatingCouplePhotoLeft);
			iVRatingPhotoRight = (ImageView) v.findViewById(R.id.iVRatingCouplePhotoRight);
			
			Util.forceLayoutToBackground(context, iVRatingPhotoLeft);
			Util.forceLayoutToBackground(context, iVRatingPhotoRight);
			
			//Download the images
			imageWorker.loadImage(urlPhotoLeft, iVRatingPhotoLeft);
			imageWorker.loadImage(urlPhotoRight, iVRatingPhotoRight);
		} else{  //Show rating for single photo
			v = inflater.inflate(R.layout.rating_single, null);
			iVRatingPhotoSingle = (ImageView) v.findViewById(R.id.iVRatingSinglePhoto);
			
			Util.forceLayoutToBackground(context, iVRatingPhotoSingle);
			
			//Download the image
			imageWorker.loadImage((position == 1) ? urlPhotoLeft : urlPhotoRight, iVRatingPhotoSingle);
		}
		container.addView(v);
		return v;
	}

	@Override
	public int getCount() {
		return COUNT;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
	
    @Override  
    public int getItemPosition(Object object) {
        return super.getItemPosition(object);
    }
    
    @Override
    public void notifyDataSetChanged() {
    	super.notifyDataSetChanged();
    }

	/**
	 * Position follows the same scheme as instantiateItem. Caches are cleared first so loadImage
	 * fetches again, into the views held from the latest instantiateItem.
	 */
	public void reDownloadImages(int position) {
		imageWorker.getImageCache().clearCaches();

		if (position == 0){  //Show rating for couple 
			//Download the images
			imageWorker.loadImage(urlPhotoLeft, iVRatingPhotoLeft);
			imageWorker.loadImage(urlPhotoRight, iVRatingPhotoRight);
		} else {  //Show rating for single photo
			imageWorker.loadImage((position == 1) ? urlPhotoLeft : urlPhotoRight, iVRatingPhotoSingle);
		}
	}
}
