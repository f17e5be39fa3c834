/*
 * Pager adapter that builds one page per gallery item and hands photo URLs to the activity's
 * ImageWorker. It inflates the two-photo couple layout or the one-photo single layout.
 * instantiateItem adds the inflated view to the container and returns that same view as the page
 * key, which isViewFromObject compares by identity and destroyItem removes. Because
 * getItemPosition always answers POSITION_NONE, calling setItems followed by notifyDataSetChanged
 * rebuilds every page from the current list.
 */
package com.pelsanex.matchmismatch.gallery;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelsanex.bitmapfun.ImageWorker;
import com.pelsanex.matchmismatch.R;
import com.pelsanex.matchmismatch.base.BaseActivity;
import com.pelsanex.matchmismatch.util.Util;

import java.util.ArrayList;

public class AdapterGalleryDetail extends PagerAdapter {

    private Context context;

    private LayoutInflater inflater;
    private ImageWorker imageWorker;

    private boolean couples;

    /**
     * Replaced by setItems; the fragment passes its own growing list.
     */
    private ArrayList<GalleryDetailItem> items;

    /**
     * These hold only the views of the most recently instantiated page; each instantiateItem call
     * overwrites them.
     */
    private ImageView iVRatingPhotoLeft,
    iVRatingPhotoRight;

    public AdapterGalleryDetail(Context context, boolean couples, ArrayList<GalleryDetailItem> items){
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The context must be a BaseActivity, otherwise this cast throws ClassCastException.
        this.imageWorker = ((BaseActivity)context).getImageWorker();
        this.couples = couples;
        this.items = items;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        final GalleryDetailItem item = items.get(position) ;
        View v = null;

        if (couples) {
            v = inflater.inflate(R.layout.rating_couple, null);
            iVRatingPhotoLeft = (ImageView) v.findViewById(R.id.iVRatingCouplePhotoLeft);
            iVRatingPhotoRight = (ImageView) v.findViewById(R.id.iVRatingCouplePhotoRight);
            Util.forceLayoutToBackground(context, iVRatingPhotoLeft);
            Util.forceLayoutToBackground(context, iVRatingPhotoRight);
            // Couple photos use fixed suffixes 1 and 2 after the user id, so user 42 loads "42_1"
            // on the left and "42_2" on the right.
            imageWorker.loadImage(String.format("http://server.example/projects/match/photos/%s_%s",
                    item.getUserId(), 1), iVRatingPhotoLeft);
            imageWorker.loadImage(String.format("http://server.example/projects/match/photos/%s_%s",
                    item.getUserId(), 2), iVRatingPhotoRight);
        } else {
            v = inflater.inflate(R.layout.rating_single, null);
            iVRatingPhotoLeft = (ImageView) v.findViewById(R.id.iVRatingSinglePhoto);
            Util.forceLayoutToBackground(context, iVRatingPhotoLeft);
            // Singles use the item's photo number as the suffix, so user 42 with photo 3 loads
            // "42_3".
            imageWorker.loadImage(String.format("http://server.example/projects/match/photos/%s_%s",
                    item.getUserId(), item.getUserPhoto()), iVRatingPhotoLeft);
        }

        container.addView(v);

        return v;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager drop and recreate every page on notifyDataSetChanged, so
        // appended items appear at the cost of reloading shown images.
        return POSITION_NONE;
    }

    public void setItems(ArrayList<GalleryDetailItem> items) {
        this.items = items;
    }
}
